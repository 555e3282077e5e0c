package com.qualara.utilities.services.impl;

/**
 * Called once the awaited service is available.
 */
public interface ServiceListener {
	void available();
}
