/*
 * Maps drawable resource IDs for supply colors to their default English display names. Each color
 * has an int constant taken from R.drawable and a matching string constant, and a static block
 * pairs them in a SparseArray once, when the class is loaded. Callers pass a resource ID to
 * getDefaultColorName and get the paired name back, or null when the ID is not one of the
 * constants listed here. The class is final and keeps no other state, so the table is fixed after
 * loading.
 */
package com.hp.esupplies.supplyState;

import android.util.SparseArray;

import com.hp.android.print.R;

/**
 * Color mapping between color image IDs and default color names
 * 
 */

public final class ColorConstants
{
	/**
	 * Color image IDs: each is a drawable resource ID from the generated R class, and these values
	 * are the keys of the lookup table built below, so a new color needs both a constant here and
	 * a put call in the static block.
	 */
	public static final int 	black			= R.drawable.alert_button;
	public static final int 	blue			= R.drawable.background_printers_list_action;
	public static final int 	blue_photo		= R.drawable.btn_selector_bg_for_home_screen;
	public static final int 	bronze			= R.drawable.btn_decrease;
	public static final int 	cyan			= R.drawable.alert_btn_disabled;
	public static final int 	dark_gray		= R.drawable.bg_search;
	public static final int 	gloss_enhancer	= R.drawable.bg_share_container_tablet;
	public static final int 	gold			= R.drawable.btn_bg_copy_decrease_selector;
	public static final int 	gray			= R.drawable.bg_balloon_pressed;
	public static final int 	gray_photo		= R.drawable.btn_selector_background_apps;
	public static final int 	green			= R.drawable.background_action_bar;
	public static final int 	light_cyan		= R.drawable.balloon_selector;
	public static final int 	light_gray		= R.drawable.bg_cloud_item;
	public static final int 	light_magenta	= R.drawable.bg_action_bar_photo_tablet;
	public static final int 	magenta			= R.drawable.alert_btn_normal;
	public static final int 	matte_black		= R.drawable.bg_preview_page;
	public static final int 	metallic_red	= R.drawable.btn_decrease_pressed;
	public static final int 	orange			= R.drawable.bg_balloon;
	public static final int 	photo			= R.drawable.btn_increase_pressed;
	public static final int 	photo_black		= R.drawable.bg_dialog;
	public static final int 	red				= R.drawable.area_printer_home;
	public static final int 	silver			= R.drawable.btn_bg_copy_increase_selector;
	public static final int 	tri_color		= R.drawable.btn_increase;
	public static final int 	unknown			= R.drawable.btn_selector_bg_for_text_views;
	public static final int 	violet			= R.drawable.broken_thumbnail;
	public static final int 	yellow			= R.drawable.alert_btn_pressed;
	
	/**
	 * Default display names, one per image ID above; each is stored as the value for the ID of the
	 * same stem, for example blackNAME for black, and is returned exactly as written, with its
	 * spaces, hyphen and capitals.
	 */
	public static final String	blackNAME		= "Black";
	public static final String	blueNAME		= "Blue";
	public static final String	blue_photoNAME	= "Blue Photo";
	public static final String	bronzeNAME		= "Bronze";
	public static final String	cyanNAME		= "Cyan";
	public static final String	dark_grayNAME	= "Dark Gray";
	public static final String	gloss_enhancerNAME	= "Gloss Enhancer";
	public static final String	goldNAME		= "Gold";
	public static final String	grayNAME		= "Gray";
	public static final String	gray_photoNAME	= "Gray Photo";
	public static final String	greenNAME		= "Green";
	public static final String	light_cyanNAME	= "Light Cyan";
	public static final String	light_grayNAME	= "Light Gray";
	public static final String	light_magentaNAME = "Light Magenta";
	public static final String	magentaNAME		= "Magenta";
    public static final String matte_blackNAME  = "Matte Black";
	public static final String	metallic_redNAME= "Metallic Red";
	public static final String	orangeNAME		= "Orange";
	public static final String	photoNAME		= "Photo";
	public static final String	photo_blackNAME = "Photo Black";
	public static final String	redNAME			= "Red";
	public static final String	silverNAME		= "Silver";
	public static final String	tri_colorNAME	= "Tri-Color";
	public static final String	unknownNAME		= "Unknown";
	public static final String	violetNAME		= "Violet";
	public static final String	yellowNAME		= "Yellow";
	
    /**
     * Keyed by int resource ID; SparseArray maps primitive ints to objects without boxing the
     * keys, and it is filled only by the static block below.
     */
    private static final SparseArray<String> colorNames = new SparseArray<String>();

    /**
     * Runs once, on class load, before any call to getDefaultColorName can read the table; each
     * put stores one ID-name pair, and a repeated key would replace the earlier name.
     */
    static 
    {
        colorNames.put(black,           blackNAME);
        colorNames.put(blue,            blueNAME);
        colorNames.put(blue_photo,      blue_photoNAME);
        colorNames.put(bronze,          bronzeNAME);
        colorNames.put(cyan,            cyanNAME);
        colorNames.put(dark_gray,       dark_grayNAME);
        colorNames.put(gloss_enhancer,  gloss_enhancerNAME);
        colorNames.put(gold,            goldNAME);
        colorNames.put(gray,            grayNAME);
        colorNames.put(gray_photo,      gray_photoNAME);
        colorNames.put(green,           greenNAME);
        colorNames.put(light_cyan,      light_cyanNAME);
        colorNames.put(light_gray,      light_grayNAME);        
        colorNames.put(light_magenta,   light_magentaNAME);
        colorNames.put(magenta,         magentaNAME);
        colorNames.put(matte_black,     matte_blackNAME);
        colorNames.put(metallic_red,    metallic_redNAME);
        colorNames.put(orange,          orangeNAME);
        colorNames.put(photo,           photoNAME);
        colorNames.put(photo_black,     photo_blackNAME);
        colorNames.put(red,             redNAME);
        colorNames.put(silver,          silverNAME);
        colorNames.put(tri_color,       tri_colorNAME);        
        colorNames.put(unknown,         unknownNAME);        
        colorNames.put(violet,          violetNAME);
        colorNames.put(yellow,          yellowNAME);
    }

    
    /**
     * Returns default color name for color image ID.  
     * 
     * @param aColorId
     * @return color name string for aColorId.
     */
    public static String getDefaultColorName(int aColorId)
    {
        // SparseArray.get returns null for a key with no entry, so an ID outside the constants
        // above yields null rather than unknownNAME; callers must handle that case.
        return colorNames.get(aColorId);
    }
    
}
