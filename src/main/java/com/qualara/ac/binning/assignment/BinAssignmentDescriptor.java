/*
 * Describes the binning component to the framework with the id "binAssignment" and a description,
 * and reports null for its supported parameters.
 */
package com.qualara.ac.binning.assignment;

import com.qualara.ac.binning.AbstractBinComponentDescriptor;
import com.qualara.analyticframework.api.parameters.Parameters;

public class BinAssignmentDescriptor extends AbstractBinComponentDescriptor {

    public static final String COMPONENT_ID = "binAssignment";

    @Override
    public String getDescription() {
        return "Bin input fields based upon bin definitions provided.";
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    public Parameters getSupportedParameters() {
        // Null here, matching init, which ignores its parameters.
        return null;
    }
    
}
