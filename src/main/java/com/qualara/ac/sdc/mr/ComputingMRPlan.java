/*
 * Supplies the map-reduce plan for the computing step, reusing the single-component map and reduce
 * streams from SDCPlan and adding only job sizing. The job first hands its properties to
 * setProperties, which wraps them in a parser. getNumReducersHint then derives the reducer count
 * from the total.blocks property and the records-per-reducer setting. No hint is returned before
 * setProperties is called or when that property is missing.
 */
package com.qualara.ac.sdc.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.PropertiesParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The computing plan which generates the map and reduce stream for computing
 * table in the hadoop cluster
 */
public class ComputingMRPlan extends SDCPlan implements JobDimension {
	private static final Logger log = Logger.getLogger(ComputingMRPlan.class);
	// parser for the incoming properties from Job
	protected PropertiesParser propParser;

	public ComputingMRPlan(MutableParameters parameters, SDCSettings settings, VarList varList, ACSerializable mapSharedData,
			ACSerializable redSharedData) {
		super(parameters, settings, varList, mapSharedData, redSharedData);
	}

	/**
	 * Set the properties for current plan.
	 */
	@Override
	public void setProperties(Properties props) {
		// Assigns the propParser declared in this class, which hides the field of the same name in
		// SDCPlan.
		propParser = new PropertiesParser(props);
	}

	@Override
	public Integer getNumMappersHint() {
		// No mapper hint is given.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		Integer result = null;
		
		if (propParser != null) {
			result = propParser.getInt("total.blocks", null);
			log.debug("Number of blocks: " + result);
			// A missing, zero or negative block count is returned unchanged as the hint.
			if (result != null && result > 0)
			{
				// Ceiling division: 25 blocks with 10 per reducer gives 25/10 = 2, plus 1 for the
				// remainder 5, so 3 reducers; a setting of zero throws ArithmeticException.
				result = result / settings.getNumOfRecordsPerReducer() + (result % settings.getNumOfRecordsPerReducer() != 0 ? 1 : 0);
				log.debug("Number of reducers: " + result);
			}
		}
		return result;
	}
	
	

}
