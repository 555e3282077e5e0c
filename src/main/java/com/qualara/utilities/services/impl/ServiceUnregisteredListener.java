package com.qualara.utilities.services.impl;

/**
 * Called when a service is being unregistered.
 */
public interface ServiceUnregisteredListener {

	/**
	 * Details of the unregistration.
	 */
	class EventArgs {
	}

	void unavailable(EventArgs args);
}
