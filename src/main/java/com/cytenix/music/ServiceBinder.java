/*
 * Returned from a service's onBind so that a same-process client can call the service object
 * directly through getService().
 */
package com.cytenix.music;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; both run in the app's process.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	private final T service;

	ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
