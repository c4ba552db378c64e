package com.mivorio.dev842139.app1070169;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients. It holds the service only weakly, so
 * service.get() can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
