package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Describes an execution director: its ids, the parameters it accepts and its origin.
 */
public interface DirectorDescriptor {

	String getModuleId();

	String getDirectorId();

	String getDescription();

	Parameters getSupportedParameters();

	String getVersion();

	String getVendor();

	String getCopyright();
}
