/*
 * Derives the ordered, duplicate-free list of variable indexes covered by the data summary from
 * the already parsed target and input lists of an SDPSettings.
 */
package com.qualara.ac.sdp.settings;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields the data summary and the pair statistics cover: the targets, then the inputs.
 */
public class DataSummarySettings {

    private final SDPSettings sdpSettings;
    private List<Integer> fieldIndexList = new ArrayList<Integer>();

    public DataSummarySettings(SDPSettings sdpSettings) {
        this.sdpSettings = sdpSettings;
    }

    public void parseParameters(Parameters params, VarList varList) {
        // Targets come first, then each input not already present; for example, targets [3] and
        // inputs [0, 3, 5] give [3, 0, 5]. This reads sdpSettings, so its parseAndValidateParams
        // must run first.
        fieldIndexList = new ArrayList<Integer>(sdpSettings.getTargetIndexList());
        for (Integer index : sdpSettings.getInputIndexList()) {
            if (!fieldIndexList.contains(index)) {
                fieldIndexList.add(index);
            }
        }
    }

    public List<Integer> getFieldIndexList() {
        return fieldIndexList;
    }
}
