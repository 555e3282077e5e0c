/*
 * Runs the reduce side of a map-reduce job. init reads the jobType parameter and parses the PDF
 * settings with no variable list. setInputData then gathers shared data and mapper results and,
 * for any job type but DATA_PREP, merges them right away with a reducer from the PDF factory.
 * getRecordChannels returns the outcome: DATA_PREP jobs get the DP factory's reduce output over
 * the stored data channel, and every other job gets one channel named redResultsChannel built from
 * the reducer's result map. The calls must come in the order init, setInputData,
 * getRecordChannels, since each step reads fields the previous one set.
 */
package com.qualara.ac.paramdistfit;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.pdf.PDFTimePointsCollector;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramdistfit.mr.MapReduceJob;
import com.qualara.ac.paramdistfit.mr.PDFMapReduceFactory;
import com.qualara.ac.paramdistfit.settings.PDFParameterParser;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.ac.paramdistfit.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Logger;

public class PDFReduceComponent implements AnalyticComponent, Progressable, RecordProducer {
    private final static Logger log = Logger.getLogger(PDFReduceComponent.class);

    /**
     * Moves from Loaded to Initialized to Running, then to Finished after a successful
     * setInputData or to Failed on error; cancel sets Canceled.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0;
    private Parameters parameters;
    /**
     * Null until init parses the jobType parameter.
     */
    private MapReduceJob jobType;
    //shared data input
    DataInput sharedData = null;
    private VarList varList= null;
    private PDFSettings settings = new PDFSettings();
    //mapper results iterator
    RecordIterator mapperResultsIter = null;
    //datachannel
    RecordChannel dataChannel = null;
    //reduce results
    private Map<String, ACSerializable> redResults;

    @Override
    public void cancel() {
        log.info("cancel");
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.info("getRecordChannels");
        // DATA_PREP reduce output is built from the stored data channel and shared data, not from
        // redResults, which stays null for this job type.
        if (jobType == MapReduceJob.DATA_PREP) {
            return DPMapReduceFactory.createReduceOutput(parameters, settings,
                    null, sharedData, null, dataChannel,
                    new PDFTimePointsCollector(settings), null);
        }
        // One-shot Traversable: hasNext is true until the first next call, so each call of
        // getRecordChannels yields exactly one results channel.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                // The reducer's result map goes out in a custom record channel with the fixed name
                // redResultsChannel; if the reduce has not run, redResults is still null here.
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", redResults);
            }
        };
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "pdf_reduce", "PDF reducer",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {
        log.info("init");
        parameters = new MutableParameters(params);
        ParamParser paramparser = ParamParser.getParser(parameters);
        final String jobStr = paramparser.getString("jobType");
        // The parsed job type later decides, in setInputData, whether the reducer runs at all.
        jobType = MapReduceJob.fromString(jobStr);
        //parse settings of PDF
        PDFParameterParser parser = new PDFParameterParser();
        // Unlike the map side, settings are parsed at init time and with a null variable list,
        // since no data channel has been read yet.
        parser.parsePDF(settings, parameters, null);
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // DO NOTHING
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.info("setInputData");
        // Calls before init or after the first run return at once and leave state and progress
        // untouched.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        try {
            // Cleared on every run and not assigned again below, so initReducer always receives a
            // null variable list.
            varList = null;
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            while (iter.hasNext()) {
                RecordChannel recordChannel = iter.next();
                final String name = recordChannel.getName();
                final RecordIterator recordIter = recordChannel.getRecordIterator();
                // Only the first record of redSharedDataChannel is deserialized; any other channel
                // name counts as mapper output.
                if ("redSharedDataChannel".equals(name)) {
                    sharedData = ACSerializationUtils.createDataInput(recordIter.next());
                } else{
                    // If several non-shared channels arrive, the last one seen replaces the
                    // earlier channel and iterator.
                    dataChannel = recordChannel;
                    if (jobType != MapReduceJob.DATA_PREP) {
                        // For reducer jobs the mapper records are read through
                        // RecordChannelHelper's multi-chunk filter, while DATA_PREP keeps only the
                        // raw channel for the DP factory.
                        mapperResultsIter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(recordIter);
                    }
                }
            }
            // Set once input is collected and before the reduce; it becomes 1 only after the whole
            // method succeeds.
            progress = 0.1f;
            //reduce
            if (jobType != MapReduceJob.DATA_PREP) {
                Reducer reducer = PDFMapReduceFactory.createReducer(jobType);
                // The reducer steps run in a fixed order: initialize with parameters and shared
                // data, merge all mapper results, then read the result map.
                reducer.initReducer(parameters, varList, sharedData);
                reducer.mergeMapperResults(mapperResultsIter);
                redResults = reducer.getReduceResults();
            }
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
            // Framework errors mark the component Failed and propagate unchanged, which skips the
            // Finished update below.
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Set input data error: " + e);
            // Any other exception is wrapped in an ACException with UNKNOWN_ERROR after marking
            // the component Failed.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
        // Reached only when no exception escaped, so Finished means input was read and, for
        // reducer jobs, the merge completed.
        progress = 1;
        state = ACConstants.State.Finished;
    }

    @Override
    public void release() {
    }

}
