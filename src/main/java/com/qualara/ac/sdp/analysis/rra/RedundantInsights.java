package com.qualara.ac.sdp.analysis.rra;

import java.util.ArrayList;
import java.util.List;

/**
 * What a modeling field stands for: the relevant fields left out as redundant with it (high
 * correlation), and those significantly but not redundantly related to it.
 */
public class RedundantInsights {

    private final String modelingField;
    private final List<String> strongRelFields = new ArrayList<String>();
    private final List<String> highCorFields = new ArrayList<String>();

    public RedundantInsights(String modelingField) {
        this.modelingField = modelingField;
    }

    public String getModelingField() {
        return modelingField;
    }

    public List<String> getStrongRelFields() {
        return strongRelFields;
    }

    public List<String> getHighCorFields() {
        return highCorFields;
    }
}
