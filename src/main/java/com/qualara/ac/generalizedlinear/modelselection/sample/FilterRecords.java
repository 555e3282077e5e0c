/*
 * Record producer that reads an input record channel and passes on only the records whose model
 * fields are usable. setInputData must run after init. It builds the variable list and the model
 * settings from the channel's data model, adjusts the encoders and keeps the channel's iterator.
 * getRecordChannels then exposes one channel whose iterator pulls lazily from that stored
 * iterator. That iterator skips records with a missing target, predictor, offset or trials value,
 * a frequency weight at or below 0.5, or a regression weight at or below 0.
 */
package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.generalizedlinear.base.GLEDataModelHelper;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
import com.qualara.ac.generalizedlinear.settings.SettingParser;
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
 * <br>
 * <b>Description:</b> Record producer that passes on only the records valid for the model.
 * <br>
 */
public class FilterRecords implements AnalyticComponent, RecordProducer {

    private Parameters parameters;
    private GLESettings settings = null;
    /**
     * Lifecycle marker. setInputData acts only in the Initialized state, so calling it again after
     * it has run does nothing.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * This and recordIterator stay null until setInputData finds a data channel. The returned
     * channel reads them when it is used, not when it is created.
     */
    DataModel dataModel = null;
    RecordIterator recordIterator = null;
    private VarList varList;

    /**
     * Constructor
     */
    public FilterRecords() {

    }

    @Override
    public void cancel() {
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        // A new channel is built on each call, but every iterator it hands out reads from the same
        // stored recordIterator.
        RecordChannel channel = new RecordChannel() {

            @Override
            public String getName() {
                return "gleFilterRecordsRecordChannel";
            }

            @Override
            public RecordIterator getRecordIterator() {

                return new RecordIterator() {

                    // True while currentRecord holds a fetched record that next has not yet
                    // returned.
                    private volatile boolean hasRecord = false;

                    private Record currentRecord = null;

                    @Override
                    public boolean hasNext() {
                        // Fetches ahead only once, so repeated hasNext calls without next keep the
                        // same pending record.
                        if (!hasRecord)
                            hasRecord = fetchNext();
                        return hasRecord;
                    }

                    @Override
                    public Record next() {
                        if (!hasRecord)
                            fetchNext();
                        // Clearing the flag makes the following hasNext fetch a fresh record.
                        hasRecord = false;
                        return currentRecord;
                    }

                    @Override
                    public float getProgress() {
                        // Progress comes from the underlying reader, so rejected records count as
                        // consumed.
                        return recordIterator.getProgress();
                    }

                    private boolean fetchNext() {
                        // Reads until a record passes isValid or the input ends. It returns true
                        // only on a match, because the loop breaks while hasNext is still true. If
                        // the input runs out, it returns false and currentRecord keeps its earlier
                        // value.
                        boolean hasNext = recordIterator.hasNext();
                        while (hasNext) {
                            Record record = recordIterator.next();
                            if (isValid(record)) {
                                currentRecord = record;
                                break;
                            }
                            hasNext = recordIterator.hasNext();
                        }
                        return hasNext;
                    }

                    private boolean isValid(Record record) {
                        // Each check runs the raw field through that variable's encoder and
                        // returns at the first failure. An index of -1 means the role is not set,
                        // so that check is skipped.
                        boolean result = true;
                        // dependent variable
                        int targetIndex = settings.getDependent();
                        if (targetIndex != -1) {
                            double targetVal = varList.getVar(targetIndex)
                                    .getEncoder().encodeConst(record.getField(targetIndex));
                            if (MissingValue.isMissing(targetVal)) {
                                result = false;
                            }
                        }
                        if (!result)
                            return result;

                        // predictors
                        List<Integer> inputFieldsList = varList.indexesOfInputs();
                        // Every input variable must encode to a non-missing value, and one missing
                        // predictor rejects the record.
                        for (Integer ind : inputFieldsList) {
                            double inputVal = varList.getVar(ind.intValue()).getEncoder()
                                    .encodeConst(record.getField(ind));
                            if (MissingValue.isMissing(inputVal)) {
                                result = false;
                                break;
                            }
                        }
                        if (!result)
                            return result;

                        // frequency weight should be > 0.5
                        int freWeightIndex = settings.getFrequencyWeightVar();
                        // Weights of 0.5 or less are rejected, so 0.5 fails and 0.6 passes.
                        if (freWeightIndex != -1) {
                            double freqVal = varList.getVar(freWeightIndex).getEncoder().encodeConst(record.getField(freWeightIndex));
                            if (freqVal <= 0.5) {
                                result = false;
                            }
                        }
                        if (!result)
                            return result;

                        // regression weight should be > 0.0
                        int regWeightIndex = settings.getRegrWeightVar();
                        // A regression weight of exactly 0 also rejects the record.
                        if (regWeightIndex != -1) {
                            double regrVal = varList.getVar(regWeightIndex).getEncoder().encodeConst(record.getField(regWeightIndex));
                            if (regrVal <= 0.0) {
                                result = false;
                            }
                        }
                        if (!result)
                            return result;

                        // offset
                        int offsetIndex = settings.getOffsetField();
                        if (offsetIndex != -1) {
                            double offsetVal = varList.getVar(offsetIndex).getEncoder().encodeConst(record.getField(offsetIndex));
                            if (MissingValue.isMissing(offsetVal))
                                result = false;
                        }
                        if (!result)
                            return result;

                        // trials field
                        int trialsIndex = settings.getTrialsField();
                        if (trialsIndex != -1) {
                            double trialsVal = varList.getVar(trialsIndex).getEncoder().encodeConst(record.getField(trialsIndex));
                            if (MissingValue.isMissing(trialsVal))
                                result = false;
                        }

                        return result;
                    }

                };
            }

            @Override
            public DataModel getDataModel() {
                return dataModel;
            }
        };

        return AFUtils.toTraversable(new RecordChannel[] { channel });
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("gleFilterRecords", "gleFilterRecords",
                "gle filter records", GLESupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Parameters are wrapped in MutableParameters for later use by the variable list builder
        // and the settings parser.
        this.parameters = new MutableParameters(parameters);
        state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {
        // NOP
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // NOP
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {
                // Custom channels are removed first. Of the rest, the shared data channel is
                // skipped, and each other channel overwrites the stored model, iterator, variable
                // list and settings, so the last such channel is the one filtered.
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);

                while (iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    if ("mapSharedDataChannel".equals(name))

                       continue;
                    dataModel = recordChannel.getDataModel();
                    recordIterator = recordChannel.getRecordIterator();
                    // construct varList
                    varList = VarListHelper.createVarList(dataModel, parameters);

                    // Settings are parsed against the newly built variable list, and the encoders
                    // are then adjusted from those settings. isValid relies on both, so this order
                    // must hold.
                    SettingParser parser = new SettingParser(varList, parameters, dataModel);
                    this.settings = parser.parse();

                    GLEDataModelHelper dataModelHelper = new GLEDataModelHelper(settings);
                    dataModelHelper.adjustEncodersForVarList(varList);
                }
            }
            catch (ACException e) {
                // Any failure leaves the component in Failed. Unexpected exceptions are wrapped as
                // ACException with the unknown-error message.
                state = ACConstants.State.Failed;
                throw e;
            }
            catch (Exception e) {
                state = ACConstants.State.Failed;
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        }

    }
}
