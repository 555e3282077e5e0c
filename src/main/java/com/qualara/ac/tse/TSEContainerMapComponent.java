/*
 * Runs the map stage of univariate statistics for one input and offers the result two ways: one
 * readable container and one custom record channel. setInputContainers optionally reads TSDP
 * settings from the first input container. setInputData then sorts the record channels, validates
 * the settings and runs the statistics, storing the container and record result in fields. The
 * getters only hand those fields out, so setInputContainers must run before setInputData for the
 * TSDP settings to count, and both must run before the output is read.
 */
package com.qualara.ac.tse;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tse.base.TSEUtility;
import com.qualara.ac.tse.exploration.TSEUnivariateStatistics;
import com.qualara.ac.tse.mr.CCFAndUnivariateResult;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.ac.tse.settings.TSESupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;

/**
 * This map component deals with {@link TSEUnivariateStatistics}.
 * Once "setInputData" is called (after TSE-specific properties validation), it handles everything needed for map stage inside
 *
 */
public class TSEContainerMapComponent implements AnalyticComponent, RecordProducer, ContainerProducer {

	private RecordChannel inputRecordChannel;
	private ComponentContext context;
	private MutableParameters parameters;
	private RecordChannel sharedDataChannel;
	/**
	 * Stays null when no input container is given; validation then gets null for the TSDP part.
	 */
	private JSONObject tsdpObject;
	private ReadableContainer outputContainer;
	/**
	 * Shared by every iterator from getContainerChannel, so the container can be handed out only
	 * once for the whole component.
	 */
	private boolean isContainerRead = false;
	private DataModel dm;
	/**
	 * Null until setInputData finishes, so reading record channels earlier wraps a null result.
	 */
	private CCFAndUnivariateResult recordResult = null;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tse", "tse_container_mapper", "mapper component of TSE engine", TSESupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = new MutableParameters(parameters);
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inContainer) {
		// Only the first input container is read; any further containers are ignored.
		Traversable<ContainerChannel> inputContainers = inContainer.build();
		ContainerChannel tsdpContainer = null;
		if (inputContainers.hasNext()) {
			tsdpContainer = inputContainers.next();
		}
		if (null != tsdpContainer){
			tsdpObject = TSEUtility.createTSDPOutput(tsdpContainer);
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			// Custom record channels are dropped first, so only plain data channels reach the name
			// check below.
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				RecordChannel channel = iter.next();
				// The channel named "sharedDataChannel" is kept apart; any other channel becomes
				// the input, and with several such channels the last one wins.
				if (channel.getName().equals("sharedDataChannel")) {
					sharedDataChannel = channel;
				} else {
					inputRecordChannel = channel;
				}
			}
			if (inputRecordChannel == null) {
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}

			dm = inputRecordChannel.getDataModel();

			TSESettings setting = new TSESettings();

			// The variable list comes from the input's data model and the parameters, and it is
			// checked together with the TSDP object.
			VarList varList = VarListHelper.createVarList(dm, parameters);
			setting.parseAndValidateParams(parameters, varList, tsdpObject);
			
			TSEUnivariateStatistics tseUnivarStats = new TSEUnivariateStatistics(setting, varList, context);
			tseUnivarStats.proceedMapRecordChannel(inputRecordChannel);
			
			// A null container marks it as read, so the container iterator reports nothing instead
			// of handing out null.
			outputContainer = tseUnivarStats.getOutputContainer();
			if(null == outputContainer) {
				isContainerRead = true;
			}			
			recordResult = tseUnivarStats.getDataResult();
		} catch (ACException e){
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return new ContainerChannel() {

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {

					@Override
					public boolean hasNext() {
						// Returns true exactly once: the first call flips the shared flag. For
						// example, a second iterator from a new getContainerChannel call returns
						// false straight away.
						if (!isContainerRead) {
							isContainerRead = true;
							return true;
						}
						return false;
					}

					@Override
					public ReadableContainer next() {
						// Does not check hasNext; it returns the stored container on every call.
						return outputContainer;
					}

					@Override
					public float getProgress() {
						// Progress is always reported as complete, since the work was finished in
						// setInputData.
						return 1;
					}
				};
			}

			@Override
			public String getName() {
				return "TSE_UnivariateContainer";
			}
		};
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Wraps the stored map result in a single custom channel named "mapResultsChannel" for the
		// reduce side to read.
		return AFUtils.toTraversable(new CustomRecordChannel[]{RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", "a", recordResult)});
	}
}
