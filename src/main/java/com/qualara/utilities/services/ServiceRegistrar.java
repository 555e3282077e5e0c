package com.qualara.utilities.services;

/**
 * Registry of services, one instance per service class.
 */
public abstract class ServiceRegistrar {

	/**
	 * Unregisters every service registered through this registrar.
	 */
	public abstract void removeAllServices();
}
