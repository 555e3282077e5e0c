package com.qualara.analyticframework.api.container;

/**
 * A container that lives at a location, such as a file path.
 */
public interface ContainerLocality {

	String getLocation();
}
