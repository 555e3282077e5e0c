/*
 * Pairs the variable list with the indexes of the analysed fields, and writes and reads them as
 * one serialized unit. The order of fieldIndexList gives the positions under which the pair
 * statistics are stored.
 */
package com.qualara.ac.sdp.datasummary;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The summary the pair statistics start from: the variables, with the categories of the
 * categorical ones, and the indexes of the fields analysed.
 */
public class DataSummaryResult implements ACSerializable {

    /**
     * Empty defaults let the no-argument constructor be followed by readObject.
     */
    protected VarList varList = new VarList();
    protected List<Integer> fieldIndexList = new ArrayList<Integer>();

    public DataSummaryResult() {
    }

    public DataSummaryResult(VarList varList, List<Integer> fieldIndexList) {
        this.varList = varList;
        this.fieldIndexList = fieldIndexList;
    }

    public VarList getVarList() {
        return varList;
    }

    public List<Integer> getFieldIndexList() {
        return fieldIndexList;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The variable list is written first, then the index list; readObject reads them in that
        // same order.
        varList.writeObject(dataOutput);
        ACSerializationUtils.writeIntList(fieldIndexList, dataOutput);
    }

    @Override
    public DataSummaryResult readObject(DataInput dataInput) throws IOException {
        // A new VarList is filled rather than the current one, so a list shared with another
        // summary is left unchanged.
        varList = new VarList();
        varList.readObject(dataInput);
        fieldIndexList = ACSerializationUtils.readIntArrayList(dataInput);
        return this;
    }
}
