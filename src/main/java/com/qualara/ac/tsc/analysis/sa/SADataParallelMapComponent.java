/*
 * Produces the output record channel for one mapper in a data-parallel SA run. The input setters
 * gather state into fields: setInputContainers separates the single-entry TSDP output container
 * from the multi-entry time series container, and setInputData separates the shared-data channel
 * from the main data channel. getRecordChannels then combines these fields with the parameters
 * stored by init into an SASettings and returns one of two channels from OutRecordChannelFactory.
 * It relies on init and both setters having run first, since it reads context, tsContainer and
 * inputTsdpOutput directly.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.analysis.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.analysis.parameter.ParameterParser;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.analysis.parameter.SASupportedParameters;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class SADataParallelMapComponent implements AnalyticComponent, Progressable, RecordProducer {

	private static Logger log = Logger.getLogger(SADataParallelMapComponent.class);

	private ComponentContext context = null;

	private Parameters parameters = null;

	private SASettings settings = null;

	private ReadableContainer tsContainer = null;

	private ContainerParser conParser = null;

	/**
	 * Parsed from the TSDPOutput.json entry of the single-entry container; if no such container
	 * arrives it stays null and getRecordChannels throws.
	 */
	private TSDPOutput inputTsdpOutput = null;

	private RecordChannel recordChannel = null;

	/**
	 * Passed on only in the branch where a valid target position is already known.
	 */
	private RecordChannel sharedDataChannel = null;

	private DataModel dataModel = null;

	/**
	 * Stays null when no main data channel arrives; the time point count is then not taken from
	 * the input data.
	 */
	private VarList inputDataVarList = null;

	private VarList builtModelVarList = null;

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		conParser = new ContainerParser(tsContainer);
		// The parser and the built-model variable list are created before the null check, so a
		// container without a TSDP output still gets parsed before the exception.
		builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);
		if (conParser.getTsdpOutput() == null || inputTsdpOutput == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		settings = new SASettings();
		// The framework message service is wrapped so that the parameter parser can report
		// problems through it.
		ACMessageService acMsgSrv = new ACMessageService(context.getMessageService());
		ParameterParser.parseSASettings(settings, parameters, inputTsdpOutput, builtModelVarList, inputDataVarList,
				conParser, acMsgSrv);

		if (inputDataVarList != null) {
			// figure out the number of time points
			ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder();
			settings.setNumOfTimePoints(encoder.getElementCount());
		}
		// index in built model.
		int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
		settings.setTsIndex(index);

		// if it is not last value, then it has future values.
		if (index < settings.getNumOfTimePoints() - 1) {
			settings.setHasFutureValues(true);
		}

		// if the raw data has been encoded.
		settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());

		// no valid target position known yet, so search for the time point.
		if (settings.getLastTargetValidPos() == -1) {
			// -1 means no valid target position is known yet, so the searching channel is
			// returned; it takes neither the shared-data channel nor the container.
			return OutRecordChannelFactory.createDataParallelSearchTimePointMapOutChannel(settings, inputDataVarList,
					builtModelVarList, recordChannel);
		} else {
			return OutRecordChannelFactory.createDataParallelMapOutChannel(settings, inputDataVarList, builtModelVarList,
					recordChannel, sharedDataChannel, tsContainer, conParser);
		}
	}

	@Override
	public float getProgress() {

		return 0;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "sa_data_parallel_mapper",
				"SA data parallel mapper component of of time series engine", SASupportedParameters
						.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Only stored here; all parsing is deferred to getRecordChannels.
		this.context = context;
		this.parameters = parameters;
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> containers = inputContainers.build();
		while (containers.hasNext()) {
			ContainerChannel containerChannel = containers.next();
			log.debug("Container channel name: " + containerChannel.getName());
			ContainerIterator it = containerChannel.getContainerIterator();
			while (it.hasNext()) {
				ReadableContainer readCont = it.next();
				// Opened so that its entry set can be inspected.
				readCont.open();
				log.debug("Readable container name: " + readCont.getName());
				// A container with at most one entry holds the TSDP output;
				// otherwise it is the time series container.
				if (readCont.getEntriesSet().size() <= 1) {
					InputStream is = readCont.getEntry("TSDPOutput.json").getData();
					if (is != null) {
						// If several TSDP containers arrive, each one overwrites the previous
						// result, so the last one is kept.
						inputTsdpOutput = new TSDPOutput(is, true, true);
						IOUtils.close(readCont);
					} else {
						IOUtils.close(readCont);
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
				} else {
					// save the container info.
					IOUtils.close(readCont);
					// If several multi-entry containers arrive, only the last one is kept.
					tsContainer = readCont;
				}
			}
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom record channels are filtered out before the names are matched.
		Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
		while (inputChannels.hasNext()) {
			RecordChannel channel = inputChannels.next();
			if (channel.getName().equals("DataParallelMapSharedData")) {
				sharedDataChannel = channel;
			} else {
				// Any other channel becomes the main data channel; if there are several, the last
				// one wins and its data model is used to build the variable list.
				recordChannel = channel;
				inputDataVarList = VarListHelper.createVarList(channel.getDataModel(), parameters);
			}
		}
	}

}
