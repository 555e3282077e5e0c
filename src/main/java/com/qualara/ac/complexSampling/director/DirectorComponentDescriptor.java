/*
 * Identifies the complexSampling director to the framework. It supplies the fixed director id
 * "director", a description, vendor and version strings, and the module id. The supported
 * parameters come from ComplexSamplingSettings, the same set the mapper descriptor reports.
 */
package com.qualara.ac.complexSampling.director;

import com.qualara.ac.complexSampling.common.ComplexSamplingDescriptor;
import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

public class DirectorComponentDescriptor extends ComplexSamplingDescriptor
		implements DirectorDescriptor {

	/**
	 * Identifies the director within the module; the plan's stream components use other ids,
	 * "mapper" and "reducer".
	 */
	public final static String DIRECTOR_ID = "director";
	public final static String DIRECTOR_DESCRIPTION = "Complex Sampling Director Component";

	@Override
	public String getCopyright() {
		return "(c) Copyright IBM Corp. 2013"; //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return DIRECTOR_DESCRIPTION;
	}

	@Override
	public Parameters getSupportedParameters() {
		return ComplexSamplingSettings.getSupportedParameters();
	}

	@Override
	public String getVendor() {
		return "IBM"; //$NON-NLS-1$
	}

	@Override
	public String getVersion() {
		return "1.0.0.0"; //$NON-NLS-1$
	}

	@Override
	public String getDirectorId() {
		return DIRECTOR_ID;
	}

	@Override
	public String getModuleId() {
		// Same module id as the moduleId set on the stream components in ComplexSamplingPlan.
		return "complexSampling";
	}

}
