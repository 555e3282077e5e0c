package com.qualara.ac.pmmlmerger;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class PMMLMergerComponentDescriptor implements
		ComponentDescriptor {

	public PMMLMergerComponentDescriptor() {
	}

	@Override
	public String getComponentId() {
		return "pmmlmerger";
	}

	@Override
	public String getModuleId() {
		return "pmmlmerger";
	}

	@Override
	public String getDescription() {
		return "pmmlmerger engine";
	}

	@Override
	public String getVendor() {
		return "Examplesoft";
	}

	@Override
	public String getCopyright() {
		return "(c) Copyright Examplesoft 2013";
	}

	@Override
	public String getVersion() {
		return "9.0.0.0";
	}

	/**
	 * Returns null rather than an empty Parameters; PMMLMergerComponent.init does not read its
	 * parameters.
	 */
	@Override
	public Parameters getSupportedParameters() {
		return null;
	}

}
