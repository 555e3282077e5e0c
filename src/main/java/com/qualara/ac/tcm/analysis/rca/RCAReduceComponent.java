/*
 * Combines the root cause analysis results from the mappers into one result. setInputData takes
 * the record channel that is not the shared-data channel and reads each record as an RCAResult. It
 * merges the OK results in arrival order, but the first result that is not OK replaces everything
 * and ends the loop. The combined result is stored under key "0" and handed out by
 * getRecordChannels as one custom channel. Input containers are ignored.
 */
package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tcm.analysis.mapreduce.RCAResult;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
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
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reduce component of Root Cause Analysis
 * 
 */
public class RCAReduceComponent implements AnalyticComponent, RecordProducer,
        Progressable {

    /** LOGGER **/
    private final static Logger log = Logger.getLogger(RCAReduceComponent.class);

    private State state = State.Loaded;

    private float progress = 0;

    /**
     * Holds the reducer output. It is null until setInputData completes.
     */
    private Map<String, ACSerializable> redResults;

    @Override
    public ComponentDescriptor getDescriptor() {

        return new ACComponentDescriptor("tcm", "rca_reducer",
            "reducer component of rca component of TCM engine",
            SupportedParameter.getRCASupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {

        this.state = State.Initialized;
    }

    @Override
    public void release() {

        // pass
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {

        // pass
    }

    /**
     * Runs only once, starting from Initialized. Any other state returns at once, so a repeated or
     * cancelled call leaves redResults as it was.
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> channels) {

        if (state != State.Initialized)
            return;

        state = State.Running;

        try {

            // Every channel other than the shared-data channel is treated as mapper output. With
            // several such channels, only the last one is read.
            RecordIterator mapperResultsIter = null;

            Traversable<RecordChannel> iter =
                AFUtils.filterOutCustomRecordChannels(channels);
            while (iter.hasNext()) {
                RecordChannel recordChannel = iter.next();
                String name = recordChannel.getName();

                // get the iterator of record channel
                RecordIterator recordIter = recordChannel.getRecordIterator();
                if ("redSharedDataChannel".equals(name)) {
                    // pass
                } else {
                    // mapper results
                    mapperResultsIter = recordIter;
                }
            }
            progress = 0.1f;

            // concatenate the results from the mappers
            int nResults = 0;
            // Stays null until the first record arrives. With no mapper records, createResults
            // receives null.
            RCAResult redResult = null;
            RecordIterator newIterator =
                RecordChannelHelper
                    .filterOutCustomRecordIteratorMultiChunks(mapperResultsIter);
            while (newIterator.hasNext()) {
                Record record = newIterator.next();
                RCAResult mapResult =
                    ACSerializationUtils.readObject(RCAResult.class, record);
                if (log.isDebugEnabled())
                    log.debug("Mapper result " + nResults + ": " + mapResult);

                // if results are not all OK, return it
                if (!mapResult.isOK()) {
                    // A failed mapper result replaces any merged data. For results OK, failed, OK,
                    // the output is just the failed one, and the third is never read.
                    redResult = mapResult;
                    break;
                }

                // concatenate the results from two mappers
                if (redResult != null) {
                    // Later OK results are merged into the first result object itself, so that
                    // object accumulates every OK result.
                    redResult.merge(mapResult);
                } else {
                    redResult = mapResult;
                }
                // Counts only merged OK results; the break above skips the increment for a failed
                // one.
                nResults++;
            }
            log.debug("Number of mappers = " + nResults);

            // build the reducer results from the merged result
            redResults = ACMapReduceUtils.createResults("0", redResult);
        }
        catch (ACException e) {

            state = State.Failed;
            log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
            throw e;
        }
        catch (Exception e) {
            state = State.Failed;
            log.error("Set input data error: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }

        // Reached only when no exception was thrown, so a failed run keeps the state Failed.
        progress = 1f;
        state = State.Finished;
    }

    @Override
    public void cancel() {

        this.state = State.Canceled;
    }

    /**
     * Unlike the mapper, there is no state check here. Called before setInputData finishes, the
     * channel carries a null redResults.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        return new Traversable<RecordChannel>() {

            boolean hasNext = true;

            @Override
            public boolean hasNext() {

                return hasNext;
            }

            @Override
            public RecordChannel next() {

                hasNext = false;
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                    "redResultsChannel", redResults);
            }

        };
    }

    @Override
    public float getProgress() {

        return progress;
    }
}
