/*
 * Identifies the mapper component to the framework. It supplies the fixed component id "mapper", a
 * description, vendor and version strings, and the module id. The supported parameters come from
 * ComplexSamplingSettings, the same set the director descriptor reports.
 */
package com.qualara.ac.complexSampling.mapper;

import com.qualara.ac.complexSampling.common.ComplexSamplingDescriptor;
import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class MapperComponentDescriptor extends ComplexSamplingDescriptor
		implements ComponentDescriptor {

	/**
	 * Matches the componentId that ComplexSamplingPlan gives its map stream component.
	 */
	public final static String MAPPER_ID = "mapper";
	public final static String MAPPER_DESCRIPTION = "Complex Sampling Mapper Component";

	@Override
	public String getCopyright() {
		return "(c) Copyright IBM Corp. 2013"; //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return MAPPER_DESCRIPTION;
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
	public String getComponentId() {
		return MAPPER_ID;
	}

	@Override
	public String getModuleId() {
		// Same module id as the moduleId set on the stream components in ComplexSamplingPlan.
		return "complexSampling";
	}

}
