/*
 * Describes the smart reports component to the framework with fixed identity strings, and takes
 * its supported parameters from the settings class so they are defined in one place.
 */
package com.qualara.ac.smartreports;

import com.qualara.ac.smartreports.settings.SRSupportedparameters;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * SR component descriptor
 *
 */
public class SRComponentDescriptor implements ComponentDescriptor {

    /**
     * The component id equals the module id below, both "smartreports".
     */
    @Override
    public String getComponentId() {
        return "smartreports";
    }

    @Override
    public String getModuleId() {
        return "smartreports";
    }

    @Override
    public String getDescription() {
        return "smart reports engine";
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

    /**
     * Delegates on each call, so accepted parameters change only in SRSupportedparameters.
     */
    @Override
    public Parameters getSupportedParameters() {
        return SRSupportedparameters.getSupportedParameters();
    }

}
