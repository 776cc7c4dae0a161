/*
 * Maps the icon names "1" to "9" onto drawable resources, with icon "1" as the fallback for any
 * other name; the static block fills the map once, when the class loads.
 */
package com.garnorel.wlake.iCare.api;

import com.garnorel.wlake.R;

import java.util.HashMap;

public class ProfileIconManager {
    private static final String[] systemIconNames = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private static final HashMap<String, Integer> systemIconToResource = new HashMap<>();

    static {
        systemIconToResource.put("1", R.drawable.ic_profile_01);
        systemIconToResource.put("2", R.drawable.ic_profile_02);
        systemIconToResource.put("3", R.drawable.ic_profile_03);
        systemIconToResource.put("4", R.drawable.ic_profile_04);
        systemIconToResource.put("5", R.drawable.ic_profile_05);
        systemIconToResource.put("6", R.drawable.ic_profile_06);
        systemIconToResource.put("7", R.drawable.ic_profile_07);
        systemIconToResource.put("8", R.drawable.ic_profile_08);
        systemIconToResource.put("9", R.drawable.ic_profile_09);
    }

    public static int getDefaultSystemIcon() {
        return systemIconToResource.get("1");
    }

    /**
     * An unknown or null name gets the resource of icon "1" instead of an error.
     */
    public static int getSystemIcon(String iconName) {
        if (systemIconToResource.containsKey(iconName)) {
            return systemIconToResource.get(iconName);
        }
        return getDefaultSystemIcon();
    }

    /**
     * Returns the static array itself, not a copy, so a caller that writes into it changes what
     * later callers see.
     */
    public static String[] getAllSystemIcons() {
        return systemIconNames;
    }
}
