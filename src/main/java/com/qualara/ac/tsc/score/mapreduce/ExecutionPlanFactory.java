package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

/**
 * Plans of the score director: the data parallel plan, which first finds the last valid point of
 * the targets, and then, handed that point, scores them.
 */
public class ExecutionPlanFactory {

	public static ExecutionPlan createExecutionPlan(MutableParameters parameters, TSScoreSettings settings, VarList inputVarList,
			ContainerParser conParser, ContainerChannel containerChannel) {
		if (settings.getLastTargetValidPos() != -1) {
			parameters.setParameter(Parameter.makeIntParam(TSScoreParameterParser.LAST_VALID_POINT, settings.getLastTargetValidPos()));
		}
		return new DataParallePlan(parameters, settings, containerChannel, settings.getTargetList(), inputVarList, conParser);
	}
}
