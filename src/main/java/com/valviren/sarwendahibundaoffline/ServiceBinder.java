/*
 * Carries one service object so that a client binding in the same process can call it directly.
 */
package com.valviren.sarwendahibundaoffline;

import android.os.Binder;

/**
 * Hands a bound client, in this process, the service itself.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(final S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
