/*
 * Runs as the mapper side of the model-summary selection. It collects the PMML model container and
 * its TCMGraph.json graph from the input containers, and it keeps the record channel named
 * "mapInstructions". On getRecordChannels it parses the settings and hands all of these to
 * OutRecordChannelFactory to produce its output records. Both setters and init must run before
 * getRecordChannels, since that call reads every field they fill.
 */
package com.qualara.ac.tcm.summary;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.summary.output.OutRecordChannelFactory;
import com.qualara.ac.tcm.summary.parameter.ParametersParser;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.ac.tcm.summary.parameter.SupportedParameters;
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

/**
 * Component as mapper implementation
 * 
 **/
public class SummaryMapComponent implements AnalyticComponent, RecordProducer {
    private static final Logger log = Logger.getLogger(SummaryMapComponent.class);
    private Parameters parameters = null;
    private SummarySetting setting = new SummarySetting();
    private RecordChannel instructions = null;
    /**
     * Holds the last PMML container seen in any input channel; stays null when there is none.
     */
    private ReadableContainer tcmXMLContainer = null;
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();

    @Override
    public void cancel() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm", "summary_mapper", "mapper component of TCM models summary", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Only stored here; parsing into setting waits until getRecordChannels.
        this.parameters = parameters;

    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        Traversable<ContainerChannel> containers = inputContainers.build();
        // Walks every container channel and every container in each, whereas the director takes a
        // single channel.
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
                    // Unlike the director, this does no entry-count or series checks; it only
                    // loads the graph.
                    if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)) {
                        tcmXMLContainer = readCont;
                        InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                        if (tcmGraph == null) {
                            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                        }
                        // The inner finally closes the graph stream even if parsing fails, before
                        // the outer finally closes the container.
                        try {
                            targetPredictGraph.fromJSON(tcmGraph);
                        } finally {
                            IOUtils.close(tcmGraph);
                        }
                    }
                } finally {
                    IOUtils.close(readCont);
                }
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {

        // Custom record channels are filtered out first. Among the rest, the last one named
        // "mapInstructions" wins, and instructions stays null if none matches.
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext()) {
            RecordChannel channel = inputChannels.next();
            log.debug("Channel name " + channel.getName());
            if (channel.getName().equals("mapInstructions")) {
                instructions = channel;
            }
        }

    }

    @Override
    public void release() {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Parses on every call into the same setting object, using the parameters stored by init.
        ParametersParser.parse(setting, parameters);
        // The factory receives the instructions, graph and model container exactly as the setters
        // left them, including any that stayed null.
        return OutRecordChannelFactory.createSelectorMapOutChannle(setting, instructions, targetPredictGraph, tcmXMLContainer);
    }
}
