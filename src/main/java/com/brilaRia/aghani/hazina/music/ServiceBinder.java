/*
 * Lets a bound client reach its service without the binder keeping that service alive.
 */
package com.brilaRia.aghani.hazina.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client a weak reference to its service. */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients check it before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
