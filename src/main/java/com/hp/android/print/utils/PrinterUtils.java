/*
 * Classifies printer model names and normalises MAC address strings; all three methods are static
 * and use no fields.
 */
package com.hp.android.print.utils;

import java.util.Locale;

public class PrinterUtils
{
    /**
     * Tests are case-insensitive after upper-casing and run in order, returning the first
     * category; each brand word must be followed by a space. "OFFICEJET PRO " is tested before
     * "OFFICEJET " because the latter also matches pro models, so "HP Officejet Pro 8600" gets
     * OFFICEJET_PRO. Null or unmatched names, including one ending in the brand word, give null.
     */
    public static String getPrinterCategory( String modelName )
    {
        String category = null;
        if( modelName != null )
        {
            modelName = modelName.toUpperCase( Locale.US );
            if( modelName.matches( ".*DESKJET .*" ) )
                category = "com.hpeprint.intent.category.DESKJET";
            else if( modelName.matches( ".*ENVY .*" ) )
                category = "com.hpeprint.intent.category.ENVY";
            else if( modelName.matches( ".*LASERJET .*" ) )
                category = "com.hpeprint.intent.category.LASERJET";
            else if( modelName.matches( ".*OFFICEJET PRO .*" ) )
                category = "com.hpeprint.intent.category.OFFICEJET_PRO";
            else if( modelName.matches( ".*OFFICEJET .*" ) )
                category = "com.hpeprint.intent.category.OFFICEJET";
            else if( modelName.matches( ".*PHOTOSMART .*" ) )
                category = "com.hpeprint.intent.category.PHOTOSMART";
        }
        return category;
    }


    /**
     * True when the upper-cased name contains "LJ" or "LASERJET" anywhere, so "HP LJ M404"
     * qualifies; null gives false.
     */
    public static boolean isLaserJet( String modelName )
    {
        boolean isLaserJet = false;
        if( modelName != null )
        {
            modelName = modelName.toUpperCase( Locale.US );
            if( modelName.contains( "LJ" ) || modelName.contains( "LASERJET" ) )
            {
                isLaserJet = true;
            }
        }
        return isLaserJet;
    }


    /**
     * Whole-string match: five pairs of any characters, each followed by a colon, then a final
     * pair, 17 characters in all.
     */
    public static final String MAC_ADDRESS_PATTERN = "(..:){5}..";

    /**
     * Formats a mac address as lower case aa:bb:cc:dd:ee:ff.
     * Input already in that pattern is only lower-cased; otherwise a colon
     * is inserted between every two characters.
     */

    public static String formatMacAddress( final String inputStr )
    {
        String macAddress;
        StringBuilder formAttedStr = new StringBuilder();
        if( inputStr.matches(MAC_ADDRESS_PATTERN ) )
        {
            macAddress=inputStr.toLowerCase();
        }
        else{
            // Input must have an even length, since each step reads two characters; "AABBCCDDEEFF"
            // becomes "aa:bb:cc:dd:ee:ff", with a colon before every pair but the first.
            for( int k = 0; k < inputStr.length(); k += 2 )
            {
                formAttedStr.append( ( k > 0 ? ':' : "" ) );
                formAttedStr.append( inputStr.charAt( k ) );
                formAttedStr.append( inputStr.charAt( k + 1 ) );
            }
            macAddress = formAttedStr.toString().toLowerCase();
        }
        return macAddress;
    }


}
