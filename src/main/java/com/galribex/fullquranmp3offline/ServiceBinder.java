/*
 * Lets a client in the same process reach the service object directly: it casts the IBinder it
 * receives to ServiceBinder and calls getService.
 */
package com.galribex.fullquranmp3offline;

import android.os.Binder;

/**
 * The binder a service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
