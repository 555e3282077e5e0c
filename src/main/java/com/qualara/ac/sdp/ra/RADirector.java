package com.qualara.ac.sdp.ra;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.sdp.SDPDirector;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

/**
 * Director of the relevance analysis of the SDP engine: the pair statistics through the ra
 * reducer, the relevant fields of each target written to RAOutput.json, then the records with the
 * targets and their relevant fields.
 */
public class RADirector extends SDPDirector {

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("sdp", "ra", "director component of ra component of SDP engine",
                SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    protected SDPJobType getStatisticsJobType() {
        return SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION;
    }

    @Override
    protected String getOutputName() {
        return "RAOutput.json";
    }

    @Override
    protected void runAnalysis() {
        analysis.runRA();
    }
}
