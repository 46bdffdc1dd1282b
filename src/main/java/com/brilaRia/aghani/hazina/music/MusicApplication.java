/*
 * Stores itself in a static field during onCreate, so getContext returns null only when it is
 * called before the application object is created.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkState and
 * the audio cache's folder).
 */
public class MusicApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
