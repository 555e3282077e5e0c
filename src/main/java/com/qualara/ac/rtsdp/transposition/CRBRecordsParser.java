package com.qualara.ac.rtsdp.transposition;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.Record;

/**
 * Reads the block of a map output record: the dimension values, the time offset, then the block
 * as an opaque value.
 */
public class CRBRecordsParser {

    private final int numOfDims;

    public CRBRecordsParser(int numOfDims) {
        this.numOfDims = numOfDims;
    }

    public CRBRecords parse(Record record) {
        return ACSerializationUtils.readObject(CRBRecords.class, record.getField(numOfDims + 1));
    }
}
