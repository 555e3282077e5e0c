package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.Record;

import java.io.DataInput;

/**
 * A map result that is built up one raw input record at a time.
 */
public interface RawRecordUpdatableResult extends ACSerializable {

	void init(Parameters parameters, VarList varList, DataInput sharedData);

	void updateForRecord(Record record);
}
