/*
 * Told the new state of a URI each time an AudioCacheMap setter changes its record.
 */
package com.brilaRia.aghani.hazina.music;

public interface AudioCacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
