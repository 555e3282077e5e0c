package com.qualara.ac.binning.assignment;

import com.qualara.ac.binning.BinDefinitions;

/**
 * How one output field of a binned record is produced: copied from the input record, or binned
 * from an input field with the given bin definitions.
 */
class FieldPlan {

    private String outFieldName;
    private boolean requiresBinning;
    private BinDefinitions binDefinition;
    private int inFieldIndex;

    FieldPlan(String outFieldName, boolean requiresBinning, BinDefinitions binDefinition, int inFieldIndex) {
        this.outFieldName = outFieldName;
        this.requiresBinning = requiresBinning;
        this.binDefinition = binDefinition;
        this.inFieldIndex = inFieldIndex;
    }

    boolean isRequiresBinning() {
        return requiresBinning;
    }

    BinDefinitions getBinDefinition() {
        return binDefinition;
    }

    /** @return the position of the input field whose value is copied or binned */
    int getInFieldIndex() {
        return inFieldIndex;
    }
}
