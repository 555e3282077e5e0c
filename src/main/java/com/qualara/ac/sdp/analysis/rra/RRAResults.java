package com.qualara.ac.sdp.analysis.rra;

import com.qualara.ac.acbase.tuple.Tuple2;

import java.util.ArrayList;
import java.util.List;

/**
 * The relevance and redundancy analysis of all targets: the insights of each target, the
 * exploration fields of all targets and the field pairs: each target with its relevant fields
 * (selected), each modeling field with the fields redundant with it (redundant) and with those
 * only related to it (regular).
 */
public class RRAResults {

    private final List<Insights> insightsForEachTarget = new ArrayList<Insights>();
    private final List<String> totalExpFields = new ArrayList<String>();
    private final List<Tuple2<String, String>> selectedPairs = new ArrayList<Tuple2<String, String>>();
    private final List<Tuple2<String, String>> redundantPairs = new ArrayList<Tuple2<String, String>>();
    private final List<Tuple2<String, String>> regularPairs = new ArrayList<Tuple2<String, String>>();

    public List<Insights> getInsightsForEachTarget() {
        return insightsForEachTarget;
    }

    public List<String> getTotalExpFields() {
        return totalExpFields;
    }

    public List<Tuple2<String, String>> getSelectedPairs() {
        return selectedPairs;
    }

    public List<Tuple2<String, String>> getRedundantPairs() {
        return redundantPairs;
    }

    public List<Tuple2<String, String>> getRegularPairs() {
        return regularPairs;
    }
}
