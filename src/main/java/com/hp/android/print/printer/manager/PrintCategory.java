/*
 * Print paths a printer can be reached by, each tied to the intent category string that names that
 * path.
 */
package com.hp.android.print.printer.manager;

public enum PrintCategory
{
    WIFIP2P("com.hpeprint.intent.category.WIFIP2P"),
    LOCAL("com.hpeprint.intent.category.LOCAL"),
    CLOUD("com.hpeprint.intent.category.CLOUD"),
    PPL("com.hpeprint.intent.category.PPL");
    
    private String intentCategory;
    
    private PrintCategory(String intentCategory){
        this.intentCategory = intentCategory;
    }

    public String getIntentCategory()
    {
        return intentCategory;
    }
}
