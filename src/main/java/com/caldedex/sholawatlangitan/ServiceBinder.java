package com.caldedex.sholawatlangitan;

import android.os.Binder;

/** The binder a bound service hands out: it gives the service itself. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
