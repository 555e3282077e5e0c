/*
 * Holds the two result parts of an SDP analysis, the relevance and redundancy results. Each is set
 * and read on its own and is null until it is set.
 */
package com.qualara.ac.sdp.output;

import com.qualara.ac.sdp.analysis.ra.RAResults;
import com.qualara.ac.sdp.analysis.rra.RRAResults;

/**
 * The results of an SDP analysis; either part may be absent.
 */
public class SDPResults {

    private RAResults raResults;
    private RRAResults rraResults;

    public RAResults getRaResults() {
        return raResults;
    }

    public void setRaResults(RAResults raResults) {
        this.raResults = raResults;
    }

    public RRAResults getRraResults() {
        return rraResults;
    }

    public void setRraResults(RRAResults rraResults) {
        this.rraResults = rraResults;
    }
}
