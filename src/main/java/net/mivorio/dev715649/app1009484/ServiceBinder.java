package net.mivorio.dev715649.app1009484;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service: reference yields the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
