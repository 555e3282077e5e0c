package com.qualara.ac.binning;

import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * Implement ComponentDescriptor abstract class.
 */
public abstract class AbstractBinComponentDescriptor implements
		ComponentDescriptor {
	/**
	 * Returned as the module id by every subclass.
	 */
	public static final String MODULE_ID = "binFields";

	@Override
	public String getVendor() {
		return "IBM";
	}

	@Override
	public String getCopyright() {
		return  "Copyright IBM Corp. 2012";
	}

	@Override
	public String getVersion() {
		return "0.0.0.0";
	}

	@Override
	public String getModuleId() {
		return MODULE_ID;
	}
}
