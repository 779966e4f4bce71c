/*
 * Generic, so each service hands its own type to the client without a cast.
 */
package com.tormetro.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. Its client reads the service back through
 * reference, which is weak so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so a client has to check the result.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        this.reference = new WeakReference<>(service);
    }
}
