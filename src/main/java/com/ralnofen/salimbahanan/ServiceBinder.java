/*
 * Binder that gives bound clients a weak reference to the service it was built with.
 */
package com.ralnofen.salimbahanan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service, held weakly so the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected, so clients must check it.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
