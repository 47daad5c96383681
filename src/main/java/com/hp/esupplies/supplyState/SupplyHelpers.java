/*
 * Rewrites a supply description so that the first "light black", found without regard to case,
 * becomes "photo black"; any other text, and null, is returned unchanged.
 */
package com.hp.esupplies.supplyState;

import java.util.Locale;

public class SupplyHelpers {
    private final static String kLIGHT_BLACK_DESCRIPTION = "light black";
    private final static String kPHOTO_BLACK_DESCRIPTION = "photo black";
    
    
    public static String getAdjustedDescription(String aDescription)
    {
        if (aDescription != null)
        {
            int theIndex = aDescription.toLowerCase(Locale.US).indexOf(kLIGHT_BLACK_DESCRIPTION);
            if (theIndex >= 0)
            {
                StringBuffer theBuffer = new StringBuffer(aDescription);
                // For example "Light Black Cartridge" becomes "photo black Cartridge", since the
                // replacement text is lowercase.
                theBuffer.replace(theIndex, theIndex+kLIGHT_BLACK_DESCRIPTION.length(), kPHOTO_BLACK_DESCRIPTION);
                aDescription = theBuffer.toString();
            }
        }
        return aDescription;
    }
}
