/*
 * Record channel that exposes the sampled rows of one input channel under the input's own data
 * model; it only stores the sampling settings and builds the filtering iterator on demand.
 */
package com.qualara.ac.sampling.model;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;

/**
 * A simple sampling model. It produces a sampled view of the input
 * channel's records and keeps the input's data model.
 * 
 * 
 */
public class SamplingModelRecordChannel implements RecordChannel {

	private RecordChannel inputRecordChannel;
	private float samplingRatio;
	private long samplingSize;
	private int samplingStep;
	private ComponentContext ctx;
	private int randomSeed;
	private boolean discard;

	public SamplingModelRecordChannel(RecordChannel inputData,
			float samplingRatio, long samplingSize, int samplingStep,
			ComponentContext ctx, int randomSeed, boolean discard) {
		this.inputRecordChannel = inputData;
		this.samplingRatio = samplingRatio;
		this.samplingSize = samplingSize;
		this.samplingStep = samplingStep;
		this.ctx = ctx;
		this.randomSeed = randomSeed;
		this.discard = discard;
	}

	/**
	 * Each call opens a new input iterator and a new filter whose counters start at zero, so
	 * separate iterations do not share sampling state.
	 */
	@Override
	public RecordIterator getRecordIterator() {

		RecordIterator inputRecIter = inputRecordChannel.getRecordIterator();
		RecordIterator recIter = new FilterModelRecordIterator(inputRecIter,
				samplingRatio, samplingSize, samplingStep, ctx, randomSeed,
				discard);
		return recIter;
	}

	@Override
	public String getName() {
		return "samplingModelRecordChannel";
	}

	/**
	 * Sampling drops rows but returns the kept ones unchanged, so the input's model still applies.
	 */
	@Override
	public DataModel getDataModel() {
		return inputRecordChannel.getDataModel();
	}
}
