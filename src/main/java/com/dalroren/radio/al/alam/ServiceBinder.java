/*
 * A client gets the service back by calling get() on serviceReference. That returns null once the
 * service has been collected, so every caller must check for null.
 */
package com.dalroren.radio.al.alam;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients. It holds the service only weakly, so a client that
 * keeps the binder does not keep the service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
