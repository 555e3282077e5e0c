/*
 * Supplies the map-reduce plan for the merging step, with the same SDCPlan map and reduce streams
 * and a reducer hint computed like the computing plan's. setProperties only logs and keeps the raw
 * Properties. The reducer hint instead reads the propParser inherited from SDCPlan and returns
 * null while that parser is null.
 */
package com.qualara.ac.sdc.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The merging plan which generate the map and reduce stream in the hadoop cluster
 */
public class MergingMRPlan extends SDCPlan implements JobDimension {
	private static final Logger log = Logger.getLogger(MergingMRPlan.class);
	/**
	 * Raw job properties as last passed to setProperties; null until then.
	 */
	protected Properties properties = null;
	
	public MergingMRPlan(MutableParameters parameters, SDCSettings settings, 
			VarList varList, ACSerializable mapSharedData,	ACSerializable redSharedData) {
		super(parameters, settings, varList, mapSharedData, redSharedData);

	}

	@Override
	public void setProperties(Properties props) {
		log.debug("Properties: " + props);
		properties = props;
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		Integer result = null;
		
		if (propParser != null) {
			result = propParser.getInt("total.blocks", null);
			log.debug("Number of blocks: " + result);
			if (result != null && result > 0)
			{
				// Rounds up: 20 blocks at 10 per reducer gives exactly 2, while 21 gives 3.
				result = result / settings.getNumOfRecordsPerReducer() + ((result % settings.getNumOfRecordsPerReducer()) != 0 ? 1 : 0);
				log.debug("Number of reducers: " + result);
			}
		}
		return result;
	}
}
