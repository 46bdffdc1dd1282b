/*
 * Gives each screen its player setting; any context gets the stream player.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.Context;

/** Player settings the screens read in onStart. */
public class PodcastPreferences {

    /** The only player there is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
