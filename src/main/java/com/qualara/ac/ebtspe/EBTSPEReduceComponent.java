/*
 * Reduce-side component that produces the reducer output once and then serves that cached result.
 * The channel named "redSharedDataChannel" supplies JobShareData, and the variable list comes from
 * that shared data rather than from a data model. Any other channel becomes the record channel.
 * After every channel has been read, the parameters are parsed into Setting, and
 * ReduceOutputBuilder builds the result from the setting, the record channel and the shared data.
 */
package com.qualara.ac.ebtspe;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspe.base.JobShareData;
import com.qualara.ac.ebtspe.mr.ReduceOutputBuilder;
import com.qualara.ac.ebtspe.setting.ParameterParser;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.ac.ebtspe.setting.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import org.apache.log4j.Logger;

public class EBTSPEReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer, MultiDataPass {
	private static final Logger log = Logger
			.getLogger(EBTSPEReduceComponent.class);

	private ACConstants.State state = ACConstants.State.Loaded;
	private float progress = 0.0F;
	private Parameters parameters;
	private VarList varList = null;
	private Setting setting = new Setting();

	private TraversableBuilder<RecordChannel> inputData = null;
	/**
	 * The output is computed a single time in run. Unlike the mapper, later getRecordChannels
	 * calls return this same object instead of building a new one.
	 */
	private Traversable<? extends RecordChannel> redResult = null;

	private boolean isNoDataMode = false;
	private RecordChannel recordChannel = null;
	private JobShareData jobShareData = null;

	@Override
	public void cancel() {
		this.state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// In no-data mode an empty channel iterator is returned before any state check, so run is
		// never invoked.
		if (this.isNoDataMode) {
			return ComponentUtils.getEmptyChannelIter();
		}

		log.trace("+");
		log.debug("reduce_getRecordChannels()");

		if (this.state == ACConstants.State.Running) {
			log.trace("+");
			log.debug("get_reducer_output");
			// A fresh traversable is built from the stored builder, and the output is computed
			// only on this Running-to-Finished transition.
			run(this.inputData.build());
			this.progress = 1.0F;
			this.state = ACConstants.State.Finished;
			log.trace("-");
		}

		if (this.state == ACConstants.State.Finished) {
			log.trace("-");
			return (redResult);
		} else {
			log.trace("- empty");
			return null;
		}
	}

	@Override
	public float getProgress() {
		return progress;
	}
	
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("ebtspe", "ebtspe_reducer",
				"EBTSPE reducer component",
				SupportedParameter.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.trace("+");
		this.state = ACConstants.State.Initialized;
		this.parameters = parameters;
		this.isNoDataMode = context.isNoDataMode();
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		log.trace("+");
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.trace("+");
		// Input is taken only straight after init. In any other state the call is ignored, and
		// getRecordChannels keeps returning null.
		if (this.state == ACConstants.State.Initialized) {
			this.state = ACConstants.State.Running;
			this.inputData = inputData;
		}
	}

	@Override
	public void release() {

	}

	private void run(Traversable<RecordChannel> iter) {
		log.debug("+");
		RecordChannel ch;
		String name;
		while (iter.hasNext()) {
			ch = iter.next();
			name = ch.getName();
			log.trace("channelName: " + name);
			if (name.equals("redSharedDataChannel")) {
				jobShareData = ACSerializationUtils.readObject(
						JobShareData.class, ch.getRecordIterator().next());
				// The variable list is taken from the mapper's shared data. If this channel never
				// arrives, varList is still null when the parser runs below.
				this.varList = jobShareData.getVarList();
			} else {
				// When there are several non-shared channels, the last one seen is the one passed
				// to ReduceOutputBuilder.
				recordChannel = ch;
			}
		}
		// Parsing waits until the loop ends, so the variable list from the shared channel is
		// available whatever position that channel had in the input.
		ParameterParser parser = new ParameterParser(this.setting,
				this.parameters, this.varList);
		parser.parse();

		// Progress is set to 0.05 here, and getRecordChannels sets it to 1.0 right after run
		// returns.
		this.progress = 0.05F;
		this.redResult = ReduceOutputBuilder.buildOutput(this.setting,
				this.recordChannel, this.jobShareData);
		log.debug("-");
	}
}
