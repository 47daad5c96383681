package com.hp.mobileprint.cloud.eprint.job;

import java.util.ArrayList;

public class AttributeMapper
{
  /**
   * Only a case-insensitive "Color" gives "color"; any other value, including an unknown one,
   * becomes "monochrome".
   */
  public static String fromPrintColor(String paramString)
  {
    if (paramString.equalsIgnoreCase("Color"))
      return "color";
    return "monochrome";
  }

  /**
   * The supported-list check uses an exact, case-sensitive contains, while the mapping after it
   * ignores case. An unsupported value falls back to "Grey_CMY".
   */
  public static String toPrintColorIfSupported(ArrayList<String> paramArrayList, String paramString)
  {
    if (paramArrayList.contains(paramString))
      return toPrintColor(paramString);
    return "Grey_CMY";
  }

  /**
   * If the flag is false, "None" is returned whatever the string says.
   */
  public static String toMarginSetting(boolean paramBoolean, String paramString)
  {
    if (paramBoolean)
      return toMarginLess(paramString);
    return "None";
  }

  /**
   * "one-sided" is always listed first; the two two-sided values are added only when duplex is
   * supported.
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
   * Every value other than "monochrome" maps to "Color".
   */
  public static String toPrintColor(String paramString)
  {
    if (paramString.equalsIgnoreCase("monochrome"))
      return "Grey_CMY";
    if (paramString.equalsIgnoreCase("color"))
      return "Color";
    return "Color";
  }

  public static String toMediaSizeIfSupported(ArrayList<String> paramArrayList, String paramString)
  {
    if (paramArrayList.contains(paramString))
      return toMediaSize(paramString);
    return "NaLetter_8.5x11in";
  }

  /**
   * Unknown sizes become "NaLetter_8.5x11in". The photo-L entry does not follow the CamelCase
   * pattern of the others; fromMediaSize reverses each pair.
   */
  public static String toMediaSize(String paramString)
  {
    return paramString.equalsIgnoreCase("na_letter_8.5x11in") ? "NaLetter_8.5x11in" : paramString.equalsIgnoreCase("na_legal_8.5x14in") ? "NaLegal_8.5x14in" : paramString.equalsIgnoreCase("na_index-4x6_4x6in") ? "NaIndex_4x6_4x6in" : paramString.equalsIgnoreCase("na_5x7_5x7in") ? "Na_5x7_5x7in" : paramString.equalsIgnoreCase("iso_a4_210x297mm") ? "IsoA4_210x297mm" : paramString.equalsIgnoreCase("na_index-3x5_3x5in") ? "NaIndex_3x5_3x5in" : paramString.equalsIgnoreCase("om_small-photo_100x150mm") ? "OmSmallPhoto_100x150mm" : paramString.equalsIgnoreCase("oe_photo-l_3.5x5in") ? "oe_l_3.5x5in" : "NaLetter_8.5x11in";
  }

  public static String toDuplexIfSupported(ArrayList<String> paramArrayList, String paramString)
  {
    if (paramArrayList.contains(paramString))
      return toDuplex(paramString);
    return "None";
  }

  /**
   * Unlike the other reverse mappers, this one returns null for an unknown name, so callers must
   * handle null.
   */
  public static String fromMediaSize(String paramString)
  {
    if (paramString.equalsIgnoreCase("NaLetter_8.5x11in"))
      return "na_letter_8.5x11in";
    if (paramString.equalsIgnoreCase("NaLegal_8.5x14in"))
      return "na_legal_8.5x14in";
    if (paramString.equalsIgnoreCase("NaIndex_4x6_4x6in"))
      return "na_index-4x6_4x6in";
    if (paramString.equalsIgnoreCase("Na_5x7_5x7in"))
      return "na_5x7_5x7in";
    if (paramString.equalsIgnoreCase("IsoA4_210x297mm"))
      return "iso_a4_210x297mm";
    if (paramString.equalsIgnoreCase("NaIndex_3x5_3x5in"))
      return "na_index-3x5_3x5in";
    if (paramString.equalsIgnoreCase("OmSmallPhoto_100x150mm"))
      return "om_small-photo_100x150mm";
    if (paramString.equalsIgnoreCase("oe_l_3.5x5in"))
      return "oe_photo-l_3.5x5in";
    return null;
  }

  public static String toQualityIfSupported(ArrayList<String> paramArrayList, String paramString)
  {
    if (paramArrayList.contains(paramString))
      return toPrintQuality(paramString);
    return "Normal";
  }

  public static String toOrientation(String paramString)
  {
    if (paramString.equalsIgnoreCase("landscape"))
      return "Landscape";
    return "Portrait";
  }

  public static String toMediaTypeIfSupported(ArrayList<String> paramArrayList, String paramString)
  {
    if (paramArrayList.contains(paramString))
      return toMediaType(paramString);
    return "Plain";
  }

  /**
   * "two-sided-long-edge" maps to "Duplex" and short edge maps to "Tumble"; anything else,
   * including "one-sided", becomes "None".
   */
  public static String toDuplex(String paramString)
  {
    String str = "None";
    if (paramString.equalsIgnoreCase("two-sided-long-edge"))
      str = "Duplex";
    else if (paramString.equalsIgnoreCase("two-sided-short-edge"))
      str = "Tumble";
    return str;
  }

  public static boolean isDuplex(String paramString)
  {
    return (paramString.equalsIgnoreCase("Duplex")) || (paramString.equalsIgnoreCase("Tumble"));
  }

  public static String toPrintQuality(String paramString)
  {
    if (paramString.equalsIgnoreCase("high"))
      return "Best";
    return "Normal";
  }

  /**
   * Any quality other than "Best" maps back to "normal", so the round trip keeps only high and
   * normal.
   */
  public static String fromPrintQuality(String paramString)
  {
    if (paramString.equalsIgnoreCase("Best"))
      return "high";
    return "normal";
  }

  public static String toMarginLess(String paramString)
  {
    if (paramString.equalsIgnoreCase("on"))
      return "MarginLess";
    return "None";
  }

  public static boolean isMarginLess(String paramString)
  {
    return paramString.equalsIgnoreCase("MarginLess");
  }

  public static String toMediaType(String paramString)
  {
    if (paramString.equalsIgnoreCase("photographic-glossy"))
      return "HPPhoto";
    return "Plain";
  }

  /**
   * Anything other than "HPPhoto" maps back to "auto", not to a plain-paper value.
   */
  public static String fromMediaType(String paramString)
  {
    if (paramString.equalsIgnoreCase("HPPhoto"))
      return "photographic-glossy";
    return "auto";
  }
}
