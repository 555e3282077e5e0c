package com.qualara.ac.tree.chaid.statistics;

import java.util.List;

/**
 * The target statistics of a node for a categorical target: the frequency and the weighted count
 * of each target category. The node is assigned the category of least expected cost (with equal
 * costs, the largest weighted count), and its risk is the expected cost per weighted case.
 */
public class NodeStatisticsCatTarget extends NodeStatistics {

    private final double[] cellFrequency;
    private final double[] cellWeightedFrequency;

    public NodeStatisticsCatTarget(double[] cellFrequency, double[] cellWeightedFrequency) {
        this.cellFrequency = cellFrequency;
        this.cellWeightedFrequency = cellWeightedFrequency;
        for (int j = 0; j < cellFrequency.length; j++) {
            nF += cellFrequency[j];
            w += cellWeightedFrequency[j];
        }
        computeRiskEstimation(null);
    }

    /**
     * @param costs the costs of predicting category j for observed category i at i * k + j, or null
     */
    @Override
    public void computeRiskEstimation(List<Double> costs) {
        int k = cellWeightedFrequency.length;
        double best = Double.POSITIVE_INFINITY;
        for (int j = 0; j < k; j++) {
            double cost = 0;
            for (int i = 0; i < k; i++) {
                double c = costs == null ? (i == j ? 0 : 1) : costs.get(i * k + j);
                cost += c * cellWeightedFrequency[i];
            }
            if (cost < best) {
                best = cost;
                assignment = j;
            }
        }
        riskEstimation = w > 0 && k > 0 ? best / w : 0;
    }

    /**
     * @return the frequency count of each target category
     */
    public double[] getCellFrequency() {
        return cellFrequency;
    }

    /**
     * @return the weighted count of each target category
     */
    public double[] getCellWeightedFrequency() {
        return cellWeightedFrequency;
    }
}
