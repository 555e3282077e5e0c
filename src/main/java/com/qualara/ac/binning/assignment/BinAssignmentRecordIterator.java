/*
 * Presents each input record as a lazy view whose trailing fields are bin values computed on read.
 * The first call to next() sizes a plan array to the input field count plus the number of bin
 * requests. getPlan fills each slot on first access and reuses it for all later records, so every
 * record is treated as having the same field count as the first.
 */
package com.qualara.ac.binning.assignment;

import com.qualara.ac.binning.BinRequest;
import com.qualara.ac.binning.BinRequestCollection;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

/**
 * This class makes a record look like a series of binned fields which are added to
 * the list of existing fields.  A plan is built once per field and cached to ease the work when
 * a record is returned.
 */
class BinAssignmentRecordIterator implements RecordIterator {

    private RecordIterator inputRecordIterator;
    
    private BinRequestCollection binRequestCollection;
    private DataModel dataModel;
    
    BinAssignmentRecordIterator(RecordIterator input, BinRequestCollection binRequests, DataModel dataModel){
        this.inputRecordIterator = input;
        this.binRequestCollection = binRequests;
        this.dataModel = dataModel;
    }

    @Override
    public boolean hasNext() {
        return inputRecordIterator.hasNext();
    }
    /**
     * A value of -1 means not yet sized; for example, 5 input fields and 2 bin requests give 7
     * output fields.
     */
    private int numOfRecordFields = -1;
    private FieldPlan [] fieldPlans = null;

    @Override
    public Record next() {
        final Record innerRecord = this.inputRecordIterator.next();
        
        if (numOfRecordFields == -1){
            numOfRecordFields = innerRecord.getNumFields() + binRequestCollection.size();
        }
        
        if ( fieldPlans == null ){
            fieldPlans = new FieldPlan[numOfRecordFields];
        }
        
        // The view keeps only innerRecord, so bin values are recomputed on every getField call
        // rather than stored.
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return getRecordField( innerRecord, index );
            }

            @Override
            public int getNumFields() {
                return numOfRecordFields;
            }
        };
    }
    
    /**
     * A numeric input value is binned and returned as an IntVal. A null input, a non-numeric
     * value, or a null result from getBinnedValue each yield a null IntVal.
     */
    private DataVal getRecordField( Record innerRecord, int index ){
        FieldPlan plan = getPlan(innerRecord, index);
        
        if (plan.isRequiresBinning()){
            DataVal inVal = innerRecord.getField(plan.getInFieldIndex());
            if (inVal.isNull()) {
                return IntVal.makeNull();
            }
            Object underderLyingVal = inVal.getUnderlyingValue();
            if ((underderLyingVal) instanceof Number){
                Long binnedValue = plan.getBinDefinition().getBinnedValue((Number)(underderLyingVal));
                if (binnedValue != null){
                    return new IntVal(binnedValue.longValue());
                }
                return IntVal.makeNull();
            }
            else {
                // Write out a missing value.
                return IntVal.makeNull();
            }
        }
        
        // Use the existing value.
        return innerRecord.getField(index);
    }
    
    /**
     * Indexes below the input's field count pass through unchanged. Higher indexes take the output
     * field's name as the key into the bin requests, and the request's input field name is then
     * resolved to a position in the output model, whose leading positions are read straight from
     * the input record.
     */
    FieldPlan getPlan(Record innerRecord, int index){
        FieldPlan plan = fieldPlans[index];
        if (plan == null){
            String outFieldName = dataModel.getFields().getField(index).getName();
            
            if (index < innerRecord.getNumFields()){
                // copy the field without change.
                fieldPlans[index] = new FieldPlan( outFieldName, false, null, index );
            }
            else {

                // generate a plan that involves the field data plus the bin definition
                BinRequest request = binRequestCollection.get(outFieldName);
                int inFieldIndex = dataModel.getFields().getFieldPos(request.getInputFieldName());

                fieldPlans[index] = new FieldPlan(outFieldName, true, request.getBinDefinitions(), inFieldIndex );
            }
            plan = fieldPlans[index];
        }
        
        return plan;
    }

    @Override
    public float getProgress() {
        // Progress is delegated, since exactly one output record is produced per input record.
        return this.inputRecordIterator.getProgress();
    }
}
