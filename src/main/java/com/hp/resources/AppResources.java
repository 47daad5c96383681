/*
 * Gathers fixed int resource identifiers into nested holder classes named for resource kinds:
 * mipmap, style, integer and string. Callers refer to them as, for example,
 * AppResources.StringResources.app_name. The values are static final compile-time constants, so
 * Java inlines them into callers, and callers must be recompiled when a value changes.
 */
package com.hp.resources;

public final class AppResources
{
    public static final class MipmapResources
    {
        public static final int ic_launcher = 2131165500;
    }

    public static final class StyleResources
    {
        public static final int AppBaseTheme = 2131558405;


        public static final int AppTheme = 2131558406;
    }

    /**
     * The four wifi security type identifiers are consecutive, rising by one in declaration order.
     */
    public static final class IntegerResources
    {

        public static final int wifi_security_type_eap = 2131297164;


        public static final int wifi_security_type_none = 2131297165;


        public static final int wifi_security_type_psk = 2131297166;


        public static final int wifi_security_type_wep = 2131297167;
    }

    /**
     * The wifi security strings come in long and short forms, and all twelve identifiers are
     * consecutive in declaration order.
     */
    public static final class StringResources
    {
        public static final int app_name = 2131492897;

        public static final int wifi_security_eap = 2131493585;


        public static final int wifi_security_psk_generic = 2131493586;


        public static final int wifi_security_short_eap = 2131493587;


        public static final int wifi_security_short_psk_generic = 2131493588;


        public static final int wifi_security_short_wep = 2131493589;


        public static final int wifi_security_short_wpa = 2131493590;


        public static final int wifi_security_short_wpa2 = 2131493591;


        public static final int wifi_security_short_wpa_wpa2 = 2131493592;


        public static final int wifi_security_wep = 2131493593;


        public static final int wifi_security_wpa = 2131493594;


        public static final int wifi_security_wpa2 = 2131493595;


        public static final int wifi_security_wpa_wpa2 = 2131493596;
    }

}
