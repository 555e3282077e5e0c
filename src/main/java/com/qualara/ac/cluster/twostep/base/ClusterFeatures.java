package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cluster features (sub-clusters) of TwoStep over some fields of the records: each holds the
 * weight of its records, the sums and sums of squares of the continuous fields and the counts of
 * the categories of the categorical fields. A record with a missing value in one of the fields is
 * not clustered, only counted. Sub-clusters are merged by the log-likelihood distance.
 */
public class ClusterFeatures implements ACSerializable {

    /** One sub-cluster. */
    public static class Entry {
        public double n;
        public double[] sum;
        public double[] sumSq;
        public List<Map<String, Double>> counts = new ArrayList<Map<String, Double>>();

        Entry(int numFields) {
            sum = new double[numFields];
            sumSq = new double[numFields];
            for (int i = 0; i < numFields; i++) {
                counts.add(new TreeMap<String, Double>());
            }
        }

        /** @return a new entry holding the records of both */
        public Entry merge(Entry other) {
            Entry e = new Entry(sum.length);
            e.n = n + other.n;
            for (int i = 0; i < sum.length; i++) {
                e.sum[i] = sum[i] + other.sum[i];
                e.sumSq[i] = sumSq[i] + other.sumSq[i];
                for (Entry from : new Entry[] { this, other }) {
                    for (Map.Entry<String, Double> c : from.counts.get(i).entrySet()) {
                        Double old = e.counts.get(i).get(c.getKey());
                        e.counts.get(i).put(c.getKey(), old == null ? c.getValue() : old + c.getValue());
                    }
                }
            }
            return e;
        }

        public double mean(int field) {
            return sum[field] / n;
        }

        /** @return the variance of the field, by the weight of the records */
        public double variance(int field) {
            return Math.max(sumSq[field] / n - mean(field) * mean(field), 0);
        }
    }

    private int[] fields = new int[0];
    private boolean[] continuous = new boolean[0];
    private List<Entry> entries = new ArrayList<Entry>();
    private double numMissing = 0;

    public ClusterFeatures() {
    }

    /** @param fields the indexes of the fields in the variable list */
    public ClusterFeatures(List<Integer> fields, VarList varList) {
        this.fields = new int[fields.size()];
        this.continuous = new boolean[fields.size()];
        for (int i = 0; i < this.fields.length; i++) {
            this.fields[i] = fields.get(i);
            this.continuous[i] = varList.getVar(fields.get(i)).isContinuous();
        }
    }

    /** @return a copy of the fields, without sub-clusters */
    public ClusterFeatures emptyCopy() {
        ClusterFeatures cf = new ClusterFeatures();
        cf.fields = fields;
        cf.continuous = continuous;
        return cf;
    }

    /** Adds the record as a sub-cluster of its own, or counts it as missing. */
    public void add(Record record, VarList varList) {
        Entry e = new Entry(fields.length);
        e.n = 1;
        for (int i = 0; i < fields.length; i++) {
            Variable var = varList.getVar(fields[i]);
            DataVal val = record.getField(var.getValueIndex());
            if (val == null || val.isNull() || var.getEncoder().isMissingValue(val)) {
                numMissing++;
                return;
            }
            if (continuous[i]) {
                if (!(val.getUnderlyingValue() instanceof Number)) {
                    numMissing++;
                    return;
                }
                double x = ((Number) val.getUnderlyingValue()).doubleValue();
                e.sum[i] = x;
                e.sumSq[i] = x * x;
            } else {
                e.counts.get(i).put(String.valueOf(val.getUnderlyingValue()), 1.0);
            }
        }
        entries.add(e);
    }

    /** Takes the sub-clusters and missing count of the other. */
    public void addAll(ClusterFeatures other) {
        if (fields.length == 0) {
            fields = other.fields;
            continuous = other.continuous;
        }
        entries.addAll(other.entries);
        numMissing += other.numMissing;
    }

    /** @return one entry holding all records */
    public Entry total() {
        Entry t = new Entry(fields.length);
        for (Entry e : entries) {
            t = t.merge(e);
        }
        return t;
    }

    /**
     * The log-likelihood of a sub-cluster: -n (sum over continuous fields of log(v + v_e) / 2 plus
     * the sum over categorical fields of the entropy of the categories), v being the variance of
     * the field over all records and v_e the one in the sub-cluster.
     */
    public double logLikelihood(Entry e, double[] totalVar) {
        double s = 0;
        for (int i = 0; i < fields.length; i++) {
            if (continuous[i]) {
                // a constant field adds the same to every sub-cluster, nothing to a distance
                s += totalVar[i] > 0 ? 0.5 * Math.log(totalVar[i] + e.variance(i)) : 0;
            } else {
                for (double c : e.counts.get(i).values()) {
                    s -= c > 0 ? c / e.n * Math.log(c / e.n) : 0;
                }
            }
        }
        return -e.n * s;
    }

    /** @return the variance of each field over all records */
    public double[] totalVariance() {
        Entry t = total();
        double[] v = new double[fields.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = t.n > 0 ? t.variance(i) : 0;
        }
        return v;
    }

    /** Merges the closest sub-clusters until there are at most max of them. */
    public void compact(int max) {
        if (entries.size() <= max) {
            return;
        }
        double[] totalVar = totalVariance();
        List<Double> ll = new ArrayList<Double>();
        for (Entry e : entries) {
            ll.add(logLikelihood(e, totalVar));
        }
        while (entries.size() > max) {
            int bi = 0, bj = 1;
            double best = Double.POSITIVE_INFINITY;
            Entry bestMerged = null;
            for (int i = 0; i < entries.size(); i++) {
                for (int j = i + 1; j < entries.size(); j++) {
                    Entry m = entries.get(i).merge(entries.get(j));
                    double d = ll.get(i) + ll.get(j) - logLikelihood(m, totalVar);
                    if (d < best) {
                        best = d;
                        bi = i;
                        bj = j;
                        bestMerged = m;
                    }
                }
            }
            entries.set(bi, bestMerged);
            ll.set(bi, logLikelihood(bestMerged, totalVar));
            entries.remove(bj);
            ll.remove(bj);
        }
    }

    public int[] getFields() {
        return fields;
    }

    public boolean isContinuous(int field) {
        return continuous[field];
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public double getNumMissing() {
        return numMissing;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(fields.length);
        for (int i = 0; i < fields.length; i++) {
            out.writeInt(fields[i]);
            out.writeBoolean(continuous[i]);
        }
        out.writeDouble(numMissing);
        out.writeInt(entries.size());
        for (Entry e : entries) {
            out.writeDouble(e.n);
            ACSerializationUtils.writeDoubleArray(e.sum, out);
            ACSerializationUtils.writeDoubleArray(e.sumSq, out);
            for (Map<String, Double> c : e.counts) {
                out.writeInt(c.size());
                for (Map.Entry<String, Double> kv : c.entrySet()) {
                    ACSerializationUtils.writeString(kv.getKey(), out);
                    out.writeDouble(kv.getValue());
                }
            }
        }
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        int nFields = in.readInt();
        fields = new int[nFields];
        continuous = new boolean[nFields];
        for (int i = 0; i < nFields; i++) {
            fields[i] = in.readInt();
            continuous[i] = in.readBoolean();
        }
        numMissing = in.readDouble();
        int nEntries = in.readInt();
        entries = new ArrayList<Entry>();
        for (int k = 0; k < nEntries; k++) {
            Entry e = new Entry(nFields);
            e.n = in.readDouble();
            e.sum = ACSerializationUtils.readDoubleArray(in);
            e.sumSq = ACSerializationUtils.readDoubleArray(in);
            for (int i = 0; i < nFields; i++) {
                int n = in.readInt();
                for (int j = 0; j < n; j++) {
                    String key = ACSerializationUtils.readString(in);
                    e.counts.get(i).put(key, in.readDouble());
                }
            }
            entries.add(e);
        }
        return this;
    }
}
