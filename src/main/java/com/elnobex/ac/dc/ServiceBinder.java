/*
 * A Binder that carries a reference to one service, so a client in the same process can get the
 * service object itself.
 */
package com.elnobex.ac.dc;

import android.app.Service;
import android.os.Binder;

/** Binder, который отдаёт клиенту саму службу. */
public class ServiceBinder<S extends Service> extends Binder {

    private final S service;

    public ServiceBinder(S service) { this.service = service; }

    public S getService() { return service; }
}
