package com.qualara.ac.km.slice;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * Maps the strata and groups of records to and from integer indexes; a pair (stratum, group) of
 * indexes is a partition of the data.
 */
public interface SliceManager {

	/** @return the index of the record's stratum, -1 without strata, null if it is discarded */
	Integer encodeStratum(Record record);

	/** @return the index of the record's group, -1 without groups, null if it is discarded */
	Integer encodeGroup(Record record);

	List<DataVal> decodeStratum(Integer key);

	List<DataVal> decodeGroup(Integer key);

	/** @return the partition as text, each field's name with its value */
	String toString(IIPair key);

	String toString(int index);

	/** @return the one stored instance equal to the key */
	IIPair replace(IIPair key);
}
