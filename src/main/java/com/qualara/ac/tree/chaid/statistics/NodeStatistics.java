package com.qualara.ac.tree.chaid.statistics;

import java.util.List;

/**
 * The target statistics of a node for a continuous target: the frequency count, the weighted
 * count, and the weighted sums of the target and of its square. The node predicts the weighted
 * mean, and its risk is the weighted variance around it.
 */
public class NodeStatistics {

    protected double nF = 0;
    protected double w = 0;
    private double sum = 0;
    private double sumSq = 0;

    protected double assignment = 0;
    protected double riskEstimation = 0;

    protected NodeStatistics() {
    }

    public NodeStatistics(double nF, double w, double sum, double sumSq) {
        this.nF = nF;
        this.w = w;
        this.sum = sum;
        this.sumSq = sumSq;
        computeRiskEstimation(null);
    }

    /**
     * Computes the assignment and the risk of the node.
     *
     * @param costs misclassification costs of a categorical target, unused here
     */
    public void computeRiskEstimation(List<Double> costs) {
        assignment = w > 0 ? sum / w : 0;
        riskEstimation = w > 0 ? Math.max(0, sumSq / w - assignment * assignment) : 0;
    }

    /**
     * @return the frequency count of the node
     */
    public double getNF() {
        return nF;
    }

    /**
     * @return the weighted count of the node
     */
    public double getWeightedCount() {
        return w;
    }

    /**
     * @return the predicted value: the mean, or the index of the assigned target category
     */
    public double getAssignment() {
        return assignment;
    }

    public double getRiskEstimation() {
        return riskEstimation;
    }
}
