package com.qualara.ac.stp.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.List;

/**
 * Runs the STP estimation for the director on the map-reduce jobs of the PPM engine, which fit
 * the same spatio-temporal model: each STP job runs and hands its result on as the PPM job that
 * does its work. The model is exported as the PPM engine's PMML.
 */
public class Controller extends com.qualara.ac.ppm.mr.Controller {

	private final STPSettings settings;

	public Controller(ContainerService containerService, List<ReadableContainer> outputContainers,
			ApplicationInfo applicationInfo, DataModel dataModel, STPSettings settings, VarList varList,
			MutableParameters parameters) {
		super(containerService, outputContainers, applicationInfo, dataModel, settings, varList, parameters);
		this.settings = settings;
	}

	public STPSettings getSettings() {
		return settings;
	}

	/** @return the plan of the job; its tasks are told the name of the PPM job */
	public ExecutionPlan createExecutionPlan(MapReduceJob mrJob) {
		getParameters().setParameter(Parameter.makeStringParam("jobType", mrJob.getPPMJob().name()));
		return getExecutionPlan(mrJob.getPPMJob());
	}

	/** @return what the map tasks of the regression fit share */
	public ACSerializable getSharedDataOfFitRegression() {
		return getMapSharedData(MapReduceJob.FIT_REGRESSION_MODEL);
	}

	public ACSerializable getMapSharedData(MapReduceJob mrJob) {
		return getMapSharedData(mrJob.getPPMJob());
	}

	/**
	 * Takes the estimates of the job; the merged sums of the regression fit are solved first.
	 */
	public void handleFinalizerResult(MapReduceJob mrJob, ACSerializable result) {
		if (mrJob == MapReduceJob.FIT_REGRESSION_MODEL && result != null) {
			((FitRegressionResult) result).solve();
		}
		consumeFinalizerResult(mrJob.getPPMJob(), result);
	}
}
