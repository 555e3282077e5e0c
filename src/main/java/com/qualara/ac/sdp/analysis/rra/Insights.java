package com.qualara.ac.sdp.analysis.rra;

import java.util.ArrayList;
import java.util.List;

/**
 * The relevance and redundancy analysis of one target.
 */
public class Insights {

    private final String targetName;
    /** inputs so strongly related to the target that they are redundant with it */
    private final List<String> redundantFields = new ArrayList<String>();
    /** other targets so strongly related to the target that they are redundant with it */
    private final List<String> redundantTargets = new ArrayList<String>();
    /** the relevant fields, most relevant first */
    private final List<String> relRank = new ArrayList<String>();
    /** the relevant fields not redundant with a more relevant one, most relevant first */
    private final List<String> modelingFields = new ArrayList<String>();
    /** the relevant fields that are not modeling fields */
    private final List<String> diffRank = new ArrayList<String>();
    private final List<RedundantInsights> redundantInsights = new ArrayList<RedundantInsights>();

    public Insights(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public List<String> getRedundantFields() {
        return redundantFields;
    }

    public List<String> getRedundantTargets() {
        return redundantTargets;
    }

    public List<String> getRelRank() {
        return relRank;
    }

    public List<String> getModelingFields() {
        return modelingFields;
    }

    public List<String> getDiffRank() {
        return diffRank;
    }

    public List<RedundantInsights> getRedundantInsights() {
        return redundantInsights;
    }
}
