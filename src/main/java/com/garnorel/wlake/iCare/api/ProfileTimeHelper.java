/*
 * Formats a time of day for display by parsing "hours:minutes" and writing it in 12-hour form,
 * returning null when parsing fails.
 */
package com.garnorel.wlake.iCare.api;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProfileTimeHelper {
    public static String toTimeString(int hours, int minutes) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        String s = null;
        try {
            // For example, (14, 5) becomes "14:05" and is written as "2:05 PM".
            Date dt = sdf.parse(String.format("%d:%02d", hours, minutes));

            SimpleDateFormat outSdf = new SimpleDateFormat("h:mm a");
            s = outSdf.format(dt);
        } catch (Exception ex) {
            // leave the result as null when the time can't be parsed
        }

        return s;
    }
}
