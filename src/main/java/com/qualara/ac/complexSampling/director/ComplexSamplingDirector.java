/*
 * Coordinates the complexSampling module for the framework. setDataModel has to run before init,
 * because init builds ComplexSamplingSettings from the parameters and whatever data model is held
 * at that moment. Those settings then drive the execution plan, which describes the mapper and
 * reducer streams. postAnalyze hands the results back unchanged, so this director adds no work
 * after the run.
 */
package com.qualara.ac.complexSampling.director;

import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DataModelProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import org.apache.log4j.Logger;

public class ComplexSamplingDirector implements ExecutionDirector,
		DataModelConsumer, DataModelProducer {
	/** Class static log4j logger for this class */
	private static final Logger log = Logger
			.getLogger(ComplexSamplingDirector.class);

	/**
	 * Created in init; null until then, so getExecutionPlan depends on init having run.
	 */
	private ComplexSamplingSettings settings;
	/** Current data model for this module */
	private DataModel dataModel;

	@Override
	public DirectorDescriptor getDescriptor() {
		return new DirectorComponentDescriptor();
	}

	@Override
	public void init(Parameters params, DirectorContext context) {
		// Uses the model stored by setDataModel; if that was never called, the field's null
		// default is what the settings receive.
		settings = new ComplexSamplingSettings(params, dataModel);
		log.debug("Init component : " + getClass().getName());
		log.debug(settings.getDisplayable());
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// A new plan is built on each call and shares this settings object rather than copying its
		// state.
		return new ComplexSamplingPlan(settings);
	}

	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults results) {
		// nothing to do
		return results;
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public DataModel getDataModel() {
		return dataModel;
	}

}
