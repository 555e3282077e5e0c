/*
 * Describes the filter-fields component to the framework with fixed id, module, description and
 * version strings. It declares a single expected parameter, "fieldList", a list of string values
 * that FilterFieldsComponent.init reads item by item.
 */
package com.qualara.ac.filterFields;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

public class FilterFieldsDescriptor implements ComponentDescriptor {

	@Override
	public String getComponentId() {
		return "filterFields";
	}

	@Override
	public String getModuleId() {
		return "filterFields";
	}

	@Override
	public String getDescription() {
		return "Filter fields";
	}

	@Override
	public String getVendor() {
		return "IBM";
	}

	@Override
	public String getCopyright() {
		return "Copyright IBM Corp. 2012";
	}

	@Override
	public Parameters getSupportedParameters() {
	    return new Parameters( 
	    	new ExpectParam() {
	    		{
	    			name = "fieldList";
	    			// The single StringParamValue in the array sets the item kind for the list,
	    			// which pairs with the StringParamValue cast in init.
	    			value = new ExpectListParam(new ParamValue[]{new StringParamValue(null)});
	    		}
	    	}
	    );
	}

	@Override
	public String getVersion() {
		return "0.0.1";
	}

}
