package com.qualara.ac.sdp.output;

import com.qualara.analyticframework.api.parameters.Parameter;

/**
 * Chooses the parameters written to the settings of the SDP output: the analysis settings, not the
 * ones the engine sets for its own jobs or their sizes.
 */
public class SDPParamFilter {

    public boolean accept(Parameter p) {
        String name = p.getName();
        return !(name.equals("mrJobType") || name.equals("mapFieldList") || name.equals("isSupportListField")
                || name.startsWith("numOf") || name.startsWith("dataSum") || name.startsWith("dataDes"));
    }
}
