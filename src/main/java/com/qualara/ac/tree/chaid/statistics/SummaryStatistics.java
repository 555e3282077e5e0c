package com.qualara.ac.tree.chaid.statistics;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The statistics of one node and one predictor: a row for each predictor category (-1 for a
 * missing value). This class holds a continuous target: per row the frequency count, the weighted
 * count and the weighted sums of the target and of its square. The mappers' parts are added up
 * with {@link #merge(SummaryStatistics)}.
 */
public class SummaryStatistics implements ACSerializable {

    private static final long serialVersionUID = 1L;

    /** the predictor category of a missing value */
    public static final int MISSING = -1;

    protected TreeMap<Integer, double[]> rows = new TreeMap<Integer, double[]>();

    /** the fewest cases a child node of this node needs */
    private double minChildCases = 0;

    public double getMinChildCases() {
        return minChildCases;
    }

    public void setMinChildCases(double minChildCases) {
        this.minChildCases = minChildCases;
    }

    /**
     * Adds a case of the given predictor category.
     *
     * @param target the target value, or the index of the target category
     * @param frequency the frequency weight of the case
     * @param weight the case weight
     */
    public void add(int category, double target, double frequency, double weight) {
        double[] row = row(category, 4);
        double fw = frequency * weight;
        row[0] += frequency;
        row[1] += fw;
        row[2] += fw * target;
        row[3] += fw * target * target;
    }

    protected double[] row(int category, int width) {
        double[] row = rows.get(category);
        if (row == null) {
            rows.put(category, row = new double[width]);
        }
        return row;
    }

    /**
     * Adds the rows of another part of the same node and predictor.
     */
    public void merge(SummaryStatistics other) {
        for (Map.Entry<Integer, double[]> e : other.rows.entrySet()) {
            double[] row = row(e.getKey(), e.getValue().length);
            for (int i = 0; i < row.length; i++) {
                row[i] += e.getValue()[i];
            }
        }
        minChildCases = Math.max(minChildCases, other.minChildCases);
    }

    /**
     * @return the predictor categories with cases, in order, a missing value first
     */
    public List<Integer> getCategories() {
        List<Integer> result = new ArrayList<Integer>();
        for (Map.Entry<Integer, double[]> e : rows.entrySet()) {
            if (getFrequency(e.getKey()) > 0) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /**
     * @return the frequency count of a predictor category
     */
    public double getFrequency(int category) {
        double[] row = rows.get(category);
        return row == null ? 0 : row[0];
    }

    /**
     * @return the frequency count, weighted count, weighted sum and weighted sum of squares of a
     *         predictor category
     */
    public double[] getRow(int category) {
        double[] row = rows.get(category);
        return row == null ? new double[4] : row;
    }

    protected SummaryStatistics newInstance() {
        return new SummaryStatistics();
    }

    /**
     * @return the statistics with one row for each group of categories, row g for groups.get(g)
     */
    public SummaryStatistics group(List<List<Integer>> groups) {
        SummaryStatistics result = newInstance();
        result.minChildCases = minChildCases;
        for (int g = 0; g < groups.size(); g++) {
            for (int category : groups.get(g)) {
                double[] row = rows.get(category);
                if (row != null) {
                    double[] to = result.row(g, row.length);
                    for (int i = 0; i < row.length; i++) {
                        to[i] += row[i];
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the node statistics of the cases of a predictor category
     */
    public NodeStatistics getNodeStatistics(int category) {
        double[] r = getRow(category);
        return new NodeStatistics(r[0], r[1], r[2], r[3]);
    }

    /**
     * @return the node statistics of all the cases
     */
    public NodeStatistics getTotalStatistics() {
        List<List<Integer>> all = new ArrayList<List<Integer>>();
        all.add(new ArrayList<Integer>(rows.keySet()));
        return group(all).getNodeStatistics(0);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(minChildCases);
        dataOutput.writeInt(rows.size());
        for (Map.Entry<Integer, double[]> e : rows.entrySet()) {
            dataOutput.writeInt(e.getKey());
            dataOutput.writeInt(e.getValue().length);
            for (double d : e.getValue()) {
                dataOutput.writeDouble(d);
            }
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        minChildCases = dataInput.readDouble();
        rows = new TreeMap<Integer, double[]>();
        int n = dataInput.readInt();
        for (int r = 0; r < n; r++) {
            int category = dataInput.readInt();
            double[] row = new double[dataInput.readInt()];
            for (int i = 0; i < row.length; i++) {
                row[i] = dataInput.readDouble();
            }
            rows.put(category, row);
        }
        return this;
    }
}
