package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tree.chaid.statistics.CatTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A predictor of a node after its categories are merged: the groups of categories that become the
 * child nodes, the statistics of each group, and the test of the grouping. A predictor that cannot
 * split the node has a single group and no test.
 */
public class Predictor implements ACSerializable {

    private static final long serialVersionUID = 1L;

    private Key key = null;
    private int numberOfCategories = 0;
    private List<List<Integer>> groups = new ArrayList<List<Integer>>();
    private SummaryStatistics groupStatistics = null;
    private PValue pValue = null;
    private double adjustedPValue = 1;

    public Predictor() {
    }

    /**
     * @param key the node and the predictor
     * @param numberOfCategories the number of the predictor's categories with cases in the node
     * @param groups the groups of categories
     * @param groupStatistics the statistics with a row for each group
     */
    public Predictor(Key key, int numberOfCategories, List<List<Integer>> groups, SummaryStatistics groupStatistics) {
        this.key = key;
        this.numberOfCategories = numberOfCategories;
        this.groups = groups;
        this.groupStatistics = groupStatistics;
    }

    public Key getKey() {
        return key;
    }

    public int getNumberOfCategories() {
        return numberOfCategories;
    }

    public List<List<Integer>> getGroups() {
        return groups;
    }

    public SummaryStatistics getGroupStatistics() {
        return groupStatistics;
    }

    public PValue getPValue() {
        return pValue;
    }

    public double getAdjustedPValue() {
        return adjustedPValue;
    }

    public void setPValue(PValue pValue, double adjustedPValue) {
        this.pValue = pValue;
        this.adjustedPValue = adjustedPValue;
    }

    /**
     * @return whether the predictor splits the node into two or more groups
     */
    public boolean canSplit() {
        return pValue != null && groups.size() > 1;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        key.writeObject(dataOutput);
        dataOutput.writeInt(numberOfCategories);
        dataOutput.writeInt(groups.size());
        for (List<Integer> group : groups) {
            ACSerializationUtils.writeIntList(group, dataOutput);
        }
        dataOutput.writeBoolean(groupStatistics instanceof CatTargetSummaryStatistics);
        groupStatistics.writeObject(dataOutput);
        ACSerializationUtils.writeObject(PValue.class, pValue, dataOutput);
        dataOutput.writeDouble(adjustedPValue);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        key = new Key();
        key.readObject(dataInput);
        numberOfCategories = dataInput.readInt();
        int n = dataInput.readInt();
        groups = new ArrayList<List<Integer>>();
        for (int g = 0; g < n; g++) {
            groups.add(ACSerializationUtils.readIntArrayList(dataInput));
        }
        groupStatistics = dataInput.readBoolean() ? new CatTargetSummaryStatistics() : new SummaryStatistics();
        groupStatistics.readObject(dataInput);
        pValue = ACSerializationUtils.readObject(PValue.class, dataInput);
        adjustedPValue = dataInput.readDouble();
        return this;
    }
}
