package com.talveno.fntmace;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It only carries a weak reference to its service,
 * so a client that keeps the binder does not keep a destroyed service alive; serviceRef.get()
 * returns null once the service is gone.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
