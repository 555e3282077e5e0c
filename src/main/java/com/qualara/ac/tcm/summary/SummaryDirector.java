/*
 * Selects the top TCM models for a summary and writes them out as one JSON container.
 * setContainers finds the PMML model container, loads its TCMGraph.json into a
 * TargetPredictorGraph and builds the list of target entry names. getExecutionPlan then returns a
 * ModelSelectorPlan when the targets exceed the configured threshold, or null for a local run.
 * postAnalyze gathers the selection from the plan's map results or from a local
 * ModelSelectorMapper, marks the single iteration done and stores the exported container that
 * getContainerChannel hands on. init must run first, since the parsed setting drives every later
 * step.
 */
package com.qualara.ac.tcm.summary;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.summary.base.SummaryUtils;
import com.qualara.ac.tcm.summary.mr.ModelSelectorMapper;
import com.qualara.ac.tcm.summary.mr.ModelSelectorPlan;
import com.qualara.ac.tcm.summary.output.SelectedModelExporter;
import com.qualara.ac.tcm.summary.parameter.ParametersParser;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.ac.tcm.summary.parameter.SupportedParameters;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SummaryDirector implements IterativeExecutionDirector, ContainerConsumerDirector, ContainerProducerDirector {
    /**
     * Filled by init and setContainers, then read by getExecutionPlan and postAnalyze.
     */
    MutableParameters parameters = null;
    DirectorContext context = null;
    SummarySetting setting = new SummarySetting();
    private ContainerChannel inputContainer;
    private ReadableContainer tcmXMLContainer = null;
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
    private List<ReadableContainer> outputContainer = new ArrayList<>();
    private boolean done = false;
    /**
     * Set only when getExecutionPlan returns a plan; postAnalyze uses it to choose between reading
     * the plan's results and selecting models locally.
     */
    private boolean bStartMR = false;
    /**
     * Entry names of the target series, each ending in ".xml"; its size is what the threshold is
     * compared against.
     */
    private List<String> targetEntryList = new ArrayList<>();

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tcm", "summary", "director component of TCM models summary", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        // The same MutableParameters wrapper is later passed to the plan; parsing fills the shared
        // setting before any other step.
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        ParametersParser.parse(setting, this.parameters);

    }

    /**
     * Builds the MR plan when the number of targets exceeds the threshold; otherwise returns null.
     **/
    @Override
    public ExecutionPlan getExecutionPlan() {
        // Fails fast when the settings yield zero top-N models for the graph's target count, so
        // setContainers must already have loaded the graph.
        if (SummaryUtils.getNumberOfTopN(setting, targetPredictGraph.getAllTargetSeries().size()) == 0) {
            throw new ACException(ACMessages.SETTINGS_ERROR);
        }
        // The comparison is strict: with a threshold of 100, 101 target entries take the plan
        // path, while 100 run locally in postAnalyze.
        if (targetEntryList.size() > setting.getThreshold4MR()) {
            ExecutionPlan plan = new ModelSelectorPlan(parameters, setting, inputContainer, targetEntryList);
            bStartMR = true;
            return plan;
        }
        return null;
    }

    /**
     * Collects the selected models (from the MR job or a local run) and puts them into a container.
     **/
    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        // Set before any work, so finished() reports true after this one call even if a later step
        // throws.
        done = true;
        List<String> selectedModelList = new ArrayList<String>();
        List<Double> modelStatsList = new ArrayList<Double>();
        if (bStartMR) {
            for (DirectorExecutionResults.Result result : previousResults) {
                if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                    RecordChannel rc = result.asRecordChannel();
                    // Only DATA results on the channel named "mapResultsChannel" are read; any
                    // other result is skipped.
                    if (rc.getName().equals("mapResultsChannel")) {
                        RecordIterator seletedIter = rc.getRecordIterator();

                        if (seletedIter == null) {
                            throw new ACException("no map result from AS", ACMessages.RECORD_CHANNEL_ERROR);
                        }

                        // Fills both lists from the map records, using the graph's target count.
                        SummaryUtils.getTopNModelsInfo(setting, seletedIter, targetPredictGraph.getAllTargetSeries().size(), selectedModelList, modelStatsList);
                    }
                }
            }
        } else {
            // Local path: runs the selection in-process against the PMML container, the graph and
            // the target entry list.
            ModelSelectorMapper mapper = new ModelSelectorMapper(setting, tcmXMLContainer, targetPredictGraph, targetEntryList);
            mapper.selectModels();
            mapper.getSelectModel(selectedModelList, modelStatsList);
        }

        // Either path must yield at least one model; an empty list is raised as an error.
        if (selectedModelList.size() == 0) {
            throw new ACException("bad result in mapper", ACMessages.RECORD_CHANNEL_ERROR);
        }
        MetaData metaData = Utility.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN);
        WritableContainer writableContainer = context.getContainerService().buildContainer("ModelsSummay", metaData);
        writableContainer.open();
        SelectedModelExporter exporter = new SelectedModelExporter(selectedModelList);
        exporter.exportJson(writableContainer);
        // Closed before being turned readable, so the JSON is fully written before the container
        // joins the output list.
        IOUtils.close(writableContainer);
        outputContainer.add(writableContainer.asReadableContainer());
        // The results pass through unchanged; the summary itself travels through the container
        // channel.
        return previousResults;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        this.inputContainer = containerChannel;
        ReadableContainer tcmXMLCon = null;
        // Each container in the channel is opened and closed in turn, and only those with the PMML
        // XML mime type are inspected.
        ContainerIterator it = containerChannel.getContainerIterator();
        while (it.hasNext()) {
            ReadableContainer readCont = it.next();
            readCont.open();
            try {
            MetaData metaData = readCont.getMetaData();
            String mimeType = metaData.getAttribute("mime-type");
            if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)) {
                Set<String> entryList = readCont.getEntriesSet();
                int entrySize = entryList.size();
                // A PMML container with three or fewer entries is rejected as an invalid TCM XML.
                if (entrySize <= 3) {
                    throw new ACException(Messages.INVALID_TCM_XML);
                }

                InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                if (tcmGraph == null) {
                    throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                }
                targetPredictGraph.fromJSON(tcmGraph);

                List<String> targetList = targetPredictGraph.getAllTargetSeries();
                // Normalises each name: target "sales" becomes "sales.xml", while "sales.xml"
                // stays as is. Names from more than one PMML container pile up in the same list.
                for (String target : targetList) {
                    if (!target.endsWith(".xml")) {
                        targetEntryList.add(target + ".xml");
                    } else {
                        targetEntryList.add(target);
                    }
                }

                IOUtils.close(tcmGraph);
                // Kept as the model container; a later PMML container in the same channel replaces
                // it.
                tcmXMLCon = readCont;
                
                List<String> allSeries = targetPredictGraph.getAllSeries();
                // Every series in the graph, not only the targets, must have an entry named
                // exactly series + ".xml".
                for (String series : allSeries) {
                    if (!entryList.contains(series + ".xml")) {
                        throw new ACException(Messages.INVALID_TCM_XML);
                    }                    
                }
            }
            } finally {
                IOUtils.close(readCont);
            }
            // This holds the PMML container found above, once found, whatever containers follow it.
            tcmXMLContainer = tcmXMLCon;
        }
        // A channel with no PMML container at all is an error, raised only after every container
        // has been scanned.
        if (tcmXMLCon == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }

    @Override
    public boolean finished() {
        return done;
    }

    @Override
    public int getNumIterationsHint() {
        // One pass only: the director plans once, and postAnalyze ends the run.
        return 1;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Built from outputContainer on each call, so it holds the summary only after postAnalyze
        // has run.
        return SummaryUtils.createContainerChanngel("TCM_summary_OutputContainerChannel", outputContainer);

    }
}
