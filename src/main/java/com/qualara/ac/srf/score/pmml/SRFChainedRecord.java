package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acpmml.record.ChainedRecord;
import com.qualara.datarecord.Record;

/**
 * The input fields of a scored record followed by its score fields, as the scoring reducer gives
 * them.
 */
public class SRFChainedRecord extends ChainedRecord {

	public SRFChainedRecord(Record first) {
		super(first);
	}
}
