/*
 * Runs on the data-parallel map side of TCM scoring. setInputContainers reads the model
 * container's StatXML, target-predictor graph and TSDP output. setInputData separates the
 * shared-data channel from the input data channel. getRecordChannels combines all of these into
 * scoring settings and builds the mapper's output channels. Because it uses what both setters
 * filled in, getRecordChannels must come after them, and init must come before setInputData, which
 * builds the input variable list with the stored parameters.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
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
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * 
 * Data parallel MapReduce mapper component for TCM scoring.
 * 
 */
public class TCMScoreDataParallelMapComponent implements AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger.getLogger(TCMScoreDataParallelMapComponent.class);


    private ComponentContext context = null;
    private Parameters parameters = null;

    private TCMScoreSettings settings = null;
    // input channel, which contains input data for tcm algorithm begin.
    private RecordChannel inputRecordChannel = null;

    private RecordChannel sharedDataChannel = null;

    private ReadableContainer tcmXMLContainer = null;
    // TCM XML parser to get the basic parameters like data model for the model, target list, etc.
    private StatXMLParser statXMLParser = null;
    // time series dp procedure output.
    private TSDPOutput tsdpOutput = null;
    // TargetPredictGraph struct.
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
    private VarList inputDataVarList = null;
    private VarList builtModelDataVarList = null;
    
    @Override
    public void cancel() {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Settings are built here instead of in init because they need the TSDP output, both
        // variable lists and the graph filled in by the two setters; the max lag comes from the
        // model's StatXML.
        settings = ParametersParser.createSettings(this.parameters, this.tsdpOutput, this.inputDataVarList, this.builtModelDataVarList, this.targetPredictGraph);
        settings.setMaxLag(this.statXMLParser.getLag());
        // The output channels read the input and shared-data channels chosen in setInputData, and
        // either one stays null if no matching channel arrived.
        return OutRecordChannelFactory.createDataParallelMapOutChannle(settings,
            this.inputDataVarList,
            this.targetPredictGraph,
            this.inputRecordChannel,
            this.sharedDataChannel,
            this.builtModelDataVarList);
    }

    @Override
    public float getProgress() {
        return 0.0f;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm",
            "tcm_score_dataParallel_mapper",
            "tcm score data parallel mapper component",
            TCMScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = parameters;
        
    }

    /**
     * Read input container, get statXML, TCM graph and TSDP Output.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Every container in every channel is opened and closed, but only one whose mime-type
        // attribute is the PMML XML type is parsed; a later such container overwrites the parser,
        // the built model variable list and the TSDP output.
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

                if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)) {
                    this.tcmXMLContainer = readCont;
                    
                    log.debug(readCont.getEntriesSet());
                    InputStream statXMLStream = null;
                    // Three entries are required: StatXML.xml for the lag, data model and
                    // parameters, TCMGraph.json for the target-predictor graph, and
                    // TSDPOutput.json; a null stream for any of them throws ACException.
                    statXMLStream = readCont.getEntry("StatXML.xml").getData();
                    if (statXMLStream == null) {
                        throw new ACException(ACMessages.XML_PARSE_ERROR);
                    }
                    this.statXMLParser = new StatXMLParser(statXMLStream);
                    
                    // The built model's variable list comes from the StatXML data model and
                    // parameters, kept apart from the input data's list built in setInputData.
                    builtModelDataVarList = VarListHelper.createVarList(statXMLParser.getDataModel(), statXMLParser.getParameters());
                    IOUtils.close(statXMLStream);
                    InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                    if (tcmGraph == null) {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    this.targetPredictGraph.fromJSON(tcmGraph);
                    IOUtils.close(tcmGraph);
                    InputStream tsdpOutputInstream = readCont.getEntry("TSDPOutput.json").getData();
                    if (tsdpOutputInstream == null) {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    this.tsdpOutput = new TSDPOutput(tsdpOutputInstream, false);
                    IOUtils.close(tsdpOutputInstream);
                }
                } finally {
                    // Runs for every container, including containers of other types and ones whose
                    // parsing threw.
                    IOUtils.close(readCont);
                }

            }
        }
    }

    /**
     * 
     * Read the input data.
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are dropped first. Of the rest, the channel named
        // DataParallelMapSharedData carries the shared data, and any other becomes the input data
        // channel, with a later one replacing an earlier one.
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext()) {
            RecordChannel channel = inputChannels.next();
            log.debug("Channel name " + channel.getName());
            if (channel.getName().equals("DataParallelMapSharedData")) {
                this.sharedDataChannel = channel;
            } else {
                this.inputRecordChannel = channel;
                // Uses the parameters stored by init, so init must come before this call.
                this.inputDataVarList = VarListHelper.createVarList(channel.getDataModel(), parameters);
            }

        }
        
    }

    @Override
    public void release() {
    }

}
