/*
 * Holds, for each target, the ranked names of its relevant fields in two lists that addTarget
 * keeps aligned: entry i of relevanceFields belongs to entry i of targetNameList.
 */
package com.qualara.ac.sdp.analysis.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * The relevance analysis: for each target, its relevant fields, most relevant first.
 */
public class RAResults {

    private final List<String> targetNameList = new ArrayList<String>();
    private final List<List<String>> relevanceFields = new ArrayList<List<String>>();

    /**
     * The given list is stored as is, not copied.
     */
    public void addTarget(String targetName, List<String> fields) {
        targetNameList.add(targetName);
        relevanceFields.add(fields);
    }

    public List<String> getTargetNameList() {
        return targetNameList;
    }

    public List<List<String>> getRelevanceFields() {
        return relevanceFields;
    }
}
