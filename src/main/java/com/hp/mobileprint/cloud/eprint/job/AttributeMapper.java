/*
 * Translates print settings between lowercase names such as "two-sided-long-edge" and capitalised
 * ticket names such as "Duplex". to* methods produce the ticket form and from* methods convert
 * back. The *IfSupported variants first check the value against a supported list and fall back to
 * a fixed default. Unknown inputs map to a default rather than failing, except in fromMediaSize,
 * which returns null. Every method is static and keeps no state.
 */
package com.hp.mobileprint.cloud.eprint.job;

import java.util.ArrayList;

public class AttributeMapper
{
  /**
   * Only "Color", in any case, gives "color"; "Grey_CMY" and anything else give "monochrome".
   */
  public static String fromPrintColor(String value)
  {
    if (value.equalsIgnoreCase("Color"))
      return "color";
    return "monochrome";
  }

  /**
   * The contains check is case-sensitive, unlike the mappers: a list holding "color" does not
   * match "Color", which therefore falls back to "Grey_CMY".
   */
  public static String toPrintColorIfSupported(ArrayList<String> supportedValues, String value)
  {
    if (supportedValues.contains(value))
      return toPrintColor(value);
    return "Grey_CMY";
  }

  /**
   * Without marginless support the result is "None" whatever the value.
   */
  public static String toMarginSetting(boolean isMarginLessSupported, String value)
  {
    if (isMarginLessSupported)
      return toMarginLess(value);
    return "None";
  }

  /**
   * Returns a new list each call. supportedSides(false) gives ["one-sided"], so
   * toDuplexIfSupported with that list and "two-sided-long-edge" returns "None".
   */
  public static ArrayList<String> supportedSides(boolean isDuplexSupported)
  {
    ArrayList<String> sidesSupported = new ArrayList<String>();
    sidesSupported.add("one-sided");
    if (isDuplexSupported)
    {
      sidesSupported.add("two-sided-long-edge");
      sidesSupported.add("two-sided-short-edge");
    }
    return sidesSupported;
  }

  /**
   * The last two branches both return "Color", so only "monochrome" yields "Grey_CMY".
   */
  public static String toPrintColor(String value)
  {
    if (value.equalsIgnoreCase("monochrome"))
      return "Grey_CMY";
    if (value.equalsIgnoreCase("color"))
      return "Color";
    return "Color";
  }

  public static String toMediaSizeIfSupported(ArrayList<String> supportedValues, String value)
  {
    if (supportedValues.contains(value))
      return toMediaSize(value);
    return "NaLetter_8.5x11in";
  }

  /**
   * Case-insensitive match against eight sizes, for example "iso_a4_210x297mm" to
   * "IsoA4_210x297mm"; any unmatched value becomes "NaLetter_8.5x11in".
   */
  public static String toMediaSize(String value)
  {
    return value.equalsIgnoreCase("na_letter_8.5x11in") ? "NaLetter_8.5x11in" : value.equalsIgnoreCase("na_legal_8.5x14in") ? "NaLegal_8.5x14in" : value.equalsIgnoreCase("na_index-4x6_4x6in") ? "NaIndex_4x6_4x6in" : value.equalsIgnoreCase("na_5x7_5x7in") ? "Na_5x7_5x7in" : value.equalsIgnoreCase("iso_a4_210x297mm") ? "IsoA4_210x297mm" : value.equalsIgnoreCase("na_index-3x5_3x5in") ? "NaIndex_3x5_3x5in" : value.equalsIgnoreCase("om_small-photo_100x150mm") ? "OmSmallPhoto_100x150mm" : value.equalsIgnoreCase("oe_photo-l_3.5x5in") ? "oe_l_3.5x5in" : "NaLetter_8.5x11in";
  }

  public static String toDuplexIfSupported(ArrayList<String> supportedValues, String value)
  {
    if (supportedValues.contains(value))
      return toDuplex(value);
    return "None";
  }

  /**
   * Reverses toMediaSize for the eight known sizes; any other value returns null, so callers must
   * handle null.
   */
  public static String fromMediaSize(String value)
  {
    if (value.equalsIgnoreCase("NaLetter_8.5x11in"))
      return "na_letter_8.5x11in";
    if (value.equalsIgnoreCase("NaLegal_8.5x14in"))
      return "na_legal_8.5x14in";
    if (value.equalsIgnoreCase("NaIndex_4x6_4x6in"))
      return "na_index-4x6_4x6in";
    if (value.equalsIgnoreCase("Na_5x7_5x7in"))
      return "na_5x7_5x7in";
    if (value.equalsIgnoreCase("IsoA4_210x297mm"))
      return "iso_a4_210x297mm";
    if (value.equalsIgnoreCase("NaIndex_3x5_3x5in"))
      return "na_index-3x5_3x5in";
    if (value.equalsIgnoreCase("OmSmallPhoto_100x150mm"))
      return "om_small-photo_100x150mm";
    if (value.equalsIgnoreCase("oe_l_3.5x5in"))
      return "oe_photo-l_3.5x5in";
    return null;
  }

  public static String toQualityIfSupported(ArrayList<String> supportedValues, String value)
  {
    if (supportedValues.contains(value))
      return toPrintQuality(value);
    return "Normal";
  }

  public static String toOrientation(String value)
  {
    if (value.equalsIgnoreCase("landscape"))
      return "Landscape";
    return "Portrait";
  }

  public static String toMediaTypeIfSupported(ArrayList<String> supportedValues, String value)
  {
    if (supportedValues.contains(value))
      return toMediaType(value);
    return "Plain";
  }

  /**
   * "one-sided" and any unrecognised value give "None".
   */
  public static String toDuplex(String value)
  {
    String duplexMode = "None";
    if (value.equalsIgnoreCase("two-sided-long-edge"))
      duplexMode = "Duplex";
    else if (value.equalsIgnoreCase("two-sided-short-edge"))
      duplexMode = "Tumble";
    return duplexMode;
  }

  /**
   * Tests the ticket form, so it is true for both two-sided outputs of toDuplex.
   */
  public static boolean isDuplex(String value)
  {
    return (value.equalsIgnoreCase("Duplex")) || (value.equalsIgnoreCase("Tumble"));
  }

  public static String toPrintQuality(String value)
  {
    if (value.equalsIgnoreCase("high"))
      return "Best";
    return "Normal";
  }

  /**
   * "high" round-trips through "Best", but every other value, including "Normal", becomes
   * "normal".
   */
  public static String fromPrintQuality(String value)
  {
    if (value.equalsIgnoreCase("Best"))
      return "high";
    return "normal";
  }

  public static String toMarginLess(String value)
  {
    if (value.equalsIgnoreCase("on"))
      return "MarginLess";
    return "None";
  }

  /**
   * Matches the ticket form that toMarginLess returns for "on".
   */
  public static boolean isMarginLess(String value)
  {
    return value.equalsIgnoreCase("MarginLess");
  }

  public static String toMediaType(String value)
  {
    if (value.equalsIgnoreCase("photographic-glossy"))
      return "HPPhoto";
    return "Plain";
  }

  /**
   * Not a full inverse: toMediaType gives "Plain", which maps back to "auto" rather than to the
   * original value.
   */
  public static String fromMediaType(String value)
  {
    if (value.equalsIgnoreCase("HPPhoto"))
      return "photographic-glossy";
    return "auto";
  }
}
