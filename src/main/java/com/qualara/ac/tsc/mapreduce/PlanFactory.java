package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

/**
 * Plans of the model building directors.
 */
public class PlanFactory {

	/**
	 * The plan of univariate models: the targets are dealt to mappers, each of which builds the
	 * models of its targets.
	 */
	public static ExecutionPlan createUniExecutionPlan(Settings settings, MutableParameters params, ContainerChannel containerChannel,
			VarList varList) {
		return new UniTaskParallelPlan(params, containerChannel, settings);
	}

	/**
	 * The plan of ARIMA models. Models of a target alone (without predictors) are built as
	 * univariate models: the targets are dealt to the univariate task parallel mappers; with
	 * predictors, to the task parallel mappers that read all series.
	 */
	public static ExecutionPlan createMultiExecutionPlan(Settings settings, MutableParameters params, ContainerChannel containerChannel,
			VarList varList) {
		if (settings.hasPredictors()) {
			return new MultiTaskParallelPlan(params, containerChannel, settings);
		}
		return new UniTaskParallelPlan(params, containerChannel, settings);
	}
}
