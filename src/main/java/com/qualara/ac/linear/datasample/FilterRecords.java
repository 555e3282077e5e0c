/*
 * Acts as a record producer that passes on only those input records usable for linear regression.
 * setInputData must follow init: it captures the input channel's data model and iterator and
 * builds the variable list and settings from the parameters. getRecordChannels exposes one channel
 * whose iterator pulls from that captured iterator lazily and skips any record failing the checks
 * in isValid. A record is rejected when its target or any input variable is missing, its frequency
 * weight is 0.5 or less, or its regression weight is 0 or less. The data model is passed through
 * unchanged, so only records, not fields, are removed.
 */
package com.qualara.ac.linear.datasample;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.linear.settings.LinearSettings;
import com.qualara.ac.linear.settings.SupportedParameters;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * To filter records based on dependent variables, independent variables and all
 * kinds of weight and frequency variables, when frequency is not greater than
 * 0.5, the record is assumed to be invalid.
 */
public class FilterRecords implements AnalyticComponent, RecordProducer {

    private Parameters parameters;
    private LinearSettings settings = null;
    /**
     * Moves from Loaded to Initialized in init, to Running once setInputData starts, and to Failed
     * if it throws; cancel sets Canceled.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Both are set by setInputData and read by the channel's iterator, so getRecordChannels'
     * iterator works only after input data has been set.
     */
    DataModel dataModel = null;
    RecordIterator recordIterator = null;
    /**
     * Built from the input data model and the parameters; isValid uses it to encode each checked
     * field to a double.
     */
    private VarList varList;

    @Override
    public void cancel() {
        state = ACConstants.State.Canceled;

    }

    /**
     * Returns a single channel; each call to getRecordIterator makes a new filtering iterator, but
     * all of them draw from the same captured input iterator.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        return AFUtils
                .toTraversable(new RecordChannel[] {
                    new RecordChannel() {

                        @Override
                        public String getName() {

                            return "gleFilterRecordsRecordChannel";
                        }

                        @Override
                        public RecordIterator getRecordIterator() {

                            return new RecordIterator() {
                                // True while a validated record is held in currentRecord and not
                                // yet returned by next.
                                private volatile boolean hasRecord = false;
                                private Record currentRecord = null;


                                // Repeated calls without next do not advance the input, because a
                                // held record keeps hasRecord true.
                                @Override
                                public boolean hasNext() {
                                    if (!hasRecord) {
                                        hasRecord = fetchNext();
                                    }
                                    return hasRecord;
                                }

                                // Clearing the flag makes the following hasNext fetch a fresh
                                // record rather than repeat this one.
                                @Override
                                public Record next() {
                                    if (!hasRecord) {
                                        fetchNext();
                                    }
                                    hasRecord = false;
                                    return currentRecord;
                                }

                                // Progress comes from the underlying input, so it counts rejected
                                // records as consumed too.
                                @Override
                                public float getProgress() {
                                    return recordIterator.getProgress();
                                }

                                // Reads input records until one passes isValid and stores it;
                                // returns false once the input runs out without a valid record,
                                // leaving currentRecord unchanged.
                                private boolean fetchNext() {
                                    boolean hasNext = recordIterator.hasNext();

                                    while (hasNext) {
                                        final Record record = recordIterator
                                                .next();
                                        // Invalid records are discarded here and never reach the
                                        // consumer.
                                        if (isValid(record)) {
                                            currentRecord = record;
                                            break;
                                        }
                                        hasNext = recordIterator.hasNext();

                                    }
                                    // Reaching this line with true means the loop broke on a valid
                                    // record; false means input ended.
                                    return hasNext;
                                }

                                // Checks run in a fixed order and return at the first failure, so
                                // later fields of a rejected record are never encoded.
                                private boolean isValid(Record record) {
                                    boolean result = true;

                                    // filter out the records that target is
                                    // missing
                                    int targetIndex = settings.getRegSettings()
                                            .getDependent();
                                    // An index of -1 means no dependent variable is set, so the
                                    // target check is skipped.
                                    if (targetIndex != -1) {
                                        double targetVal = varList
                                                .getVar(targetIndex)
                                                .getEncoder().encodeConst(
                                                        record.getField(targetIndex));
                                        if (MissingValue.isMissing(targetVal)) {
                                            result = false;
                                        }
                                    }
                                    if (result == false) {
                                        return result;
                                    }
                                    // Every input variable must be present; one missing input
                                    // rejects the whole record.
                                    List<Integer> inputFieldsList = varList
                                            .indexesOfInputs();
                                    // filter out the records that any one of input variables is missing
                                    for (Integer ind : inputFieldsList) {
                                        // Each field is converted by its variable's encoder first,
                                        // so missing-ness is judged on the encoded double, not on
                                        // the raw field.
                                        double inputVal = varList.getVar(ind)
                                                .getEncoder().encodeConst(
                                                        record.getField(ind));
                                        if (MissingValue.isMissing(inputVal)) {
                                            result = false;
                                            break;
                                        }
                                    }

                                    if (result == false) {
                                        return result;
                                    }

                                    // filter out the records that the
                                    // frequency weight <= 0.5
                                    int freWeightIndex = settings
                                            .getRegSettings()
                                            .getFrequencyWeightVar();
                                    // Skipped when no frequency weight variable is chosen (index
                                    // -1).
                                    if (freWeightIndex != -1) {
                                        double freqVal = varList
                                                .getVar(freWeightIndex)
                                                .getEncoder().encodeConst(
                                                        record.getField(freWeightIndex));
                                        // Rejects weights of 0.5 or less: a weight of 0.5 is
                                        // dropped, while 0.6 is kept.
                                        if (freqVal <= 0.5) {
                                            result = false;
                                        }
                                    }

                                    if (result == false) {
                                        return result;
                                    }

                                    // filter out the records that the
                                    // regression weight <= 0.0
                                    int regWeightIndex = settings
                                            .getRegSettings()
                                            .getRegrWeightVar();
                                    // Skipped when no regression weight variable is chosen (index
                                    // -1).
                                    if (regWeightIndex != -1) {
                                        double regrVal = varList
                                                .getVar(regWeightIndex)
                                                .getEncoder().encodeConst(
                                                        record.getField(regWeightIndex));
                                        // Zero and negative regression weights are rejected; any
                                        // positive value, however small, is kept.
                                        if (regrVal <= 0.0) {
                                            result = false;
                                        }
                                    }

                                    if (result == false) {
                                        return result;
                                    }

                                    // filter out the records that
                                    // offset is missing
                                    int offsetIndex = -1;
                                    if (offsetIndex != -1) {
                                        double offsetVal = varList
                                                .getVar(offsetIndex)
                                                .getEncoder().encodeConst(
                                                        record.getField(offsetIndex));
                                        if (MissingValue.isMissing(offsetVal)) {
                                            result = false;
                                        }
                                    }

                                    if (result == false) {
                                        return result;
                                    }

                                    // filter out the records that
                                    // trials is missing
                                    int trialsIndex = -1;
                                    if (trialsIndex != -1) {
                                        double trialsVal = varList
                                                .getVar(trialsIndex)
                                                .getEncoder().encodeConst(
                                                        record.getField(trialsIndex));
                                        if (MissingValue.isMissing(trialsVal)) {
                                            result = false;
                                        }
                                    }
                                    return result;
                                }
                            };
                        }

                        @Override
                        public DataModel getDataModel() {
                            return dataModel;
                        }
                    }
                });
    }

    /**
     * The id "leFilterRecords" is the one SimpleSample uses to place this component first in its
     * map stream.
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("leFilterRecords",
                "leFilterRecords",
                "le filter records",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Copies the parameters into a mutable wrapper and marks the component ready for
        // setInputData.
        this.parameters = new MutableParameters(parameters);

        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(
            TraversableBuilder<ContainerChannel> inputContainers) {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Any other state makes this call do nothing, so a second call, or one made before init,
        // is ignored.
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {

                // Custom record channels are removed first; the named shared-data channel is then
                // skipped by hand below.
                Traversable<RecordChannel> iter = AFUtils
                        .filterOutCustomRecordChannels(inputData);
                while (iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    // if RecordChannel.name = custom mapSharedData channel -
                    // skip
                    String name = recordChannel.getName();
                    // Mapper shared data, sent under this name by FetchDataPlan, is not row data
                    // and must not become the filtered input.
                    if ("mapSharedDataChannel".equals(name)) {
                        continue;
                    }
                    // With several data channels each one overwrites the previous, so the last
                    // channel read is the one filtered.
                    dataModel = recordChannel.getDataModel();
                    recordIterator = recordChannel.getRecordIterator();

                    // The variable list must be built before the settings, because parseParameters
                    // resolves variable indexes against it.
                    varList = VarListHelper.createVarList(dataModel, parameters);

                    settings = new LinearSettings();
                    settings.parseParameters(parameters, varList);

                }

            } catch (final ACException e) {
                // ACExceptions are rethrown as they are; any other exception is wrapped with the
                // unknown-error message, and both paths mark the component Failed.
                state = ACConstants.State.Failed;
                throw e;
            } catch (final Exception e) {
                state = ACConstants.State.Failed;
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        }

    }

    @Override
    public void release() {

    }

}
