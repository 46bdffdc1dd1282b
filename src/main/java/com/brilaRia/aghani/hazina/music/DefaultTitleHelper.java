/*
 * Looks up the app's label: getDefaultTitleId returns its string resource id, and getTitle turns
 * any such id into text.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.Context;

/**
 * The title shared when nothing is playing: the app's name.
 */
public class DefaultTitleHelper {
    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
