/*
 * Wraps a raw record iterator and reshapes each record into an ExtractedRecord, using field
 * groupings from a MergedFieldsResult. The output puts the fields that belong to no group first,
 * then one list per scale group, then one list per categorical group. Last comes a list of the
 * mapped field names whose value is "1". The iterator reads one record ahead: the constructor
 * fetches the first record, hasNext checks the buffered record, and next hands it out and fetches
 * the following one.
 */
package com.qualara.ac.sdc.mergefields;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdc.base.SDCUtils;
import com.qualara.ac.sdc.output.MergedFieldsResult;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.List;

public class MapOutputRecordIterator implements RecordIterator, Progressable {
    // Raw source of records.
    protected RecordIterator rawRecordIterator;

    protected SDCSettings settings;

    protected VarList varList;

    /**
     * Supplies the scale groups, categorical groups and mapped field indices that decide the
     * output layout.
     */
    protected MergedFieldsResult mfResult;

    // Next available record. null if none is available.
    protected ExtractedRecord curRecord;

    /**
     * Construct with a raw record iterator
     *
     * @param rawRecordIterator              Raw record iterator
     */
    public MapOutputRecordIterator(RecordIterator rawRecordIterator, SDCSettings settings, VarList varList, MergedFieldsResult mfResult) {
        // Initialize the raw record iterator
        this.rawRecordIterator = rawRecordIterator;
        this.settings = settings;
        this.varList = varList;
        this.mfResult = mfResult;
        curRecord = null;

        // Fetch the first record
        fetchNextRecord();
    }

    @Override
    public float getProgress() {
        // Progress comes from the raw iterator, which is already one record past what next has
        // returned.
        return rawRecordIterator.getProgress();
    }


    @Override
    public boolean hasNext() {
        return curRecord != null;
    }

    @Override
    public ExtractedRecord next() {
        // Calling next after hasNext returns false gives null rather than throwing.
        ExtractedRecord result = curRecord;
        fetchNextRecord();
        return result;
    }

    protected void fetchNextRecord() {
        // Reset
        curRecord = null;

        // Once the raw source is exhausted, curRecord stays null and hasNext becomes false.
        if (rawRecordIterator.hasNext()) {
            Record record = rawRecordIterator.next();
            List<DataVal> values = getValues(record);
            curRecord = new ExtractedRecord(values);
        }
    }

    /**
     * Example: with 5 variables, scale groups [[1,2]], categorical groups [[3]] and mapped fields
     * [4], the result is field 0, then a list of two reals for fields 1 and 2, then a one-string
     * list for field 3. It ends with a list holding field 4's name if its value is "1", or an
     * empty list otherwise.
     */
    private List<DataVal> getValues(Record record) {
        List<DataVal> recordVal = new ArrayList<DataVal>();

        // process non-merged fields and the statistics of merged scale fields
        List<List<Integer>> scaIndexList = mfResult.getScaIndexList();
        List<List<Integer>> catIndexList = mfResult.getCatIndexList();
        List<Integer> mapFieldIndexList = mfResult.getMapFieldIndexList();

        // process non-merged fields
        for (int i = 0; i < varList.size(); i++) {
            DataVal dataVal = record.getField(i);
            // A field is copied only if it is in no group. Indices come from varList.size(), so
            // record fields beyond that count are not copied.
            if (!SDCUtils.isIndexInNestList(scaIndexList, i) &&
                    !SDCUtils.isIndexInList(mapFieldIndexList, i) &&
                    !SDCUtils.isIndexInNestList(catIndexList, i)) {
                recordVal.add(dataVal);
            }
        }

        // put the scale merged fields
        for (int i = 0; i < scaIndexList.size(); i++) {
            List<Integer> scaSubList = scaIndexList.get(i);
            List<DataVal> scaDataValList = new ArrayList<DataVal>(scaSubList.size());
            for (Integer index : scaSubList) {
                DataVal dataVal = record.getField(index);
                // Null references and null values both become a null RealVal, so each scale list
                // has exactly one entry per grouped field. Other values are converted to double.
                if (dataVal != null && (!dataVal.isNull())) {
                    double dVal = ACUtils.doubleValue(dataVal);
                    dataVal = new RealVal(dVal);
                }
                else {
                    dataVal = RealVal.makeNull();
                }
                scaDataValList.add(dataVal);
            }
            recordVal.add(new ListVal(DataVal.DataType.LIST, scaDataValList));
        }

        // put the categorical merged field
        for (int i = 0; i < catIndexList.size(); i++) {
            List<Integer> nomList = catIndexList.get(i);
            List<DataVal> nomDataValList = new ArrayList<DataVal>(nomList.size());
            for (Integer index : nomList) {
                DataVal dataVal = record.getField(index);
                nomDataValList.add(new StringVal(dataVal.toString()));
            }
            recordVal.add(new ListVal(DataVal.DataType.LIST, nomDataValList));
        }

        // append the categorical field name that has value 1
        if (mapFieldIndexList.size() > 0) {
            List<DataVal> mapDataValList = new ArrayList<DataVal>(1);
            for (Integer index : mapFieldIndexList) {
                DataVal dataVal = record.getField(index);
                String strVal = dataVal.toString();
                // The match is an exact comparison on the value's string form.
                if (strVal.equals("1")) {
                    String fieldName = varList.getVar(index).getName();
                    mapDataValList.add(new StringVal(fieldName));
                }
            }
            recordVal.add(new ListVal(DataVal.DataType.LIST, mapDataValList));
        }

        return recordVal;
    }
}
