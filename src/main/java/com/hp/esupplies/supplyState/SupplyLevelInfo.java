package com.hp.esupplies.supplyState;

import android.graphics.Color;
import android.util.SparseArray;

import com.hp.android.print.R;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supply level info stores information about supply, like consumable level,
 * color, name, type etc.
 */
public class SupplyLevelInfo implements Serializable
{

  private static final long serialVersionUID = -5179261939749465666L;
  // the information about supply level and status
  /** Supply low level */
  private final int         fLowLevel;
  /** Supply high level */
  private final int         fHighLevel;
  /** Supply current level */
  private final int         fCurrentLevel;
  /** Supply name. Typically received from printer */
  private final String      fSupplyName;
  /** Supply color name */
  private final String      fSupplyColorName;
  /** Supply type. Print supply, input tray, ouput tray etc. */
  private final String      fSupplyType;

  /**
   * The cached and parsed fields are transient, so they are null again after deserialization and
   * are rebuilt lazily on first use.
   */
  private transient String fHumanReadableName = null;
  // Supply name parsing results
  private transient String fNamePrefix  = null;
  private transient Integer fColorId     = null;
  private transient String fNameSuffix   = null;
  private transient String fNameColorPart = null;
  // Supply colors cache
  private transient int[] fSupplyColors = null;

  /**
   * Explicit constructor, creates structure initialized with passed values
   * 
   * @param aSupplyName
   *          supply name
   * @param aColorName
   *          supply color
   * @param aSupplyType
   *          supply type
   * @param aLowLevel
   *          low level
   * @param aHighLevel
   *          high level
   * @param aCurrentLevel
   *          current level
   */
  public SupplyLevelInfo(String aSupplyName, String aColorName,
                         String aSupplyType, int aLowLevel, int aHighLevel,
                         int aCurrentLevel)
  {
    fSupplyName = removeNonPrintableSuffix(aSupplyName);
    fSupplyColorName = aColorName;
    fSupplyType = aSupplyType;
    // A non-positive high level falls back to 100, so the range is never empty or inverted.
    // Example: (low 10, high 0, current 40) becomes high 100, low 10, current 40.
    fHighLevel = aHighLevel > 0 ? aHighLevel : 100;
    // A low level at or above the high level is reset to 0, keeping low below high. A negative low
    // level is kept as given.
    fLowLevel = aLowLevel >= fHighLevel ? 0 : aLowLevel;
    // The current level is capped at the high level, e.g. 150 of 100 becomes 100. It has no lower
    // bound, so negative values pass through.
    fCurrentLevel = aCurrentLevel >= fHighLevel ? fHighLevel : aCurrentLevel;
  }

  /**
   * Returns supply name
   * 
   * @return supply name string
   */
  public String getSupplyName()
  {
    return fSupplyName;
  }

  /**
   * Returns supply color name
   * 
   * @return supply color name
   */
  public String getSupplyColorName()
  {
    return fSupplyColorName;
  }

  /**
   * Returns supply type string
   * 
   * @return supply type string
   */
  public String getSupplyType()
  {
    return fSupplyType;
  }

  /**
   * Returns minimum level of this supply
   * 
   * @return minimum supply level
   */
  public int getLowLevel()
  {
    return fLowLevel;
  }

  /**
   * Returns maximum level of this supply
   * 
   * @return maximum supply level
   */
  public int getHighLevel()
  {
    return fHighLevel;
  }

  /**
   * Returns current level of this supply
   * 
   * @return current supply level
   */
  public int getCurrentLevel()
  {
    return fCurrentLevel;
  }

  /**
   * Return supply colors array of remapped colors.
   * 
   * @param aScheme
   *          supply color scheme
   * @return array of supply colors or null if supply do not has colors;
   *         <strong>note:</strong> <em>returned array is cached and must
   *         not be modified</em>
   */
  public int[] getSupplyColors(ColorScheme aScheme)
  {
    // The colors are computed once and cached, using the scheme passed on the first call; later
    // calls with a different scheme return the same cached array.
    if (fSupplyColors == null) {
      // fColorId being null means the name has not been parsed yet; parsing always leaves it
      // non-null, so it runs at most once per non-empty name.
      if (fColorId == null) {
        parseSupplyName();
      }
      int theKey = fColorId != null ? fColorId : 0;
      String theColorName = null;
      // Key 0 means no known color was recognised, so the scheme maps are skipped and the
      // printer-supplied color string is used.
      if (0 != theKey) {
        SparseArray<String> theColorsMapper = aScheme
            .equals(ColorScheme.kColorSchemeLight)
            ? kLIGHT_COLORS_ADJUSTMENT_MAP : kDARK_COLORS_ADJUSTMENT_MAP;
        theColorName = theColorsMapper.get(theKey);
      }
      // Colors absent from the adjustment map, e.g. "red" in either scheme, fall back to the color
      // string received with the supply.
      if (theColorName == null) {
        theColorName = fSupplyColorName;
      }
      fSupplyColors = colorsWithIPPMarkerColorsString(theColorName);
    }
    return fSupplyColors;
  }

  /**
   * Return human readable supply name
   * 
   * @param aColorNameLocalizer
   *          color name localizer
   * @return human readable supply name
   */
  public String getHumanReadableName(ColorNameLocalizer aColorNameLocalizer)
  {
    // The name is built once and cached, using the localizer passed on the first call.
    if (fHumanReadableName == null) {
      if (fColorId == null) {
        parseSupplyName();
      }
      if (aColorNameLocalizer == null)
        aColorNameLocalizer = ColorNameLocalizer.DEFAULT;
      String theColorName = aColorNameLocalizer
          .getLocalizedColorName(fColorId != null ? fColorId : 0);
      // If the localizer has no name for the id, the matched color text is used instead, or the
      // whole supply name when nothing matched.
      if (theColorName == null) {
        theColorName = fNameColorPart;
      }

      StringBuilder theBuilder = new StringBuilder();

      // Prefix, color and suffix are joined with single spaces, with empty parts skipped, so no
      // leading, trailing or doubled spaces appear.
      if (fNamePrefix != null && 0 < fNamePrefix.length()) {
        theBuilder.append(fNamePrefix);
      }

      if (theColorName != null && 0 < theColorName.length()) {
        if (0 < theBuilder.length()) {
          theBuilder.append(' ');
        }
        theBuilder.append(theColorName);
      }

      if (fNameSuffix != null && 0 < fNameSuffix.length()) {
        if (0 < theBuilder.length()) {
          theBuilder.append(' ');
        }
        theBuilder.append(fNameSuffix);
      }

      fHumanReadableName = theBuilder.toString();
    }
    return fHumanReadableName;
  }

  /** Returns JSON representation of this object */
  JSONObject getJSONRepresentation() throws JSONException
  {
    JSONObject theObject = new JSONObject();
    theObject.put("Name", fSupplyName);
    theObject.put("Type", fSupplyType);
    theObject.put("Color", fSupplyColorName);
    theObject.put("LowLevel", fLowLevel);
    theObject.put("HighLevel", fHighLevel);
    theObject.put("CurrentLevel", fCurrentLevel);
    return theObject;
  }

  /** Internal constructor, restores the object from its JSON representation */
  SupplyLevelInfo(JSONObject anObject) throws JSONException
  {
    // A null object is reported as a JSONException so callers handle it like any other malformed
    // input.
    if (anObject == null)
      throw new JSONException("");
    // Unlike the public constructor, values restored from JSON are neither cropped nor clamped;
    // they are taken exactly as stored by getJSONRepresentation.
    fSupplyName = anObject.isNull("Name") ? null : anObject.getString("Name");
    fSupplyType = anObject.isNull("Type") ? null : anObject.getString("Type");
    fSupplyColorName = anObject.isNull("Color") ? null : anObject.getString("Color");
    fLowLevel = anObject.getInt("LowLevel");
    fHighLevel = anObject.getInt("HighLevel");
    fCurrentLevel = anObject.getInt("CurrentLevel");
  }

  /*
   * Transfers base 16-level IPP-RGB colors to android colors if is's possible,
   * null otherwise. String passes to color parser must be in format #xxxxxx
   */
  private static Integer colorWithIPPHexRGBComponents(String aRGBComponents)
  {

    Integer theResult = null;
    // Only the "#RRGGBB" form of 7 characters is accepted; the "#AARRGGBB" form that
    // Color.parseColor also understands is rejected here.
    if ((aRGBComponents != null) && (7 == aRGBComponents.length())) {
      try {
        // Color.parseColor throws on invalid hex digits; that case yields null, which callers
        // treat as a conversion failure.
        theResult = Color.parseColor(aRGBComponents);
      }
      catch (Exception exc) {
        // Its OK
      }
    }
    return theResult;

  }

  private static int[] colorsWithIPPMarkerColorsString(String anIPPColors)
  {
    // No color
    if (null == anIPPColors || 0 == anIPPColors.length()) {
      return null;
    }
    String theUpperCaseColors = anIPPColors.trim().toUpperCase(Locale.US);
    int[] theResult = null;

    if (theUpperCaseColors.charAt(0) == '#') {
      // Splitting on '#' produces an empty first element because the string starts with '#', so
      // colors begin at index 1. Example: "#00AEEF#ED0A90" gives ["", "00AEEF", "ED0A90"], i.e.
      // two colors.
      String[] theRGBValues = theUpperCaseColors.split("#");
      theResult = new int[theRGBValues.length - 1];
      boolean theConvertError = false;
      for (int i = 1; i < theRGBValues.length; ++i) {
        String theValue = "#" + theRGBValues[i];
        Integer theColorValue = colorWithIPPHexRGBComponents(theValue);
        if (null == theColorValue) {
          Logger.trace("Cannot create Color from string: +", theRGBValues[i]);
          theConvertError = true;
          break;
        }
        theResult[i - 1] = theColorValue.intValue();
      }
      // If any one component is invalid, the whole result is null rather than a partial array.
      if (theConvertError) {
        theResult = null;
      }
    }
    else {
      Logger
          .trace("Incorrect marker-colors string: +", theUpperCaseColors);
    }

    return theResult;

  }

  /*
   * Attempts to get color by given color name
   */
  private static Integer getColorId(String aColor)
  {
    // The lookup is case-insensitive because the map keys are lower case. Unknown names map to 0,
    // the "no color" id.
    Integer theMappedColor = kCOLOR_NAME_MAP
        .get(aColor.toLowerCase(Locale.US));
    if (null == theMappedColor) {
      theMappedColor = 0;
    }
    return theMappedColor;
  }

  /**
   * Parses supply name for color substring which typically has pre-defined keys
   * substitutes. For example, string "photo black ink" should be presented as
   * "photo black"
   */
  private void parseSupplyName()
  {
    if ((fSupplyName == null) || (0 == fSupplyName.length())) {
      return;
    }

    // Matching is done on a lower-case copy, but the prefix and suffix are cut from the original
    // name. The offsets stay valid because Locale.US lower-casing keeps the length the same here.
    String theLowerCaseSupplyName = fSupplyName
        .toLowerCase(Locale.US);

    fNameColorPart = null;
    fNameSuffix = null;
    fNamePrefix = null;

    // The first entry of kKNOWN_COLORS that occurs anywhere in the name wins. Longer, compound
    // names are listed before their parts so that "photo black ink" matches "photo black" and not
    // "black".
    for (int i = 0; i < kKNOWN_COLORS.length; ++i) {
      String theColor = kKNOWN_COLORS[i];
      int theIndex = theLowerCaseSupplyName.indexOf(theColor);
      // Nothing found, continue
      if (theIndex < 0) {
        continue;
      }
      // Found
      fNameColorPart = theColor;
      fColorId = getColorId(theColor);

      // Length equality is treated as an exact match, so there is no prefix or suffix. Example:
      // "photo black ink" gives color "photo black", suffix "ink", which formatHumanReadableName
      // then drops, leaving null prefix and suffix.
      if (theColor.length() != fSupplyName.length()) {
        // Something found before
        if (theIndex > 0) {
          fNamePrefix = fSupplyName.substring(0, theIndex);
          fNamePrefix = formatHumanReadableName(fNamePrefix);
        }

        int theMaxRange = theIndex + theColor.length();

        // Something found after
        if (theMaxRange < fSupplyName.length()) {
          fNameSuffix = fSupplyName.substring(theMaxRange);
          fNameSuffix = formatHumanReadableName(fNameSuffix);
        }
      }
      break;
    }

    // When no known color is found, the whole name becomes the color part and the id becomes 0.
    if (fNameColorPart == null) {
      fNameColorPart = fSupplyName;
    }
    // A non-null id marks the name as parsed, so callers do not parse it again.
    if (fColorId == null) {
      fColorId = 0;
    }
  }

  // Drops empty parts and filler words such as "ink" from the name
  private static String formatHumanReadableName(String aName)
  {
    if (aName == null)
      return null;

    // Splitting on single spaces yields empty strings for runs of spaces, which the loop below
    // skips.
    String[] theNameParts = aName.split(" ");
    if (theNameParts.length == 0)
      return null;

    StringBuilder theFormattedNameBuilder = new StringBuilder();
    for(String thePart : theNameParts)
    {
      if (thePart.length() > 0)
      {
        if (kNAME_WORDS_TO_REMOVE.contains(thePart.toLowerCase(Locale.US)))
          continue;
        if (theFormattedNameBuilder.length() > 0)
          theFormattedNameBuilder.append(" ");
        theFormattedNameBuilder.append(thePart);
      }
    }

    String theResultName = null;
    // capacity() is never 0 for a new StringBuilder, so this returns an empty string, not null,
    // when every word was removed; callers check the length for that case.
    if (theFormattedNameBuilder.capacity() != 0)
      theResultName = theFormattedNameBuilder.toString();

    return theResultName;
  }

  /*
   * In case supply name is ended with non-printable symbols it is cropped
   */
  private static String removeNonPrintableSuffix(String aName)
  {
    int theNameLength = 0;
    if (aName != null) {
      theNameLength = aName.length();
    }
    // Null or empty names are returned unchanged, so fSupplyName may be null.
    if ((aName == null) || (0 == aName.length())) {
      return aName;
    }
    int thePrintableSymbolsLimit = theNameLength;
    while (thePrintableSymbolsLimit > 0) {
      char theCharacter = aName.charAt(thePrintableSymbolsLimit - 1);
      if (Character.isLetterOrDigit(theCharacter)) {
        break;
      }
      --thePrintableSymbolsLimit;
    }
    if (thePrintableSymbolsLimit != theNameLength) {
      aName = aName.substring(0, thePrintableSymbolsLimit);
    }
    return aName;
  }

  /** Dark colors adjustment map */
  private static SparseArray<String> kDARK_COLORS_ADJUSTMENT_MAP  = null;
  /** Light colors adjustment map */
  private static SparseArray<String> kLIGHT_COLORS_ADJUSTMENT_MAP = null;

  /** Dictionary of all possible supply colors */
  private final static String[] kKNOWN_COLORS =
  { "black-cyan-magenta", "cyan-magenta-black", "black-gray-light gray",
      "cyan-magenta-blue", "cyan-magenta-yellow", "photo-blue", "photo blue",
      "blue-photo", "blue photo", "photo-gray", "photo gray", "gray-photo",
      "gray photo", "tri-color", "tri color", "tricolor", "light cyan",
      "light-cyan", "light magenta", "light-magenta", "light gray",
      "light-gray", "photo black", "photo-black", "matte black",
      "matte-black", "dark gray", "dark-gray", "gloss enhancer",
      "gloss-enhancer", "metallic red", "metallic-red", "cyan", "magenta",
      "yellow", "black", "red", "green", "blue", "orange", "gray", "violet",
      "gold", "silver", "bronze", "photo", "unknown"

  };

  /** Internal map of colors. Key is color name, value is color id */
  private final static Map<String, Integer>      kCOLOR_NAME_MAP       = new HashMap<String, Integer>();

  private final static Set<String> kNAME_WORDS_TO_REMOVE = new HashSet<String>();

  /**
   * Color scheme of the app theme, selects the colors adjustment map.
   */
  public enum ColorScheme
  {
    kColorSchemeLight, kColorSchemeDark
  };

  /**
   * Colors localizer interface. Defines expected behaviour of class, that
   * translates color id value into e readable color name.
   */
  public interface ColorNameLocalizer
  {
    /**
     * Returns human readable color name by id.
     * 
     * @param aColorId
     *          color id
     * @return localized color name
     */
    public String getLocalizedColorName(int aColorId);

    /** Default colors localizer which returns the default color name */
    public static final ColorNameLocalizer DEFAULT = new ColorNameLocalizer() {
      @Override
      public String getLocalizedColorName(int aColorId)
      {
        return ColorConstants.getDefaultColorName(aColorId);
      }
    };
  }
  
  /**
   * This block must fill the maps before any instance use. The ids here are drawable resource ids
   * used only as distinct integer keys shared by kCOLOR_NAME_MAP and the adjustment maps, so each
   * synonym must map to the same id as the entry it stands for.
   */
  static
  {
    Map<String, Integer> theMap = kCOLOR_NAME_MAP;
    
    theMap.put("cyan", Integer.valueOf(R.drawable.alert_btn_disabled));
    theMap.put("magenta", Integer.valueOf(R.drawable.alert_btn_normal));
    theMap.put("yellow", Integer.valueOf(R.drawable.alert_btn_pressed));
    theMap.put("black", Integer.valueOf(R.drawable.alert_button));
    theMap.put("red", Integer.valueOf(R.drawable.area_printer_home));
    theMap.put("green", Integer.valueOf(R.drawable.background_action_bar));
    theMap.put("blue", Integer.valueOf(R.drawable.background_printers_list_action));
    theMap.put("orange", Integer.valueOf(R.drawable.bg_balloon));
    theMap.put("gray", Integer.valueOf(R.drawable.bg_balloon_pressed));
    theMap.put("violet", Integer.valueOf(R.drawable.broken_thumbnail));
    theMap.put("gold", Integer.valueOf(R.drawable.btn_bg_copy_decrease_selector));
    theMap.put("silver", Integer.valueOf(R.drawable.btn_bg_copy_increase_selector));
    theMap.put("bronze", Integer.valueOf(R.drawable.btn_decrease));
    theMap.put("light-cyan", Integer.valueOf(R.drawable.balloon_selector));
    theMap.put("light cyan", Integer.valueOf(R.drawable.balloon_selector));
    theMap.put("light-magenta", Integer.valueOf(R.drawable.bg_action_bar_photo_tablet));
    theMap.put("light magenta", Integer.valueOf(R.drawable.bg_action_bar_photo_tablet));
    theMap.put("photo-black", Integer.valueOf(R.drawable.btn_increase_pressed));
    theMap.put("photo black", Integer.valueOf(R.drawable.btn_increase_pressed));
    theMap.put("matte-black", Integer.valueOf(R.drawable.bg_preview_page));
    theMap.put("matte black", Integer.valueOf(R.drawable.bg_preview_page));
    theMap.put("light-gray", Integer.valueOf(R.drawable.bg_cloud_item));
    theMap.put("light gray", Integer.valueOf(R.drawable.bg_cloud_item));
    theMap.put("dark-gray", Integer.valueOf(R.drawable.bg_search));
    theMap.put("dark gray", Integer.valueOf(R.drawable.bg_search));
    theMap.put("gloss-enhancer", Integer.valueOf(R.drawable.bg_share_container_tablet));
    theMap.put("gloss enhancer", Integer.valueOf(R.drawable.bg_share_container_tablet));
    theMap.put("metallic-red", Integer.valueOf(R.drawable.btn_decrease_pressed));
    theMap.put("metallic red", Integer.valueOf(R.drawable.btn_decrease_pressed));
    theMap.put("black-cyan-magenta", Integer.valueOf(R.drawable.btn_increase_pressed));
    theMap.put("cyan-magenta-black", Integer.valueOf(R.drawable.btn_increase_pressed));
    theMap.put("photo", Integer.valueOf(R.drawable.btn_increase_pressed));
    theMap.put("cyan-magenta-yellow", Integer.valueOf(R.drawable.btn_increase));
    theMap.put("tri-color", Integer.valueOf(R.drawable.btn_increase));
    theMap.put("tri color", Integer.valueOf(R.drawable.btn_increase));
    theMap.put("tricolor", Integer.valueOf(R.drawable.btn_increase));
    theMap.put("cyan-magenta-blue", Integer.valueOf(R.drawable.btn_selector_bg_for_home_screen));
    theMap.put("photo-blue", Integer.valueOf(R.drawable.btn_selector_bg_for_home_screen));
    theMap.put("photo blue", Integer.valueOf(R.drawable.btn_selector_bg_for_home_screen));
    theMap.put("blue photo", Integer.valueOf(R.drawable.btn_selector_bg_for_home_screen));
    theMap.put("blue-photo", Integer.valueOf(R.drawable.btn_selector_bg_for_home_screen));
    theMap.put("black-gray-light gray", Integer.valueOf(R.drawable.btn_selector_background_apps));
    theMap.put("gray-photo", Integer.valueOf(R.drawable.btn_selector_background_apps));
    theMap.put("gray photo", Integer.valueOf(R.drawable.btn_selector_background_apps));
    theMap.put("photo-gray", Integer.valueOf(R.drawable.btn_selector_background_apps));
    theMap.put("photo gray", Integer.valueOf(R.drawable.btn_selector_background_apps));
    theMap.put("unknown", Integer.valueOf(R.drawable.btn_selector_bg_for_text_views));
    
    
    //Fill dark theme colors
    kDARK_COLORS_ADJUSTMENT_MAP = new SparseArray<String>();
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.alert_btn_disabled, "#3aaded");
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.alert_btn_normal, "#e7008c");
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.alert_btn_pressed, "#fae72b");
    // Tricolor
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.btn_increase, "#00aeef#ed0a90#ffde00");
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.balloon_selector, "#8adbfd");
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_action_bar_photo_tablet, "#fc77d0");
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_balloon_pressed, "#505050");
    // Light-Gray
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_cloud_item, "#646464");
    // Dark-Gray
    kDARK_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_search, "#3c3c3c");
    
    //Fill light theme colors
    kLIGHT_COLORS_ADJUSTMENT_MAP = new SparseArray<String>();
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.alert_btn_disabled, "#3aaded");
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.alert_btn_normal, "#e7008c");
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.alert_btn_pressed, "#fae72b");
    // Tricolor
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.btn_increase, "#00aeef#ed0a90#ffde00");
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.balloon_selector, "#8adbfd");
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_action_bar_photo_tablet, "#fc77d0");
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_balloon_pressed, "#646464");
    // Light-Gray
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_cloud_item, "#7F7F7F");
    // Dark-Gray
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_search, "#505050");
    // These black and photo ids only have light-scheme entries; in the dark scheme those supplies
    // use the printer-supplied color string.
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.btn_increase_pressed, "#3c3c3c");
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.bg_preview_page, "#303030");
    kLIGHT_COLORS_ADJUSTMENT_MAP.put(R.drawable.alert_button, "#1f1f1f");
    
    // Entries must be lower case because words are lower-cased before the lookup.
    kNAME_WORDS_TO_REMOVE.add("ink");
    kNAME_WORDS_TO_REMOVE.add("cartridge");
    kNAME_WORDS_TO_REMOVE.add("supply");
    kNAME_WORDS_TO_REMOVE.add("toner");
  }
}
