/*
 * Describes the reducer component to the framework: its component id, module id and description,
 * and the parameters it accepts. The parameter list is taken from ComplexSamplingSettings, so it
 * is the same set that the settings object parses.
 */
package com.qualara.ac.complexSampling.reducer;

import com.qualara.ac.complexSampling.common.ComplexSamplingDescriptor;
import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class ReducerComponentDescriptor extends ComplexSamplingDescriptor implements ComponentDescriptor {

    public static final String REDUCER_ID = "reducer";
    public static final String REDUCER_DESCRIPTION = "Complex Sampling Reducer Component";

    public static final String REDUCER_RECORD_CHANNEL = "ReducerRecordChannel";

    @Override
    public String getCopyright() {
        return "(c) Copyright IBM Corp. 2013";
    }

    @Override
    public String getDescription() {
        return REDUCER_DESCRIPTION;
    }

    @Override
    public Parameters getSupportedParameters() {
        // Delegated so that the accepted parameters cannot drift from what ComplexSamplingSettings
        // reads.
        return ComplexSamplingSettings.getSupportedParameters();
    }

    @Override
    public String getVendor() {
        return "IBM";
    }

    @Override
    public String getVersion() {
        return "1.0.0.0";
    }

    @Override
    public String getComponentId() {
        // Together with the module id below, this id identifies the component.
        return REDUCER_ID;
    }

    @Override
    public String getModuleId() {
        return "complexSampling";
    }
}
