package com.qualara.ac.tsc.analysis.mapreduce;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.analyticframework.api.pull.ContainerChannel;

import java.util.List;

/**
 * The second pass of scenario analysis, data parallel: the mappers key the series of the targets
 * by reduce group, and the reducers forecast them. The director hands the last valid point found
 * in the first pass through the parameters.
 */
public class SADataPlan extends SearchLastValidTimePlan {

	public SADataPlan(MutableParameters parameters, SASettings settings, ContainerChannel containerChannel, List<FieldID> targets,
			VarList inputVarList, ContainerParser conParser) {
		super(parameters, settings, containerChannel, targets, inputVarList, conParser);
	}
}
