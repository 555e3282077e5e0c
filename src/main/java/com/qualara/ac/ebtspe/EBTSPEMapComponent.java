/*
 * Map-side component that turns its input channels into a single output record channel. On the
 * first getRecordChannels call after setInputData, it reads the channel named
 * "mapSharedDataChannel" as serialized JobShareData. It treats every other channel as the data
 * channel, building the variable list and Setting from that channel's data model and the
 * parameters. MapOutputBuilder then combines the setting, data channel, shared data and variable
 * list into the output. In no-data mode the input is never read and an empty channel iterator is
 * returned.
 */
package com.qualara.ac.ebtspe;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.ebtspe.base.JobShareData;
import com.qualara.ac.ebtspe.mr.MapOutputBuilder;
import com.qualara.ac.ebtspe.setting.ParameterParser;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.ac.ebtspe.setting.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import org.apache.log4j.Logger;

public class EBTSPEMapComponent implements AnalyticComponent, Progressable,
		RecordProducer, MultiDataPass {
	private static final Logger log = Logger
			.getLogger(EBTSPEMapComponent.class);

	/**
	 * The state moves Loaded, then Initialized in init, then Running in setInputData, then
	 * Finished on the first getRecordChannels call. cancel sets Canceled.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private float progress = 0.0F;

	private Parameters parameters;
	private DataModel dataModel = null;
	private VarList varList = null;
	private Setting setting = new Setting();

	private TraversableBuilder<RecordChannel> inputData = null;
	private RecordChannel inputDataRecord = null;
	private JobShareData jobShareData = null;

	private boolean isNoDataMode = false;

	@Override
	public void cancel() {
		this.state = ACConstants.State.Canceled;

	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// This check comes before the state check, so in no-data mode the input is never parsed,
		// whatever the state.
		if (this.isNoDataMode) {
			return ComponentUtils.getEmptyChannelIter();
		}

		log.trace("+");
		log.debug("map_getRecordChannels()");

		// Input is parsed only once. Every call made in Finished state builds a new output channel
		// from the same stored fields.
		if (this.state == ACConstants.State.Running) {
			parseInput();
			progress = 1.0F;
			this.state = ACConstants.State.Finished;
		}

		if (this.state == ACConstants.State.Finished) {
			log.trace("-");
			return (AFUtils.toTraversable(new RecordChannel[] { MapOutputBuilder
					.buildOutput(this.setting, this.inputDataRecord,
							this.jobShareData, this.varList) }));
		} else {
			
			log.trace("- empty");
			// Null is returned before setInputData has run, or after cancel.
			return null;
		}
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("ebtspe", "ebtspe_mapper",
				"EBTSPE mapper component",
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

		// Input is accepted only directly after init. Calls made in any other state are ignored,
		// and the component then never reaches Running.
		if (this.state == ACConstants.State.Initialized) {
			this.state = ACConstants.State.Running;
			this.inputData = inputData;
		}
	}

	@Override
	public void release() {

	}

	private void parseInput() {
		log.trace("+");

		RecordChannel ch;
		String name;
		// Channel order matters. Each non-shared channel replaces the data channel, data model and
		// variable list and parses the parameters again, so the last such channel wins. If no
		// shared channel arrives, jobShareData stays null.
		Traversable<RecordChannel> iter = inputData.build();
		while (iter.hasNext()) {
			ch = iter.next();
			name = ch.getName();
			log.trace("currentChannelName: " + name);
			if (name.equals("mapSharedDataChannel")) {
				this.jobShareData = ACSerializationUtils.readObject(
						JobShareData.class, ch.getRecordIterator().next());
			} else {
				this.inputDataRecord = ch;
				this.dataModel = ch.getDataModel();
				this.varList = VarListHelper.createVarList(this.dataModel,
						this.parameters);
				ParameterParser parser = new ParameterParser(this.setting,
						this.parameters, this.varList);
				parser.parse();
			}
		}

		// Progress is set to 0.05 here, but getRecordChannels raises it to 1.0 immediately after
		// this method returns.
		progress = 0.05F;
		log.trace("-");
	}
}
