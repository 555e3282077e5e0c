/*
 * Static metadata that identifies the hex-binning component to the framework. The module id and
 * component id share one value, and the supported parameters are taken from HexBinConfig's
 * expected parameter structure.
 */
package com.qualara.ac.hexbinning;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class HexBinComponentDescriptor implements ComponentDescriptor {

    public static final String MODULE_ID = "hexBinFields";

    public static final String COMPONENT_ID = "hexBinFields";

    @Override
    public String getVendor() {
        return "ExampleVendor";
    }

    @Override
    public String getCopyright() {
        return "Copyright ExampleVendor 2012";
    }

    @Override
    public String getVersion() {
        return "0.0.0.0";
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getDescription() {
        return "Computes and assigns hex bins based upon results of the Descriptives Engine and parameters, and returns " +
        		"the collection of bin requests as an output container.";
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    public Parameters getSupportedParameters() {
        // A new Parameters object is built on each call. It wraps the hexBinConfig struct with
        // binConfigX and binConfigY entries, each described by HexBinSpec, and has no bins entry.
        return new Parameters(HexBinConfig.createExpectParam());
    }

}
