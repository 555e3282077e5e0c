/*
 * Loads a model from its input containers and sorts the record channels it is given, then serves
 * output from the first request onward. setInputContainers takes the StatXML-derived variable
 * list, the target/predictor graph and the TSDPOutput from a PMML-typed container, and keeps a
 * data-bin container. setInputData sorts record channels by name. Settings are built lazily from
 * fields that init and both setInput methods fill, so those calls must come before
 * getRecordChannels or getContainerChannel. In re-estimate mode one TCMReestimateMapper is
 * created, run once and shared by both output getters; in any other mode output comes from
 * MapReduceFactory.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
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
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.ac.tcm.score.mr.MapReduceFactory;
import com.qualara.ac.tcm.score.mr.OutContainerChannelFactory;
import com.qualara.ac.tcm.score.mr.OutRecordChannelFactory;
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

public class TCMScoreMapComponent implements AnalyticComponent, RecordProducer, ContainerProducer {
	private static final Logger log = Logger.getLogger(TCMScoreMapComponent.class);
	
	/**
	 * Set only by init and handed to the re-estimate mapper and the container output factory.
	 */
	private ComponentContext context = null;
	private Parameters parameters = null;
	private TCMScoreSettings settings = null;
	
	private RecordChannel inputRecord = null;
	private RecordChannel sharedData = null;
	private RecordChannel instructions = null;
	/**
	 * Holds the last container whose mime-type is PMML XML; it stays null if none arrives and is
	 * passed on as it is to the output factories.
	 */
	private ReadableContainer tcmXMLContainer = null;
	/**
	 * Holds the last data-bin container, or null if none arrives.
	 */
	private ReadableContainer tsdpContainer = null;
	
	/**
	 * Used only inside setInputContainers to derive builtModelDataVarList.
	 */
	private StatXMLParser statXMLParser = null;
	private TSDPOutput tsdpOutput = null;
	/**
	 * Created up front because fromJSON fills this instance in place; if no PMML container
	 * arrives, this empty graph is what reaches the settings and factories.
	 */
	private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
	
	/**
	 * Built from the data model of the channel that is neither instructions nor shared data, using
	 * the parameters given to init.
	 */
	private VarList inputDataVarList = null;
	private VarList builtModelDataVarList = null;
	
	/**
	 * Created on the first re-estimate output request and reused, so reEstimate runs only once
	 * across both getters.
	 */
	private TCMReestimateMapper reestimateMapper = null;
	
	/**
	 * Lets settings be built once, whichever getter is called first.
	 */
	private boolean isSettingParsed = false;
	
	public TCMScoreMapComponent(){
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tcm", "tcm_score_mapper",
				"tcm score mapper component", TCMScoreSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
		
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
				// The mime-type attribute picks the branch; a container of any other type is
				// skipped but still closed by the finally block.
				String mimeType = metaData.getAttribute("mime-type");
				if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)) {
					tcmXMLContainer = readCont;
					
					InputStream statXMLStream = null;
					statXMLStream = readCont
							.getEntry("StatXML.xml").getData();
					
					if (statXMLStream == null) {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}
					
					statXMLParser = new StatXMLParser(statXMLStream);
					// This variable list comes from the model's own data model and parameters, not
					// from the parameters given to init.
					builtModelDataVarList = VarListHelper.createVarList(statXMLParser.getDataModel(),
							statXMLParser.getParameters());
					IOUtils.close(statXMLStream);
					
					InputStream tcmGraph = readCont.getEntry("TCMGraph.json")
							.getData();
	
					if (tcmGraph == null) {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
					targetPredictGraph.fromJSON(tcmGraph);
					IOUtils.close(tcmGraph);
					
					InputStream tsdpOutputInSteam = readCont.getEntry("TSDPOutput.json")
							.getData();
					if (tsdpOutputInSteam == null) {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
					tsdpOutput = new TSDPOutput(tsdpOutputInSteam, false);
					IOUtils.close(tsdpOutputInSteam);
					
				}else if (MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType().equals(mimeType)) {
					InputStream tsdpOutputInSteam = readCont.getEntry("TSDPOutput.json")
							.getData();
					if (tsdpOutputInSteam == null) {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}
					IOUtils.close(tsdpOutputInSteam);
					// Only the container is kept; its TSDPOutput.json stream is not read here.
					tsdpContainer = readCont;
				} 
				} finally {
					// Runs for every container, also when a missing entry throws, so an exception
					// leaves no container open.
					IOUtils.close(readCont);
				}
			}
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom record channels are dropped first, so only the rest are matched by name below.
		Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
		while (inputChannels.hasNext()) {
			RecordChannel channel = inputChannels.next();
			log.debug("Channel name " + channel.getName());
			if (channel.getName().equals("mapInstructions")) {
				instructions = channel;
			} else if(channel.getName().equals("mapSharedData")){
				sharedData = channel;
				
			} else {
				// Any other name counts as the input data; if several such channels arrive, the
				// last one sets both fields.
				inputRecord = channel;
				inputDataVarList = VarListHelper.createVarList(channel.getDataModel(), parameters);
			}
		}
	}

	@Override
	public void release() {
		
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if(!isSettingParsed){
			parserSetting();
			isSettingParsed = true;
		}
		// The job type comes from the parsed settings; any value other than RE_ESTIMATE takes the
		// map output path.
		if(settings.getCurJobType() == MRJobType.RE_ESTIMATE){
			if(reestimateMapper == null){
				// Reads one MapInstruction from the mapInstructions channel; only its entry list
				// is handed to the mapper.
				MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);
				reestimateMapper = new TCMReestimateMapper(
						settings,
						context, inputDataVarList, 
						builtModelDataVarList,
						instruction.getEntryList(),
						tcmXMLContainer,
						tsdpContainer,
						inputRecord);
				reestimateMapper.reEstimate();
			}
			return OutRecordChannelFactory.createReestimateOutChannel(reestimateMapper);
					
		}else{
			// create output channel in map argument
			return MapReduceFactory.createMapRecordChannelOutput(
					settings, inputDataVarList, targetPredictGraph, 
					inputRecord, sharedData, instructions,tcmXMLContainer, builtModelDataVarList);
		}
	}

	@Override
	public ContainerChannel getContainerChannel() {
		if(!isSettingParsed){
			parserSetting();
			isSettingParsed = true;
		}

		if(settings.getCurJobType() == MRJobType.RE_ESTIMATE){
			if(reestimateMapper == null){
				MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);
				reestimateMapper = new TCMReestimateMapper(
						settings,
						context, inputDataVarList, 
						builtModelDataVarList,
						instruction.getEntryList(),
						tcmXMLContainer,
						tsdpContainer,
						inputRecord);
				reestimateMapper.reEstimate();
			}
			return OutContainerChannelFactory.outputReestimateContainer(reestimateMapper);
			
		}else{
			// create output channel in map argument
			return MapReduceFactory.createMapContainerChannelOutput(
					settings, context, inputDataVarList,
					builtModelDataVarList, inputRecord,
					instructions, tcmXMLContainer, tsdpContainer);
		}
	}

	/**
	 * Reads tsdpOutput, both variable lists and the graph, so its result reflects the inputs only
	 * once setInputContainers and setInputData have run; before that those fields are null or
	 * empty.
	 */
	private void parserSetting(){
		settings = ParametersParser.createSettings(
				parameters, tsdpOutput, 
				inputDataVarList,
				builtModelDataVarList,
				targetPredictGraph);
	}
}
