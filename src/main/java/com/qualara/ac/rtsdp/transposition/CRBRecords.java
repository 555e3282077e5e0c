/*
 * Holds one block of a series and serializes it to a DataOutput and back. A map output record
 * carries such a block, and CRBRecordsParser reads it. The stream holds the dimension count (or -1
 * for null), each dimension value, the time offset, the number of metric entries, then each metric
 * index followed by its value list. readObject reads in exactly this order.
 */
package com.qualara.ac.rtsdp.transposition;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A block of a series: its dimension values, the index of its first time point and the values of
 * each metric (by metric index) from that time point on.
 */
public class CRBRecords implements ACSerializable {

    /**
     * May be null; writeObject then writes -1 as the count and readObject restores null.
     */
    protected List<DataVal> dimValues;
    protected int timeIndexOffset;
    /**
     * A TreeMap keeps metric indices ascending, so writeObject emits entries in index order no
     * matter the order they were added.
     */
    protected Map<Integer, ListVal> metricValuesMap = new TreeMap<Integer, ListVal>();

    public CRBRecords() {
    }

    public CRBRecords(List<DataVal> dimValues, int timeIndexOffset) {
        this.dimValues = dimValues;
        this.timeIndexOffset = timeIndexOffset;
    }

    /**
     * Adding a list for an index that is already present replaces the earlier list.
     */
    public void addMetric(Integer metricIndex, ListVal values) {
        metricValuesMap.put(metricIndex, values);
    }

    public void addMetricValues(Map<Integer, ListVal> values) {
        metricValuesMap.putAll(values);
    }

    public List<DataVal> getDimValues() {
        return dimValues;
    }

    public int getTimeIndexOffset() {
        return timeIndexOffset;
    }

    public Map<Integer, ListVal> getMetricValuesMap() {
        return metricValuesMap;
    }

    /**
     * @return the number of time points of the longest metric
     */
    public int getNumOfTimes() {
        // Example: metric 0 has 5 values and metric 2 has 8, so the result is 8. With no metrics
        // the result is 0.
        int result = 0;
        for (ListVal values : metricValuesMap.values()) {
            result = Math.max(result, values.size());
        }
        return result;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(dimValues == null ? -1 : dimValues.size());
        if (dimValues != null) {
            for (DataVal val : dimValues) {
                ACSerializationUtils.writeDataVal(val, dataOutput);
            }
        }
        dataOutput.writeInt(timeIndexOffset);
        dataOutput.writeInt(metricValuesMap.size());
        for (Map.Entry<Integer, ListVal> e : metricValuesMap.entrySet()) {
            dataOutput.writeInt(e.getKey() == null ? -1 : e.getKey());
            ACSerializationUtils.writeDataVal(e.getValue(), dataOutput);
        }
    }

    @Override
    public CRBRecords readObject(DataInput dataInput) throws IOException {
        int numOfDims = dataInput.readInt();
        // A count of 0 restores an empty list and a negative count restores null, so the two cases
        // survive a round trip.
        dimValues = numOfDims < 0 ? null : new ArrayList<DataVal>(numOfDims);
        for (int i = 0; i < numOfDims; i++) {
            dimValues.add(ACSerializationUtils.readDataVal(dataInput));
        }
        timeIndexOffset = dataInput.readInt();
        int size = dataInput.readInt();
        // Any entries added before readObject are discarded because the map is replaced. The
        // method returns this so it can be called on a fresh instance and used directly.
        metricValuesMap = new TreeMap<Integer, ListVal>();
        for (int i = 0; i < size; i++) {
            int index = dataInput.readInt();
            metricValuesMap.put(index < 0 ? null : index, (ListVal) ACSerializationUtils.readDataVal(dataInput));
        }
        return this;
    }
}
