package com.qualara.ac.tree.chaid;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tree.chaid.base.ProgressReport;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.ParametersParser;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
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
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ChaidComponent This component runs the CHAID algorithm
 *
 *
 */
public class ChaidComponent implements AnalyticComponent, ContainerProducer, Progressable {
    private static final Logger log = Logger.getLogger(ChaidComponent.class);
    /**
     * Component context
     */
    private ComponentContext context = null;
    /**
     * Analytic parameters
     */
    private Parameters parameters = null;
    /**
     * Record channel
     */
    private RecordChannel recordChannel = null;
    /**
     * Data model
     */
    private DataModel dataModel = null;
    /**
     * Variable list
     */
    private VarList varList = null;
    /**
     * Component state
     */
    private State state = State.Loaded;
    /**
     * Cancel information
     */
    private CancelInfo cancelInfo = new CancelInfo();
    /**
     * Progress instance
     */
    private ProgressReport progress = new ProgressReport(61.0F);
    /**
     * Container to hold PMML and StatXML outputs
     */
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();
    /**
     * Holds all setting obtained from the analytic parameters
     */
    private Settings setting = new Settings();
    /**
     * Tracks total elapsed time
     */
    private long elapsedTime = 0;

    /**
     * As part of AnalyticComponent interface. Handle cancel.
     */
    @Override
    public void cancel() {
        state = State.Canceled;
        cancelInfo.setCancel();
    }

    /**
     * Get descriptor
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tree", "chaid_", "CHAID tree engine",
                SupportedParameters.getSupportedParameters());
    }

    /**
     * Initialize component
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = parameters;
        state = State.Initialized;
        // This field holds the start timestamp until release subtracts it to log the run duration
        // in seconds.
        elapsedTime = System.currentTimeMillis();
    }

    /**
     * Clean resource
     */
    @Override
    public void release() {
        long t = (System.currentTimeMillis() - elapsedTime) / 1000;
        log.debug("elapsed time: " + t + " seconds");
    }

    /**
     * Set input container (unused)
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    /**
     * Set input data
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.debug("setInputData()");
        try {
            Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
            // Custom record channels are filtered out first, so only a real data channel can
            // supply the records; if none is left, the component fails.
            if (!it.hasNext()) {
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
            recordChannel = it.next();
            // get data model
            dataModel = recordChannel.getDataModel();
            // create VarList instance
            varList = VarListHelper.createVarList(dataModel, parameters);
            // check if input datamodel contain record
            if (!recordChannel.getRecordIterator().hasNext()) {
                // An input with no records is reported as an error rather than producing an empty
                // tree.
                throw new ACException(ACMessages.RECORD_NO_RECORD);
            }

            // parse parameters to store each relevant value to setting member
            // variable
            ParametersParser.parse(setting, parameters, varList);

            // run local mode
            runLocalMode();
        } catch (ACException e) {
            // any errors are caught by this part
            state = State.Failed;
            // Errors are reported through the framework and not rethrown, so setInputData always
            // returns normally.
            Utility.reportErrorToAF(e, "setInputData", log);
        } catch (Exception e) {
            state = State.Failed;
            Utility.reportErrorToAF(new ACException(e, ACMessages.UNKNOWN_ERROR), "setInputData", log);
        }
        // This runs after the catch blocks too, but a Failed or Canceled state is kept, so
        // getContainerChannel returns null after a failure.
        if (state != State.Failed && state != State.Canceled) {
            state = State.Finished;
        }
        // set progress to 1
        progress.setProgress(1);
        log.debug("setInputData() end");
    }

    /**
     * Creates and run CHAID algorithm
     */
    private void runLocalMode() {
        log.debug("runLocalMode()");
        state = State.Running;
        // three progress steps per tree level (map, reduce, grow) plus one for export
        progress = new ProgressReport(setting.getMaxTreeDepth() * 3 + 1);
        // create the algorithm to run
        ChaidTreeAlgorithm algorithm = new ChaidTreeAlgorithm(setting, varList, cancelInfo, context.getApplicationInfo());
        algorithm.createRootNode(dataModel.getDataSummaries());
        boolean stop = false;
        // Each pass is one map, reduce and grow cycle that adds one tree level. The loop ends when
        // growTreeByOneLevel returns true. Cancellation is checked only at the top of each pass.
        while (!stop) {
            Utility.checkCancel(cancelInfo);
            // fetch shared data
            ACSerializable mapperInput = algorithm.getMapperInput();
            // prepare shareddata custom channel
            CustomRecordChannel mapperSharedData = RecordChannelHelper.generateCustomRecordChannel(
                    "mapSharedDataChannel", "key", mapperInput);
            // create mapper algorithm instance
            ChaidTreeAlgorithm mapperAlgorithm = new ChaidTreeAlgorithm(setting, varList, cancelInfo,
                    context.getApplicationInfo());
            // fetch mapper output
            Map<String, ACSerializable> mapperResult = mapperAlgorithm.runMapper(mapperSharedData.getRecordIterator(),
                    recordChannel);

            // Fresh mapper and reducer instances are created on each pass, and the references are
            // dropped right after use. Only the main algorithm instance keeps the tree between
            // levels.
            mapperAlgorithm = null;
            progress.updateProgress();
            // create a record channel to pass the map result to the next state
            // (reduce)
            CustomRecordChannel mapperResultRecord = RecordChannelHelper.generateCustomRecordChannel(
                    "mapResultsChannel", mapperResult);
            // create another algorithm instance
            ChaidTreeAlgorithm reducerAlgorithm = new ChaidTreeAlgorithm(setting, varList, cancelInfo,
                    context.getApplicationInfo());
            // run the reduce operation
            Map<String, ACSerializable> reducerResult = reducerAlgorithm.runReducer(mapperResultRecord
                    .getRecordIterator());
            // send red data to red channel
            CustomRecordChannel reducerResultRecord = RecordChannelHelper.generateCustomRecordChannel(
                    "redResultsChannel", reducerResult);
            reducerAlgorithm = null;
            progress.updateProgress();
            // new tree growth
            stop = algorithm.growTreeByOneLevel(reducerResultRecord.getRecordIterator());
            progress.updateProgress();
        }
        // postModelBuild runs before export, so the exported models reflect the finished tree.
        algorithm.postModelBuild();
        export(algorithm);
        progress.updateProgress();
        log.debug("runLocalMode() end");
    }

    /**
     * Creates output containers for PMML and StatXML
     *
     * @param algorithm
     *            -Algorithm holding the built tree
     */
    private void export(ChaidTreeAlgorithm algorithm) {
        log.debug("export()");
        // create output container and stream for PMML
        Tuple2<WritableContainer, OutputStream> pmmlOutput = Utility.createOutputContainer(context.getContainerService(), "PMML", MimeType.APPLICATION_VND_SPSS_PMML_XML);
       
        // create output container and stream for Statxml
        Tuple2<WritableContainer, OutputStream> statXMLOutput = Utility.createOutputContainer(context.getContainerService(), "StatXML", MimeType.APPLICATION_VND_SPSS_STAT_XML);
        try {
            // export to PMML
            algorithm.exportPMML(pmmlOutput._2());
            // The stream is closed before its container, so all written bytes are in the container
            // before it is closed.
            pmmlOutput._2().close();
            pmmlOutput._1().close();
            // export to StatXML
            algorithm.exportStatXML(statXMLOutput._2(), dataModel, parameters);
            statXMLOutput._2().close();
            statXMLOutput._1().close();
            // if everything is finished without being canceled, change state to
            // Finished
            state = State.Finished;
        } catch (Exception e) {
            // Any export failure is wrapped as an XML export error and rethrown. In that case
            // neither container is added to the output list.
            IOUtils.close(pmmlOutput._2(), pmmlOutput._1(), statXMLOutput._2(), statXMLOutput._1());
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
        outputContainer.add(pmmlOutput._1().asReadableContainer());
        outputContainer.add(statXMLOutput._1().asReadableContainer());
        log.debug("export() end");
    }

    /**
     * As part of ContainerProducer interface. Get output container
     */
    @Override
    public ContainerChannel getContainerChannel() {
        log.debug("getContainerChannel()");
        // Output is only available once the state is Finished; in any other state the caller
        // receives null.
        if (State.Finished == state) {
            // make iterator for output container
            final Iterator<ReadableContainer> itr = outputContainer.iterator();
            log.debug("getContainerChannel() end");
            // use anonymous class to return output container
            return new ContainerChannel() {
                @Override
                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
                        @Override
                        public float getProgress() {
                            return 1f;
                        }

                        @Override
                        public ReadableContainer next() {
                            return itr.next();
                        }

                        @Override
                        public boolean hasNext() {
                            return itr.hasNext();
                        }
                    };
                }

                @Override
                public String getName() {
                    return "TE_OutputContainerChannel";
                }
            };
        } else {
        	log.debug("getContainerChannel() end empty");
            return null;
        }
    }

    /**
     * As part of Progressable interface. Handle progress
     */
    @Override
    public float getProgress() {
        return progress.report();
    }

}
