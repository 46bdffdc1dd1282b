/*
 * Lists every state a playlist manager can report while it loads, expands or saves a playlist,
 * from the running step to its outcome.
 */
package com.brilaRia.aghani.hazina.music;

/**
 * A PlaylistManager's state, stored by name in its preferences (key STATUS) and sent in
 * com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
