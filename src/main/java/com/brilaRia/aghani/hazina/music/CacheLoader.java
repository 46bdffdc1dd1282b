package com.brilaRia.aghani.hazina.music;

/**
 * Marks the audio cache service; the screens hold a field of this type.
 */
public interface CacheLoader {
}
