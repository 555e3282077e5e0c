/*
 * Maps each input record lazily to a view record with two extra integer fields, holding the x and
 * y ids of the hex bin key computed from the record's two input values. Field positions are
 * resolved on the first next() and cached for later records, while hasNext and getProgress simply
 * delegate to the input iterator.
 */
package com.qualara.ac.hexbinning;

import com.qualara.analyticframework.api.binning.HexBin;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

public class HexBinRecordIterator implements RecordIterator {
    
    private RecordIterator inputRecordIterator;
    private HexBinConfig hexBinConfig;
    private DataModel dataModel;


    HexBinRecordIterator(RecordIterator input, HexBinConfig hexBinConfig, 
            DataModel dataModel) {
        this.inputRecordIterator = input;
        this.hexBinConfig = hexBinConfig;
        this.dataModel = dataModel;
    }

    @Override
    public boolean hasNext() {
        return inputRecordIterator.hasNext();
    }

    /**
     * -1 marks a position as not yet resolved; once set, the position is reused for every later
     * record.
     */
    private int xInFieldIx = -1;
    private int yInFieldIx = -1;
    private int xOutFieldIx = -1;
    private int yOutFieldIx = -1;

    @Override
    public Record next() {
        
        final Record innerRecord = inputRecordIterator.next();
        // Two more than the input, leaving room for the x and y out fields.
        final int numOfRecordFields = innerRecord.getNumFields() + 2;
        
        // resolve the input field positions
        if (xInFieldIx==-1) {
            String xInFieldName = hexBinConfig.getBinSpecX().getInField();
            // The lookup uses the output model, whose input fields keep their original order, so
            // the position found also indexes the raw input record.
            xInFieldIx = dataModel.getFields().getFieldPos(xInFieldName);
        }
        if (yInFieldIx==-1) {
            String yInFieldName = hexBinConfig.getBinSpecY().getInField();
            yInFieldIx = dataModel.getFields().getFieldPos(yInFieldName);
        }

        //determine what the proper index is to the out fields
        if (xOutFieldIx == -1 || yOutFieldIx == -1) {
            xOutFieldIx = numOfRecordFields - 2;
            yOutFieldIx = numOfRecordFields - 1;
        }

        DataVal xVal = innerRecord.getField(xInFieldIx);
        DataVal yVal = innerRecord.getField(yInFieldIx);
        HexBin.HexBinKey currentKey = null;

        // When either value is missing or null, the key stays null and both out fields return null
        // IntVals.
        if (xVal != null && yVal != null && !xVal.isNull() && !yVal.isNull()) { //If null or missing, then bin value is
            //already the system missing value.  Set it in this case and do not
            //attempt to compute.
            Number xNumber = (Number) xVal.getUnderlyingValue();
            // Both values are read as Number and converted to double before the key is computed.
            Number yNumber = (Number) yVal.getUnderlyingValue();

            currentKey = HexBinningUtils.getExactHexBinKey(hexBinConfig.getBinSpecX(), 
                    hexBinConfig.getBinSpecY(), 
                    xNumber.doubleValue(), yNumber.doubleValue());
        }

        // Copied into a final variable so that the anonymous record can capture it.
        final HexBin.HexBinKey exactKey = currentKey;

        // The key is computed once per record here, while the IntVal wrappers are built on each
        // getField call.
        return new Record() {
            private final HexBin.HexBinKey hexBinKey = exactKey;
            @Override
            public DataVal getField(int index) {
                return getRecordField(innerRecord, index, hexBinKey);
            }

            @Override
            public int getNumFields() {
                return numOfRecordFields;
            }};
    }

    /**
     * Answers the x or y id for the two out positions and passes every other index to the wrapped
     * record.
     */
    private DataVal getRecordField(Record innerRecord, int index, HexBin.HexBinKey key) {
        if (index == xOutFieldIx) {
            if (key == null) {
                return IntVal.makeNull();// set the system null value
            }
            return new IntVal(key.getXId());
        } else if (index == yOutFieldIx) {
            if (key == null) {
                return IntVal.makeNull();// set the system null value
            }
            return new IntVal(key.getYId());
        } else {
            return innerRecord.getField(index);
        }
    }

    @Override
    public float getProgress() {
        return inputRecordIterator.getProgress();
    }
}
