/*
 * Turns each raw input record's time series into CRBRecords chunks and exposes them as records
 * holding the dimension values, a time-index offset and an opaque CRBRecords value. The
 * constructor derives the chunk sizes from the settings and loads the first block. fetchNextBlock
 * then pulls raw records until about numOfPointsPerEmit values are buffered. next hands the
 * buffered chunks out one at a time through asRecord and refills the buffer as soon as its last
 * chunk is taken. Progress comes from the raw iterator.
 */
package com.qualara.ac.rtsdp.transposition;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.rtsdp.settings.RTSDPSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Splits the time series in each input record into chunks of at most
 * numOfTimesPerSplit time points.
 *
 * Output: SD1 | timeIndexOffset | CRB records
 *         SD2 | timeIndexOffset | CRB records
 *         ......
 */
public class MapOutputRecordIterator implements RecordIterator {
    protected RecordIterator rawRecordIterator;
    protected RTSDPSettings settings;
    protected VarList varList;
    protected Iterator<CRBRecords> curListIt;
    /**
     * Maps a metric field value to its category index; keys are IntVal codes when series IDs are
     * encoded, otherwise the decoded category values.
     */
    protected Map<DataVal, Integer> metric2IndexMap;
    protected int numOfTimesPerSplit = 1;
    protected int numOfPointsPerEmit = 10000;
    protected int numOfSplits = 1;
    protected int maxListSize = 1;

    public MapOutputRecordIterator(RecordIterator rawRecordIterator, RTSDPSettings settings, VarList varList) {
        this.rawRecordIterator = rawRecordIterator;
        this.settings = settings;
        this.varList = varList;
        Variable metricVar = varList.getVar(settings.getMetricFieldIndex());
        Encoder metricEncoder = metricVar.getEncoder();
        metric2IndexMap = new HashMap<DataVal, Integer>(metricEncoder.getNumOfCategories());
        if (settings.isSeriesIDEncoded()) {
            for (int i = 0; i < metricEncoder.getNumOfCategories(); i++) {
                metric2IndexMap.put(new IntVal(i), i);
            }
        } else {
            for (int i = 0; i < metricEncoder.getNumOfCategories(); i++) {
                metric2IndexMap.put(metricEncoder.decode(i), i);
            }
        }
        numOfPointsPerEmit = settings.getNumOfValuesPerEmit();
        int numOfMerics = settings.getNumOfMetrics();
        // Ceiling division gives the time points per chunk, so one chunk holds about
        // numOfPointsPerEmit values across all metrics; for example, 10000 points and 3 metrics
        // give 3334.
        numOfTimesPerSplit = numOfPointsPerEmit / numOfMerics + (numOfPointsPerEmit % numOfMerics == 0 ? 0 : 1);
        int numOfTimes = settings.getNumOfTimes();
        // A chunk never spans more time points than the series has; with 5000 times the 3334
        // stays.
        numOfTimesPerSplit = Math.min(numOfTimes, numOfTimesPerSplit);
        // Ceiling of numOfTimes / numOfTimesPerSplit; for example, 5000 / 3334 gives 2 splits.
        numOfSplits = numOfTimes / numOfTimesPerSplit + (numOfTimes % numOfTimesPerSplit == 0 ? 0 : 1);
        // Used only as the initial capacity of the block list; 10000 / 3334 rounds up to 3.
        maxListSize = numOfPointsPerEmit / numOfTimesPerSplit + (numOfPointsPerEmit % numOfTimesPerSplit == 0 ? 0 : 1);
        // Loading the first block here lets hasNext answer before any call to next.
        fetchNextBlock();
    }

    @Override
    public boolean hasNext() {
        return curListIt != null && curListIt.hasNext();
    }

    @Override
    public Record next() {
        CRBRecords records = curListIt.next();
        // Refills right after the block's last chunk is taken so that hasNext stays accurate; the
        // chunk taken is already held in records, so replacing curListIt does not lose it.
        if (!curListIt.hasNext()) {
            fetchNextBlock();
        }
        return asRecord(records);
    }

    @Override
    public float getProgress() {
        return rawRecordIterator.getProgress();
    }

    private void fetchNextBlock() {
        curListIt = null;
        List<CRBRecords> curRecordsList = null;
        long count = 0;
        // Reads whole raw records until at least numOfPointsPerEmit values are buffered, so a
        // block can exceed that by up to one record's series length; a null series adds nothing to
        // count.
        while (count < numOfPointsPerEmit && rawRecordIterator.hasNext()) {
            Record record = rawRecordIterator.next();
            List<DataVal> dimValues = getDimValues(record);
            DataVal metricVal = getMetricValue(record);
            DataVal seriesVal = getSeriesValue(record);
            Integer metrixIndex = metric2IndexMap.get(metricVal);
            if (!seriesVal.isNull()) {
                ListVal listVal = (ListVal) seriesVal;
                int listSize = listVal.size();
                count += listSize;
                if (curRecordsList == null) {
                    curRecordsList = new ArrayList<CRBRecords>(this.maxListSize);
                }
                // A series no longer than the split length becomes one chunk at offset 0 that
                // holds the original ListVal.
                if (listSize <= numOfTimesPerSplit) {
                    CRBRecords crbRecords = new CRBRecords(dimValues, 0);
                    crbRecords.addMetric(metrixIndex, listVal);
                    curRecordsList.add(crbRecords);
                } else {
                    List<DataVal> subListVal = new ArrayList<DataVal>(numOfTimesPerSplit);
                    int i = 0;
                    for (DataVal val : listVal) {
                        subListVal.add(val);
                        // Closes a chunk after every numOfTimesPerSplit values, and its offset is
                        // the index of its first value; for example, with split 3 a 7-value series
                        // yields chunks at offsets 0 and 3 here.
                        if ((i + 1) % numOfTimesPerSplit == 0) {
                            CRBRecords crbRecords = new CRBRecords(dimValues, i + 1 - numOfTimesPerSplit);
                            crbRecords.addMetric(metrixIndex, new ListVal(listVal.getSubDataType(), subListVal));
                            curRecordsList.add(crbRecords);
                            subListVal = new ArrayList<DataVal>(numOfTimesPerSplit);
                        }
                        i++;
                    }
                    // The trailing partial chunk starts at listSize minus its length, so the
                    // 7-value example adds one value at offset 6.
                    if (!subListVal.isEmpty()) {
                        CRBRecords crbRecords = new CRBRecords(dimValues, listSize - subListVal.size());
                        crbRecords.addMetric(metrixIndex, new ListVal(listVal.getSubDataType(), subListVal));
                        curRecordsList.add(crbRecords);
                    }
                }
            }
        }

        // curListIt stays null when no non-null series was read, which makes hasNext return false.
        if (curRecordsList != null) {
            curListIt = curRecordsList.iterator();
        }
    }

    private List<DataVal> getDimValues(Record record) {
        // Returns null when there are no dimension fields; asRecord then loops zero times and
        // never reads it.
        if (settings.getDimFieldIndexList().size() == 0) {
            return null;
        } else {
            List<DataVal> dimVals = new ArrayList<DataVal>(settings.getDimFieldIndexList().size());
            for (Integer index : settings.getDimFieldIndexList()) {
                dimVals.add(record.getField(index));
            }
            return dimVals;
        }
    }

    private DataVal getMetricValue(Record record) {
        return record.getField(settings.getMetricFieldIndex());
    }

    private DataVal getSeriesValue(Record record) {
        return record.getField(settings.getValuesFieldIndex());
    }

    /**
     * Output layout is the dimension values in settings order, then the offset as IntVal, then the
     * CRBRecords wrapped as an opaque value; the anonymous Record reads from this captured array.
     */
    private Record asRecord(final CRBRecords records) {
        int numOfDims = settings.getDimFieldIndexList().size();
        final DataVal[] values = new DataVal[numOfDims + 2];
        int index = 0;
        for (int i = 0; i < numOfDims; i++) {
            values[index++] = records.getDimValues().get(i);
        }
        values[index++] = new IntVal(records.getTimeIndexOffset());
        values[index++] = ComponentUtils.asOpaqueVal(records);

        return new Record() {
            @Override
            public DataVal getField(int pos) {
                return values[pos];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }

        };
    }
}
