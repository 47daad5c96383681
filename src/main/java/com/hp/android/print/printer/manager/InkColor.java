/*
 * Ink colours a printer can report, each with a short code string; light colours use lower case
 * and photo black uses "pK".
 */
package com.hp.android.print.printer.manager;

/** Enum for the types of colored inks
 *
 *
 */
public enum InkColor
{
    BLACK("K"),

    CYAN_MAGENTA_YELLOW("CMY"),

    PHOTO_BLACK("pK"),

    CYAN("C"),
    MAGENTA("M"),
    YELLOW("Y"),

    LIGHT_CYAN("c"),
    LIGHT_MAGENTA("m");

    public final String code;

    private InkColor(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return this.code;
    }
}
