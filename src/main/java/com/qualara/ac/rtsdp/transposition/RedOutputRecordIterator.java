/*
 * Reassembles time-series records from parsed CRBRecords. Consecutive input records with the same
 * time-index offset and dimension values are merged into one CRBRecords group, and next emits one
 * FMD record per time index of that group through FMDRecordHelper. A one-record lookahead holds
 * the first record of the following group.
 */
package com.qualara.ac.rtsdp.transposition;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.rtsdp.base.RTSDPUtils;
import com.qualara.ac.rtsdp.settings.RTSDPSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

/**
 * 
 * Recover intermediate CRBRecord to FMD record
 *
 */
public class RedOutputRecordIterator implements RecordIterator {
    private RecordIterator rawIt;
    private CRBRecords curCRBRecords;
    /**
     * Lookahead: the group started from the first parsed record whose offset or dimensions differ
     * from the current group.
     */
    private CRBRecords nextCRBRecords;
    private int numOfTimes = 0;
    private int curIndex = 0;
    private FMDRecordHelper fmdRecordHelper;
    private CRBRecordsParser crbRecordParser;

    public RedOutputRecordIterator(RecordIterator rawIt, RTSDPSettings settings, VarList varList) {
        this.rawIt = rawIt;
        this.fmdRecordHelper = new FMDRecordHelper(settings, varList);
        this.crbRecordParser = new CRBRecordsParser(settings.getNumOfDims());
        fetchNextRecords();
    }

    @Override
    public boolean hasNext() {
        return this.curCRBRecords != null && this.curIndex < this.numOfTimes;
    }

    @Override
    public Record next() {
        Record result = this.fmdRecordHelper.getFMDRecord(this.curCRBRecords, this.curIndex);
        this.curIndex++;
        // Once every time index of the group has been emitted, the next group is assembled so that
        // hasNext reflects it.
        if (this.curIndex >= this.numOfTimes) {
            fetchNextRecords();
        }
        return result;
    }

    @Override
    public float getProgress() {
        return this.rawIt.getProgress();
    }

    private void fetchNextRecords() {
        this.curCRBRecords = this.nextCRBRecords;
        this.nextCRBRecords = null;
        this.curIndex = 0;
        this.numOfTimes = 0;
        
        while (rawIt.hasNext()) {
            Record record = this.rawIt.next();
            CRBRecords crbRecords = this.crbRecordParser.parse(record);
            // On the first call there is no lookahead, so a group is opened with the first
            // record's keys; that record then matches the group and adds its metrics below.
            if (curCRBRecords == null) {// first record
                curCRBRecords = new CRBRecords(crbRecords.getDimValues(), crbRecords.getTimeIndexOffset());
            }
            // Only adjacent records are merged, so records with equal keys that are separated by
            // another group form separate groups.
            if (metadataEquals(crbRecords, curCRBRecords)) {
                this.curCRBRecords.addMetricValues(crbRecords.getMetricValuesMap());
            } else {
                this.nextCRBRecords = new CRBRecords(crbRecords.getDimValues(), crbRecords.getTimeIndexOffset());
                this.nextCRBRecords.addMetricValues(crbRecords.getMetricValuesMap());
                break;
            }
        }
        if (this.curCRBRecords != null) {
            this.numOfTimes = curCRBRecords.getNumOfTimes();
        }
    }

    private boolean metadataEquals(CRBRecords r1, CRBRecords r2) {
        boolean result = false;
        // Dimensions are compared only when the offsets match.
        if (r1.getTimeIndexOffset() == r2.getTimeIndexOffset()) {
            result = RTSDPUtils.dimEquals(r1.getDimValues(), r2.getDimValues());
        }
        return result;
    }
}
