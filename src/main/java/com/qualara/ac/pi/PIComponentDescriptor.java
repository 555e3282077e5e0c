/*
 * Gives the analytic framework fixed identity strings for the predictor importance component and
 * delegates its parameter set to PISupportedParameters. Parameter definitions live only there.
 */
package com.qualara.ac.pi;

import com.qualara.ac.pi.settings.PISupportedParameters;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * Describes the {@link PIComponent} to the analytic framework
 */

public class PIComponentDescriptor implements ComponentDescriptor {

    @Override
    public String getComponentId() {
        // The same id and module strings also appear in PIComponent.getDescriptor, so a change
        // here needs to be mirrored there.
        return "predictorimportance_";
    }

    @Override
    public String getModuleId() {
        return "predictorimportance";
    }

    @Override
    public String getDescription() {
        return "predictorimportance engine";
    }

    @Override
    public String getVendor() {
        return "ExampleVendor";
    }

    @Override
    public String getCopyright() {
        return "(c) Copyright ExampleVendor 2013";
    }

    @Override
    public String getVersion() {
        return "9.0.0.0";
    }

    @Override
    public Parameters getSupportedParameters() {
        return PISupportedParameters.getSupportedParameters();
    }

 }
