/*
 * Serves the reduce side in the same way as the map component. It loads the same model artefacts
 * from a PMML-typed container and keeps a data-bin container. It takes its input variable list and
 * shared state from one serialized TCMScoreSharedData record on the DataParallelReduceSharedData
 * channel, not from a record channel's data model; every other channel becomes the input records.
 * Settings are built lazily inside whichever getter runs first, from fields filled by init and
 * both setInput methods, so those calls must come first. In re-estimate mode one mapper runs
 * reEstimate2 once and serves both getters.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.mapper.TCMReestimateMapper;
import com.qualara.ac.tcm.score.mr.MRJobType;
import com.qualara.ac.tcm.score.mr.MapReduceFactory;
import com.qualara.ac.tcm.score.mr.OutContainerChannelFactory;
import com.qualara.ac.tcm.score.mr.OutRecordChannelFactory;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
import com.qualara.ac.tcm.score.parameter.ParametersParser;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class TCMScoreReduceComponent implements AnalyticComponent, RecordProducer, ContainerProducer {
	private static final Logger log = Logger.getLogger(TCMScoreReduceComponent.class);
	
	/**
	 * Wraps the framework parameters passed to init; createSettings receives this wrapper.
	 */
	private MutableParameters parameters = null;
	private TCMScoreSettings settings = null;
	private ComponentContext context = null;
	
	/**
	 * Ends up as the last channel that is not the shared-data channel, once custom channels are
	 * filtered out.
	 */
	private RecordChannel inputRecordChannel = null;
	private ReadableContainer tcmXMLContainer = null;
	private ReadableContainer tsdpContainer = null;
	
	private StatXMLParser statXMLParser = null;
	private TSDPOutput tsdpOutput = null;
	private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
	
	/**
	 * Taken from the shared data and not built from a channel, so it stays null when no
	 * DataParallelReduceSharedData channel arrives.
	 */
	private VarList inputDataVarList = null;
	private VarList builtModelDataVarList = null;
	
	/**
	 * Deserialized from the first record of the shared-data channel, then handed to the
	 * re-estimate mapper and to createReduceOutput.
	 */
	private TCMScoreSharedData sharedData = null;
	/**
	 * Built on the first re-estimate request in either getter and reused, so reEstimate2 runs only
	 * once.
	 */
	private TCMReestimateMapper reestimateMapper = null;
	
	private boolean isSettingParsed = false;
	
	public TCMScoreReduceComponent(){
	}

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Settings are built inline here and again in getContainerChannel; the flag keeps it to a
		// single build.
		if(!isSettingParsed){
			settings = ParametersParser.createSettings(
					parameters, tsdpOutput, 
					inputDataVarList, 
					builtModelDataVarList,
					targetPredictGraph);
			isSettingParsed = true;
		}

		if(settings.getCurJobType() == MRJobType.RE_ESTIMATE){
			if(reestimateMapper == null){
				// The mapper gets the shared data object where the map side passes an instruction
				// entry list, and it runs reEstimate2, not reEstimate.
				reestimateMapper = new TCMReestimateMapper(settings, context, inputDataVarList,
						builtModelDataVarList, sharedData, tcmXMLContainer, 
						tsdpContainer, inputRecordChannel);
				reestimateMapper.reEstimate2();
			}			
			return OutRecordChannelFactory.createReestimateOutChannel(reestimateMapper);			
		}
		// Outside re-estimate mode, record output comes from the reduce factory, which receives
		// the shared data and the graph.
		return MapReduceFactory.createReduceOutput(settings,
				inputDataVarList, inputRecordChannel,
				sharedData, targetPredictGraph,
				tcmXMLContainer, builtModelDataVarList);
	}

	@Override
	public ContainerChannel getContainerChannel() {
		if(!isSettingParsed){
			settings = ParametersParser.createSettings(
					parameters, tsdpOutput, 
					inputDataVarList, 
					builtModelDataVarList,
					targetPredictGraph);
			isSettingParsed = true;
		}

		if(settings.getCurJobType() == MRJobType.RE_ESTIMATE){
			if(reestimateMapper == null){
				reestimateMapper = new TCMReestimateMapper(settings, context, inputDataVarList,
						builtModelDataVarList, sharedData, tcmXMLContainer, 
						tsdpContainer, inputRecordChannel);
				reestimateMapper.reEstimate2();
			}			
			return OutContainerChannelFactory.outputReestimateContainer(reestimateMapper);			
		}		
		// Container output uses the same map-side factory; null takes the place of the
		// instructions channel that the map component passes.
		return MapReduceFactory.createMapContainerChannelOutput(settings, 
				context, inputDataVarList, 
				builtModelDataVarList, inputRecordChannel, null, 
				tcmXMLContainer, tsdpContainer);	
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tcm", "tcm_score_reducer",
				"tcm score reducer component", TCMScoreSupportedParameters.getSupportedParameters());
	}	

	@Override
	public void init(ComponentContext componentContext, Parameters params) {
		this.context = componentContext;
		this.parameters = new MutableParameters(params);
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
				readCont.open();
				try {
				MetaData metaData = readCont.getMetaData();
				String mimeType = metaData.getAttribute("mime-type");
				// A PMML container supplies all three model artefacts; a later PMML container
				// replaces what an earlier one set.
				if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)) {
					tcmXMLContainer = readCont;
					
					InputStream statXMLStream = null;
					statXMLStream = readCont
							.getEntry("StatXML.xml").getData();
					
					if (statXMLStream == null) {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}
					statXMLParser = new StatXMLParser(statXMLStream);
					// Built from the model's data model and parameters, separate from the
					// shared-data variable list.
					builtModelDataVarList = VarListHelper.createVarList(statXMLParser.getDataModel(),
							statXMLParser.getParameters());
					IOUtils.close(statXMLStream);
					
					InputStream tcmGraph = readCont.getEntry("TCMGraph.json")
							.getData();
	
					if (tcmGraph == null) {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
					// Fills the graph created at field initialisation in place.
					targetPredictGraph.fromJSON(tcmGraph);
					IOUtils.close(tcmGraph);
					
					InputStream tsdpOutputInstream = readCont.getEntry("TSDPOutput.json")
							.getData();
					if (tsdpOutputInstream == null) {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
					// This stream is closed after parsing, as in the map component.
					tsdpOutput = new TSDPOutput(tsdpOutputInstream, false);
					IOUtils.close(tsdpOutputInstream);
					
				} else if (MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType().equals(mimeType)) {
					InputStream tsdpOutputInstream = readCont.getEntry("TSDPOutput.json")
							.getData();
					if (tsdpOutputInstream == null) {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
					// Only presence of TSDPOutput.json is checked; the stream is closed and the
					// container is kept for later use.
					IOUtils.close(tsdpOutputInstream);
					tsdpContainer = readCont;
				}
				} finally {
					// Closes each container whether or not an entry was missing.
					IOUtils.close(readCont);
				}
			}
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom record channels are removed before the name check.
		Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
		while (inputChannels.hasNext()) {
			RecordChannel channel = inputChannels.next();
			// The channel is matched by name, and only its first record is read, with next().
			if (channel.getName().equals("DataParallelReduceSharedData")) {
				RecordIterator iter = channel.getRecordIterator();				
				sharedData = ACSerializationUtils.readObject(TCMScoreSharedData.class,
						iter.next());
				// The input variable list is taken from the deserialized object.
				inputDataVarList = sharedData.getVarList();
			}else{
				// If several non-shared-data channels arrive, the last one is kept.
				inputRecordChannel = channel;
			}
		}
	}

}
