package com.qualara.ac.sdc.mergefields;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reducer-stage iterator: copies every field of each raw record unchanged, in order, with the same
 * read-ahead protocol as the map-stage iterator.
 */
public class RedOutputRecordIterator implements RecordIterator, Progressable {
    // Raw source of records.
    protected RecordIterator rawRecordIterator;

    protected SDCSettings settings;

    protected VarList varList;

    // Next available record. null if none is available.
    protected ExtractedRecord curRecord;

    /**
     * Construct with a raw record iterator
     *
     * @param rawRecordIterator              Raw record iterator
     */
    public RedOutputRecordIterator(RecordIterator rawRecordIterator, SDCSettings settings, VarList varList) {
        // Initialize the raw record iterator
        this.rawRecordIterator = rawRecordIterator;
        this.settings = settings;
        this.varList = varList;
        // The first record is fetched in the constructor; a null curRecord marks the end of input.
        curRecord = null;

        // Fetch the first record
        fetchNextRecord();
    }

    @Override
    public float getProgress() {
        return rawRecordIterator.getProgress();
    }


    @Override
    public boolean hasNext() {
        return curRecord != null;
    }

    @Override
    public ExtractedRecord next() {
        ExtractedRecord result = curRecord;
        fetchNextRecord();
        return result;
    }

    protected void fetchNextRecord() {
        // Reset
        curRecord = null;

        if (rawRecordIterator.hasNext()) {
            Record record = rawRecordIterator.next();
            List<DataVal> values = getValues(record);
            curRecord = new ExtractedRecord(values);
        }
    }

    private List<DataVal> getValues(Record record) {
        List<DataVal> recordVal = new ArrayList<DataVal>();

        // copy all fields as they are
        for (int i = 0; i < record.getNumFields(); i++) {
            recordVal.add(record.getField(i));
        }
        return recordVal;
    }
}
