package com.qualara.ac.sdp.datadescriptive;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.FDistribution;

/**
 * The statistics of every pair of the analysed fields, over the records where both are valid: for
 * two scale fields the counts, sums, sums of squares and cross products; for a categorical and a
 * scale field the count, sum and sum of squares of the scale field in each category; for two
 * categorical fields their table of counts. Partial results of several record sets merge by
 * adding.
 */
public class DataDescriptiveRedResult implements ACSerializable {

    protected DataSummaryResult summary = new DataSummaryResult();
    /** number of categories of each analysed field, 0 for a scale field */
    protected int[] numOfCats = new int[0];
    /** the statistics of the pair (i, j), i < j, at i * m + j */
    protected double[][] pairStats = new double[0][];

    public DataDescriptiveRedResult() {
    }

    public DataDescriptiveRedResult(DataSummaryResult summary) {
        this.summary = summary;
        List<Integer> fields = summary.getFieldIndexList();
        int m = fields.size();
        numOfCats = new int[m];
        for (int i = 0; i < m; i++) {
            Variable var = summary.getVarList().getVar(fields.get(i));
            numOfCats[i] = var.isContinuous() ? 0 : var.getEncoder().getNumOfCategories();
        }
        pairStats = new double[m * m][];
        for (int i = 0; i < m; i++) {
            for (int j = i + 1; j < m; j++) {
                int ci = numOfCats[i];
                int cj = numOfCats[j];
                pairStats[i * m + j] = new double[ci == 0 && cj == 0 ? 6
                        : ci == 0 || cj == 0 ? 3 * (ci + cj) : ci * cj];
            }
        }
    }

    public DataSummaryResult getSummary() {
        return summary;
    }

    /**
     * Adds a record: a scale value counts when valid, a categorical one when it is a known
     * category.
     */
    public void add(Record record) {
        List<Integer> fields = summary.getFieldIndexList();
        int m = fields.size();
        double[] values = new double[m];
        for (int i = 0; i < m; i++) {
            Variable var = summary.getVarList().getVar(fields.get(i));
            values[i] = numOfCats[i] == 0 ? ACUtils.doubleValue(record.getField(fields.get(i)))
                    : var.getEncoder().encodeConst(record.getField(fields.get(i)));
        }
        for (int i = 0; i < m; i++) {
            for (int j = i + 1; j < m; j++) {
                if (MissingValue.isMissing(values[i]) || MissingValue.isMissing(values[j])) {
                    continue;
                }
                double[] s = pairStats[i * m + j];
                if (numOfCats[i] == 0 && numOfCats[j] == 0) {
                    double x = values[i];
                    double y = values[j];
                    s[0]++;
                    s[1] += x;
                    s[2] += y;
                    s[3] += x * x;
                    s[4] += y * y;
                    s[5] += x * y;
                } else if (numOfCats[i] == 0 || numOfCats[j] == 0) {
                    int c = (int) (numOfCats[i] == 0 ? values[j] : values[i]);
                    double y = numOfCats[i] == 0 ? values[i] : values[j];
                    s[3 * c]++;
                    s[3 * c + 1] += y;
                    s[3 * c + 2] += y * y;
                } else {
                    s[(int) values[i] * numOfCats[j] + (int) values[j]]++;
                }
            }
        }
    }

    public void merge(DataDescriptiveRedResult other) {
        for (int k = 0; k < pairStats.length; k++) {
            if (pairStats[k] != null) {
                for (int l = 0; l < pairStats[k].length; l++) {
                    pairStats[k][l] += other.pairStats[k][l];
                }
            }
        }
    }

    /**
     * The association of two analysed fields (positions in the field list): Pearson's correlation
     * for two scale fields, the one-way analysis of variance for a categorical and a scale field,
     * Pearson's chi-square for two categorical fields.
     *
     * @return the p-value of no association, and its strength from 0 to 1: the absolute
     *         correlation, the correlation ratio eta, or Cramer's V
     */
    public double[] association(int a, int b) {
        int m = numOfCats.length;
        int i = Math.min(a, b);
        int j = Math.max(a, b);
        double[] s = pairStats[i * m + j];
        if (numOfCats[i] == 0 && numOfCats[j] == 0) {
            double n = s[0];
            double sxx = n * s[3] - s[1] * s[1];
            double syy = n * s[4] - s[2] * s[2];
            if (n < 3 || sxx <= 0 || syy <= 0) {
                return new double[] { 1, 0 };
            }
            double r = (n * s[5] - s[1] * s[2]) / Math.sqrt(sxx * syy);
            double r2 = Math.min(r * r, 1);
            double p = r2 >= 1 ? 0 : 1 - new FDistribution(1, n - 2).cumulativeProbability(r2 * (n - 2) / (1 - r2));
            return new double[] { p, Math.abs(r) };
        }
        if (numOfCats[i] == 0 || numOfCats[j] == 0) {
            double n = 0;
            double sum = 0;
            double ss = 0;
            double ssb = 0;
            int k = 0;
            for (int c = 0; c < s.length / 3; c++) {
                if (s[3 * c] > 0) {
                    k++;
                    n += s[3 * c];
                    sum += s[3 * c + 1];
                    ss += s[3 * c + 2];
                    ssb += s[3 * c + 1] * s[3 * c + 1] / s[3 * c];
                }
            }
            double sst = n == 0 ? 0 : ss - sum * sum / n;
            ssb = n == 0 ? 0 : ssb - sum * sum / n;
            if (k < 2 || n <= k || sst <= 0) {
                return new double[] { 1, 0 };
            }
            double ssw = Math.max(sst - ssb, 0);
            double p = ssw == 0 ? 0
                    : 1 - new FDistribution(k - 1, n - k).cumulativeProbability((ssb / (k - 1)) / (ssw / (n - k)));
            return new double[] { p, Math.sqrt(Math.min(ssb / sst, 1)) };
        }
        int rows = numOfCats[i];
        int cols = numOfCats[j];
        double[] rowSum = new double[rows];
        double[] colSum = new double[cols];
        double n = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                rowSum[r] += s[r * cols + c];
                colSum[c] += s[r * cols + c];
                n += s[r * cols + c];
            }
        }
        int usedRows = 0;
        int usedCols = 0;
        for (double v : rowSum) {
            usedRows += v > 0 ? 1 : 0;
        }
        for (double v : colSum) {
            usedCols += v > 0 ? 1 : 0;
        }
        if (usedRows < 2 || usedCols < 2) {
            return new double[] { 1, 0 };
        }
        double chi = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                double e = rowSum[r] * colSum[c] / n;
                if (e > 0) {
                    chi += (s[r * cols + c] - e) * (s[r * cols + c] - e) / e;
                }
            }
        }
        double df = (usedRows - 1) * (usedCols - 1);
        double p = 1 - new ChiSquaredDistribution(df).cumulativeProbability(chi);
        return new double[] { p, Math.sqrt(Math.min(chi / (n * Math.min(usedRows - 1, usedCols - 1)), 1)) };
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        summary.writeObject(dataOutput);
        for (double[] s : pairStats) {
            if (s != null) {
                for (double v : s) {
                    dataOutput.writeDouble(v);
                }
            }
        }
    }

    @Override
    public DataDescriptiveRedResult readObject(DataInput dataInput) throws IOException {
        DataDescriptiveRedResult result = new DataDescriptiveRedResult(new DataSummaryResult().readObject(dataInput));
        for (double[] s : result.pairStats) {
            if (s != null) {
                for (int l = 0; l < s.length; l++) {
                    s[l] = dataInput.readDouble();
                }
            }
        }
        summary = result.summary;
        numOfCats = result.numOfCats;
        pairStats = result.pairStats;
        return this;
    }
}
