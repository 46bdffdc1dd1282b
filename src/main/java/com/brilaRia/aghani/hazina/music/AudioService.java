package com.brilaRia.aghani.hazina.music;

/**
 * The player service. So far only the playback states a Playlist records; the service itself
 * comes with issue 4.
 */
public class AudioService {

    /** Mixed case: screens call valueOf on the STATE extra and on the saved "playerState". */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
