package com.qualara.ac.paramregresmodel.estimation;

import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.paramregresmodel.base.BaseAccumStats;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.CCBitSet;

public class ADMMMapperHelper {	
	
	/**
	 * Wraps the accumulated statistics and cached records as ADMM mapper input channels.
	 * @param accumStats
	 * @param cachedRecords
	 * @return
	 */
	public static Traversable<RecordChannel> toADMMMapperChannel(
			BaseAccumStats accumStats, CachedRecords cachedRecords){
		return new ToADMMMapperChannels(accumStats, cachedRecords);
	}
	
	/**
	 * Extracts estimation parameters from ADMMMapper. 
	 * Uses result to store the information. This function
	 * only reads one record from ADMMMapper. The record contains three fields: 
	 * 1. estimation parameters; 2. redundancy information; 3. completion indicator
	 * 
	 * @param recordIterator
	 * @param result
	 */
	public static void extractResultFromADMMMapper(RecordIterator recordIterator, ADMMResult result){		
		//init the parameters
		double[] estParams = null;
		
		// Only the first record is read; an empty iterator fails in next().
		Record rec = recordIterator.next();
		DataVal val = rec.getField(0);
		if (val.getDataType() == DataVal.DataType.LIST) {
			// A non-list field leaves estParams as null, and null is still stored on the result.
			estParams = PRMUtility.toDoubleArray((ListVal) val);
		}
		result.setEstimationParams(estParams);
		
		CCBitSet redun = null;
		val = rec.getField(1);
		if (val.getDataType() == DataVal.DataType.LIST) {
			redun = PRMUtility.toBitSet((ListVal) val);
		}
		result.setRedun(redun);				
		
		val = rec.getField(2);
		// The completion indicator is only set when field 2 is an INT; otherwise the result keeps
		// its prior value.
		if (val.getDataType() == DataVal.DataType.INT) {
			result.setCompIndicator((int)((IntVal) val).getVal());
		}
	}
}
