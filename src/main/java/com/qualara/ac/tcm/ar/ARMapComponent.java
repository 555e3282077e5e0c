/*
 * Runs the mapper side of the AR forecast in the analytic framework. It collects a fitted model
 * container and the mapper's input channels, then produces forecast and status record channels.
 * init has to come before setInputData, because setInputData builds the input variable list from
 * the stored parameters. setInputContainers and setInputData fill the fields that
 * getRecordChannels later reads. getRecordChannels combines the parameters, the model's TSDP
 * output, the input variable list and the target-predictor graph into an ARSetting, then hands
 * everything to OutRecordChannelFactory, which runs the forecast at once.
 */
package com.qualara.ac.tcm.ar;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.ar.output.OutRecordChannelFactory;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.ar.parameter.ParametersParser;
import com.qualara.ac.tcm.ar.parameter.SupportedParameters;
import com.qualara.ac.tcm.i18n.Messages;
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
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class ARMapComponent implements AnalyticComponent, RecordProducer{
   
	private static final Logger log = Logger.getLogger(ARMapComponent.class);
	private Parameters parameters = null;  //algorithmic parameters for AR
	private ARSetting settings = null;
	private RecordChannel inputRecord = null;  //input channel		
	private RecordChannel instructions = null; //mapper assigned series for AR mapper	
	/**
	 * Keeps a reference to the PMML container even though setInputContainers closes it in its
	 * finally block; it is passed on to the forecast mapper in getRecordChannels.
	 */
	private ReadableContainer tcmXMLContainer = null; //tcmxml model	
	private StatXMLParser statXMLParser = null;
	
	private TSDPOutput tsdpOutput = null;
	/**
	 * Created up front so fromJSON can fill it in place; if no PMML container arrives,
	 * getRecordChannels passes this empty graph.
	 */
	private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();	
	private VarList inputDataVarList = null;
	private VarList builtModelDataVarList = null;
	
	@Override
	public void cancel() {
		
		
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		
		// The module "tcm" and id "ar_mapper" must match the ids ForecastMRPlan uses in
		// getMapperTargetComponent and createMapComponents, or the plan cannot find this
		// component.
		return new ACComponentDescriptor(
				"tcm",
			    "ar_mapper",
				"mapper component of TCM AR calculator",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> containers = inputContainers.build();
		while (containers.hasNext()) {
			ContainerChannel containerChannel = containers.next();
			log.debug("Container channel name: " + containerChannel.getName());
			ContainerIterator it = containerChannel.getContainerIterator();
			while (it.hasNext()) {
					ReadableContainer readCont = it.next();
					// Every container is opened and then closed in the finally block, whether or
					// not it matches the PMML mime type.
					readCont.open();
					try {
					MetaData metaData = readCont.getMetaData();
					String mimeType = metaData.getAttribute("mime-type");
					// Only containers whose "mime-type" metadata equals the PMML type are read; if
					// several match, the last one's model data overwrites the earlier ones.
					if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)){
						tcmXMLContainer = readCont; // tcmxml container load
							
			            InputStream statXMLStream = null;   					
						// StatXML.xml, TCMGraph.json and TSDPOutput.json are all required; a null
						// stream for any of them throws ACException before the later entries are
						// read.
						statXMLStream = readCont.getEntry("StatXML.xml").getData();
						if (statXMLStream == null) {
							throw new ACException(ACMessages.XML_PARSE_ERROR);
						}
						statXMLParser = new StatXMLParser(statXMLStream);
						// Describes the data as the model was built, taken from the StatXML data
						// model and its parameters rather than from the live input channel.
						builtModelDataVarList = VarListHelper.createVarList(statXMLParser.getDataModel(), statXMLParser.getParameters());
						IOUtils.close(statXMLStream);
						//Json target predictor Graph
						InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
						if (tcmGraph == null) {
							throw new ACException(Messages.INVALID_INPUT_CONTAINER);
						}
						targetPredictGraph.fromJSON(tcmGraph);
						IOUtils.close(tcmGraph);
							
						InputStream tsdpOutputInSteam = readCont.getEntry("TSDPOutput.json").getData();
						if (tsdpOutputInSteam == null) {
							throw new ACException(Messages.INVALID_INPUT_CONTAINER);
						}
						tsdpOutput = new TSDPOutput(tsdpOutputInSteam, false);
						IOUtils.close(tsdpOutputInSteam);
					}
					} finally {
						IOUtils.close(readCont);
					}
			}			
	    }
		
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
		while (inputChannels.hasNext()) {
			RecordChannel channel = inputChannels.next();
			log.debug("Channel name " + channel.getName());
			// Routes by channel name; "mapInstructions" is the name
			// ForecastMRPlan.getMapperInstructions gives to each mapper's slice of entry names.
			if (channel.getName().equals("mapInstructions")) {
				instructions = channel;				
			} else if (channel.getName().equals("mapSharedData")){
				//shared data channel is not used by this mapper
			}
			else { //Get Input Record	
				// Any channel that is neither instructions nor shared data is taken as the input
				// records; if there are several, the last one wins.
				inputRecord = channel;
				// Uses the parameters stored by init, so init must already have run.
				inputDataVarList = VarListHelper.createVarList(channel.getDataModel(),
						parameters);
			}			
	    }
		
	}

	@Override
	public void release() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {                          
		// Settings are rebuilt on every call from state gathered by the two setInput methods; the
		// second argument is passed as null.
		settings = ParametersParser.createSetting(parameters, null, tsdpOutput, inputDataVarList, targetPredictGraph);
	    // The factory runs the whole forecast inside this call, so the mapper's work happens here
	    // rather than while records are iterated.
	    return OutRecordChannelFactory.createForecastMapOutChannel(settings,
               inputDataVarList,
               inputRecord,
               instructions,
               tcmXMLContainer,
               builtModelDataVarList
             );		
       }

}
