/*
 * Reduce side of the range computation, run as a framework component. setInputData gathers every
 * record of every non-custom input channel into one list. It then reads each record as a
 * serialized RangeResult, merges them in order into the first, and stores the outcome under
 * "StemdpReducerResults". getRecordChannels exposes that map as one custom channel,
 * "redResultsChannel". As on the map side, only the first setInputData call after init does work,
 * and any failure sets the state to Failed before the exception is thrown.
 */
package com.qualara.ac.stemdp.stemdp.range;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RangeReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger.getLogger(RangeReduceComponent.class);

    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0f;
    /**
     * Null until runReduer completes; afterwards it holds one entry.
     */
    private Map<String, ACSerializable> redResults;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("stemdp", "range_reducer",
                "reducer component of stemdp engine", SupportedParameters
                .getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters param) {
        // The given parameters are not used; init only moves the state on.
        this.state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> builder) {
        if (this.state == ACConstants.State.Initialized) {
            this.state = ACConstants.State.Running;
            try {
                Traversable<RecordChannel> recordChannelIter = AFUtils
                        .filterOutCustomRecordChannels(builder);
                // All mapper records are held in memory before reducing starts, appended in
                // channel order.
                List<Record> mapperResults = new ArrayList<Record>();
                // The records of every channel reach the reducer.
                while (recordChannelIter.hasNext()) {
                    AFUtils.addTraversableToCollection(mapperResults, RecordChannelHelper
                            .filterOutCustomRecordIteratorMultiChunks(recordChannelIter.next()
                                    .getRecordIterator()));
                }
                progress = 0.1f;
                // The 0.1 progress mark is set before the merge, so progress stays at 0.1 if the
                // merge fails.
                runReduer(AFUtils.toTraversable(mapperResults.iterator()));
            } catch (ACException e) {
                this.state = ACConstants.State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                this.state = ACConstants.State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            progress = 1.0f;
            this.state = ACConstants.State.Finished;
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Reports one channel only, built from redResults at the time next is called.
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

    /**
     * The first record becomes the accumulator, and each later record is merged into it. For
     * example, with records A, B and C, A is read and then receives merge(B) and merge(C). With no
     * records at all, result stays null and null is stored under the key.
     */
    private void runReduer(Traversable<Record> mapperResultsIter) {
        ACSerializable result = null;
        while (mapperResultsIter.hasNext()) {
            Record keyedRecord = mapperResultsIter.next();
            if (null == result) {
                result = getMapResult(keyedRecord);
            } else {
                ACSerializable mapResult = getMapResult(keyedRecord);
                ((RangeResult) result).merge((RangeResult) mapResult);
            }
        }
        redResults = new HashMap<String, ACSerializable>();
        // The single entry under "StemdpReducerResults" is what the output channel carries.
        redResults.put("StemdpReducerResults", result);
    }

    private ACSerializable getMapResult(Record keyedRecord) {
        ACSerializable result = null;
        // Every record must hold a serialized RangeResult, since the casts here and in runReduer
        // assume that type.
        result = (RangeResult) ACSerializationUtils.readObject(RangeResult.class,
                keyedRecord);
        return result;
    }
}
