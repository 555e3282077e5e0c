/*
 * Map-side component of the ppm scoring plan, matching the "ppm"/"score_mapper" ids used in
 * PPMScorePlan's map stream. It ignores its parameters and input containers and passes its input
 * record channels through unchanged as its output.
 */
package com.qualara.ac.ppmscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.ppmscore.settings.PPMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import org.apache.log4j.Logger;

public class PPMScoreMapComponent implements AnalyticComponent, RecordProducer {

	private static final Logger log = Logger.getLogger(PPMScoreMapComponent.class);
	/**
	 * Null until setInputData runs, so getRecordChannels returns null if it is called earlier.
	 */
	private Traversable<RecordChannel> recordChannels = null;

	@Override
	public ComponentDescriptor getDescriptor() {
		log.debug("getDescriptor");
		return new ACComponentDescriptor("ppm", "score_mapper",
				"mapper component of PPMScore engine", 
				PPMScoreSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters params) {
	    log.info("init");
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		log.info("setInputContainers");
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> recordChannels) {
		log.debug("setInputData");
		// The builder is built once here, and the same result is returned on every
		// getRecordChannels call.
		this.recordChannels = recordChannels.build();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("getRecordChannels");
		return recordChannels;
	}

	@Override
	public void cancel() {
		//TODO implement this method!
		log.debug("cancel");
	}

	@Override
	public void release() {
		//needn't be implement
		log.debug("release");
	}

}
