package com.qualara.ac.sdp.base;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * A changeable copy of the parameters of an SDP run.
 */
public class MutableParameters extends com.qualara.ac.acbase.parameter.MutableParameters {

    public MutableParameters(Parameters params) {
        super(params);
    }
}
