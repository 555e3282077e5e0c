package com.qualara.ac.tree.chaid.statistics;

import java.util.Arrays;
import java.util.Map;

/**
 * The crosstab of one node and one predictor for a categorical target: a row for each predictor
 * category, holding the frequency count of each target category and then their weighted counts.
 */
public class CatTargetSummaryStatistics extends SummaryStatistics {

    private static final long serialVersionUID = 1L;

    public CatTargetSummaryStatistics() {
    }

    /**
     * @param targetNumberOfCategories the number of target categories the rows hold at least
     */
    public CatTargetSummaryStatistics(int targetNumberOfCategories) {
        this.minTargetCategories = targetNumberOfCategories;
    }

    /**
     * Adds a case of the given predictor category and target category.
     */
    @Override
    public void add(int category, double target, double frequency, double weight) {
        int j = (int) target;
        if (j >= getTargetNumberOfCategories()) {
            widen(j + 1);
        }
        double[] row = row(category, 2 * getTargetNumberOfCategories());
        int k = row.length / 2;
        row[j] += frequency;
        row[k + j] += frequency * weight;
    }

    /**
     * Gives every row room for k target categories, keeping their counts.
     */
    private void widen(int k) {
        for (Map.Entry<Integer, double[]> e : rows.entrySet()) {
            double[] old = e.getValue();
            int oldK = old.length / 2;
            double[] row = new double[2 * k];
            System.arraycopy(old, 0, row, 0, oldK);
            System.arraycopy(old, oldK, row, k, oldK);
            e.setValue(row);
        }
        if (rows.isEmpty()) {
            minTargetCategories = k;
        }
    }

    private int minTargetCategories = 0;

    @Override
    public void merge(SummaryStatistics other) {
        int k = ((CatTargetSummaryStatistics) other).getTargetNumberOfCategories();
        if (k > getTargetNumberOfCategories()) {
            widen(k);
        } else {
            ((CatTargetSummaryStatistics) other).widen(getTargetNumberOfCategories());
        }
        super.merge(other);
    }

    /**
     * @return the number of target categories of the crosstab
     */
    public int getTargetNumberOfCategories() {
        return rows.isEmpty() ? minTargetCategories : rows.firstEntry().getValue().length / 2;
    }

    @Override
    public double getFrequency(int category) {
        double[] row = rows.get(category);
        double total = 0;
        for (int j = 0; row != null && j < row.length / 2; j++) {
            total += row[j];
        }
        return total;
    }

    /**
     * @return the frequency count of predictor category x and target category y
     */
    public double getCellFrequency(int x, int y) {
        double[] row = rows.get(x);
        return row == null || y >= row.length / 2 ? 0 : row[y];
    }

    /**
     * @return the weighted count of predictor category x and target category y
     */
    public double getCellWeightedFrequency(int x, int y) {
        double[] row = rows.get(x);
        return row == null || y >= row.length / 2 ? 0 : row[row.length / 2 + y];
    }

    @Override
    protected SummaryStatistics newInstance() {
        return new CatTargetSummaryStatistics();
    }

    @Override
    public NodeStatistics getNodeStatistics(int category) {
        int k = getTargetNumberOfCategories();
        double[] row = rows.get(category);
        if (row == null) {
            row = new double[2 * k];
        }
        return new NodeStatisticsCatTarget(Arrays.copyOfRange(row, 0, k), Arrays.copyOfRange(row, k, 2 * k));
    }
}
