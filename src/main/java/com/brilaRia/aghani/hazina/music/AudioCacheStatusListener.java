package com.brilaRia.aghani.hazina.music;

public interface AudioCacheStatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState state);
}
