/*
 * Reduces one input record channel to the final sample. setInputData must follow init, because it
 * builds the settings and record utilities from the stored parameters and context.
 * getRecordChannels then yields one channel whose iterator lazily wraps the input iterator.
 * Records are handled in runs of equal stratum key. Within each run, summary records build up the
 * population size, and data records are either passed through or picked by an exact sampler.
 * cancel() makes iteration stop early.
 */
package com.qualara.ac.complexSampling.reducer;

import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.ac.complexSampling.i18n.Messages;
import com.qualara.ac.complexSampling.sampler.SimpleExactSampler;
import com.qualara.ac.complexSampling.stratified.StratumCountSettings;
import com.qualara.ac.complexSampling.stratified.StratumKeyValue;
import com.qualara.ac.complexSampling.stratified.StratumRatioSettings;
import com.qualara.ac.complexSampling.stratified.StratumSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.math.random.MCRNGUTwister;
import com.qualara.utilities.i18n.LocMsg;

import org.apache.log4j.Logger;

/**
 * This is the reduce step in the complex sampling plan.  The
 * detailed logic for this component is as follows:
 *
 * + Collects the data for a given stratum
 *
 * + Runs the selected sampling algorithm on that data to choose
 *   which records to include in the final sample
 *
 */
public class ComplexSamplingReduceComponent implements AnalyticComponent, RecordProducer {

    private static final Logger log = Logger.getLogger(ComplexSamplingReduceComponent.class);

    private Parameters parameters;
    private ComplexSamplingSettings settings;
    private RecordChannel inputChannel;
    private ComponentContext context;
    private ReducerRecordUtilities recordUtilities;
    /**
     * Volatile, so that a cancel() made on another thread is seen by hasNext() of an iterator
     * running elsewhere.
     */
    private volatile boolean canceled = false;

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ReducerComponentDescriptor();
    }

    @Override
    public void init(ComponentContext ctx, Parameters params) {
        // Only stored here; setInputData needs both to build the settings.
        parameters = params;
        context = ctx;
        log.debug("Init component : " + this.getClass().getName());
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containerChannels) {
        // We don't expect or need containers
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Only the first non-custom record channel is used and any further ones are ignored;
        // having none at all is an error.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            inputChannel = it.next();
            // settings and recordUtilities stay null until this runs, and the channel and iterator
            // below depend on both.
            settings = new ComplexSamplingSettings(parameters, inputChannel.getDataModel(), context);
            recordUtilities = new ReducerRecordUtilities(settings);
        } else {
            throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_DATA));
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        return new Traversable<RecordChannel>()
        {
            // Single-shot traversable: hasNext turns false after the first next(), but next() does
            // not check it and builds a fresh channel on every call.
            boolean hasNext = true;
            public boolean hasNext()
            {
                return hasNext;
            }

            public RecordChannel next()
            {
                hasNext = false;
                return makeRecordChannel();
            }
        };
    }

    private RecordChannel makeRecordChannel() {
        return new RecordChannel()
        {
            public DataModel getDataModel() {
                return recordUtilities.getOutputDataModel();
            }

            public String getName() {
                return "ComplexSamplingReducerChannel_" + settings.getTaskKey();
            }

            // Each call opens a new input iterator and a new reducer iterator whose generator
            // starts again from the configured seed.
            public RecordIterator getRecordIterator() {
                return makeReducerRecordIterator(inputChannel.getRecordIterator());
            }
        };
    }

    private RecordIterator makeReducerRecordIterator(final RecordIterator recordIterator) {
        return new RecordIterator() {
            private final MCRNGUTwister rng = new MCRNGUTwister(settings.getRandomSeed());
            private StratumKeyValue currentStratumKey = null;
            private SimpleExactSampler sampler;
            private long populationSize = 0;
            private boolean newStratum = true;
            // Field initializers run in textual order, so every field that fetchNext() reads must
            // be declared above this line. The first record is fetched during construction.
            private Record nextRecord = fetchNext();

            public boolean hasNext() {
                // A buffered record is withheld once canceled is set.
                if (canceled) return false;
                if (nextRecord != null) return true;
                return false;
            }

            public Record next() {
                // One-record lookahead: return the buffered record and refill the buffer. After
                // the end, next() returns null.
                Record currentRecord = nextRecord;
                nextRecord = fetchNext();

                return currentRecord;
            }

            private Record fetchNext() {
                // Loops past summary records and unselected records, so it returns only records
                // that belong in the output.
                while (recordIterator.hasNext()) {
                    final Record record = recordIterator.next();
                    StratumKeyValue stratumKey = recordUtilities.makeStratumKey(record);
                    // The first record always starts a stratum, because equals(null) is false. A
                    // key that comes back after a different key starts a fresh stratum with reset
                    // counts.
                    if (!stratumKey.equals(currentStratumKey)) {
                        newStratum = true;
                        currentStratumKey = stratumKey;
                        // With record counts configured, the population starts from the stratum's
                        // known count. Otherwise it starts at zero and is built from summary
                        // records.
                        if (settings.hasRecordCount()) {
                            populationSize = settings.getStratumSettings(currentStratumKey).getRecordCount();
                        } else {
                            populationSize = 0;
                        }
                    }
                    if (recordUtilities.isSummaryRecord(record)) {
                        // Summary records are never emitted. Example: counts 40 and 60 before the
                        // stratum's first data record give a population of 100.
                        populationSize += recordUtilities.getCountFieldValue(record);
                    } else {
                        // The sampler is built once per stratum, at its first data record, from
                        // the population accumulated so far.
                        if (newStratum) {
                            StratumSettings stratumSettings = settings.getStratumSettings(stratumKey);
                            if (stratumSettings instanceof StratumCountSettings) {
                                long sampleSize = ((StratumCountSettings)stratumSettings).getSamplingCount();
                                sampler = new SimpleExactSampler(rng, populationSize, sampleSize);
                            } else if (stratumSettings instanceof StratumRatioSettings) {
                                // Ratio settings leave sampler null, so every data record of the
                                // stratum is passed through without a selection weight.
                                sampler = null;
                            } else {
                                // Any other kind of stratum settings aborts the iteration.
                                throw new ComponentException(new LocMsg(com.qualara.analyticframework.i18n.Messages.AEQAF0000E));
                            }
                            newStratum = false;
                        }
                        if (sampler == null) {
                            return recordUtilities.makeOutputRecord(record);
                        } else {
                            // The record's frequency is passed to the sampler. A positive result
                            // means the record is selected and that weight is written to it, while
                            // zero drops the record.
                            long selectionWeight = sampler.select(recordUtilities.getFrequency(record));
                            if (selectionWeight > 0) {
                                return recordUtilities.makeOutputRecord(record, selectionWeight);
                            }
                        }
                    }
                }
                // Input exhausted: null marks the end for hasNext().
                return null;
            }

            public float getProgress() {
                return recordIterator.getProgress();
            }
        };
    }
}
