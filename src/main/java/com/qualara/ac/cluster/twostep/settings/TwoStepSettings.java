package com.qualara.ac.cluster.twostep.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of TwoStep: the input fields that the clustering uses (as indexes into the variable
 * list), the number of clusters (0 to choose it by BIC, up to maxNumClusters), the number of
 * sub-clusters that each task keeps, and whether fields are filtered by a StatXML and selected by
 * their statistics before the clustering.
 */
public class TwoStepSettings {

    private List<Integer> inputIndexes = new ArrayList<Integer>();
    private int numClusters = 0;
    private int maxNumClusters = 15;
    private int maxSubClusters = 100;
    private boolean featureFiltering = false;
    private boolean adaptiveFeatureSelection = true;
    private int parameterNum = 0;

    public List<Integer> getInputIndexes() {
        return inputIndexes;
    }

    public void setInputIndexes(List<Integer> inputIndexes) {
        this.inputIndexes = inputIndexes;
    }

    /** @return the number of clusters asked for, 0 when it is chosen automatically */
    public int getNumClusters() {
        return numClusters;
    }

    public void setNumClusters(int numClusters) {
        this.numClusters = numClusters;
    }

    public int getMaxNumClusters() {
        return maxNumClusters;
    }

    public void setMaxNumClusters(int maxNumClusters) {
        this.maxNumClusters = maxNumClusters;
    }

    public int getMaxSubClusters() {
        return maxSubClusters;
    }

    public void setMaxSubClusters(int maxSubClusters) {
        this.maxSubClusters = maxSubClusters;
    }

    public boolean isFeatureFiltering() {
        return featureFiltering;
    }

    public void setFeatureFiltering(boolean featureFiltering) {
        this.featureFiltering = featureFiltering;
    }

    public boolean isAdaptiveFeatureSelection() {
        return adaptiveFeatureSelection;
    }

    public void setAdaptiveFeatureSelection(boolean adaptiveFeatureSelection) {
        this.adaptiveFeatureSelection = adaptiveFeatureSelection;
    }

    /** @return the number of parameters of the largest model: per cluster a mean and a variance a
     * continuous field and one less than its categories a categorical field */
    public int getParameterNum() {
        return parameterNum;
    }

    public void setParameterNum(int parameterNum) {
        this.parameterNum = parameterNum;
    }

    /**
     * @return the number of reducers of the distribution clustering: one, since all sub-clusters
     *         come together under one key to be merged
     */
    public int numOfReducers(int totalBlocks) {
        return 1;
    }
}
