/*
 * Counts records for a map/reduce pass: the component reads the first non-custom input channel and
 * returns a one-record channel whose single INT field holds either the number of input records or,
 * when "merge" is on, the sum of field 0 of those records. init must run before the count is
 * taken, since it sets the mode, and setInputData supplies the channel that count() drains only
 * when the output record is asked for.
 */
package com.qualara.ac.countAndSample;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

/**
 * The map and reduce component of the aggregate director's count: it gives one record, of one INT
 * field "count", holding the number of its input records, or with "merge" set the sum of field 0
 * of its input records (the mappers' counts).
 */
public class AggregateCountComponent implements AnalyticComponent, RecordProducer {

    static final String MODULE_ID = "aggregate";
    static final String COMPONENT_ID = "count";
    static final String MERGE = "merge";

    /**
     * Set only by init; false counts input records, true adds up the counts carried in field 0 of
     * the input records.
     */
    private boolean merge;
    /**
     * Null when no non-custom channel was given, in which case the count is 0.
     */
    private RecordChannel input;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ComponentDescriptor() {

            @Override
            public String getModuleId() {
                return MODULE_ID;
            }

            @Override
            public String getComponentId() {
                return COMPONENT_ID;
            }

            @Override
            public String getDescription() {
                return "Aggregate count component";
            }

            @Override
            public Parameters getSupportedParameters() {
                return new Parameters(new ExpectParam(MERGE, new ExpectBoolParam(false), true));
            }

            @Override
            public String getVersion() {
                return "0.1";
            }

            @Override
            public String getVendor() {
                return "ibm";
            }

            @Override
            public String getCopyright() {
                return null;
            }
        };
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Merge is true only when the parameter is present, has a value and that value is true; a
        // missing parameter or a null value means plain counting.
        merge = parameters.getParameter(MERGE) != null && parameters.getParameter(MERGE).getValue() != null
                && ((BoolParamValue) parameters.getParameter(MERGE).getValue()).getValue();
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        // Only the first channel left after the filter is used; any further channels are ignored.
        input = it.hasNext() ? it.next() : null;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // One INT field named "count", matching the single-field record built in next().
        final DataModel model = new DataModel() {{
            fields = new Fields(new Field(COMPONENT_ID, Measure.CONTINUOUS, Storage.INT, Role.INPUT));
        }};
        return AFUtils.toTraversable(new RecordChannel() {

            @Override
            public String getName() {
                return COMPONENT_ID;
            }

            @Override
            public DataModel getDataModel() {
                return model;
            }

            @Override
            public RecordIterator getRecordIterator() {
                // A new iterator on each call, so every iterator reads the whole input again when
                // its next() is called.
                return new RecordIterator() {
                    boolean done = false;

                    @Override
                    public boolean hasNext() {
                        return !done;
                    }

                    @Override
                    public Record next() {
                        // Marked done before counting, so hasNext turns false after this one
                        // record.
                        done = true;
                        // The input is read here, not when the channel is built, so the whole pass
                        // happens on the first next().
                        final long count = count();
                        return new Record() {
                            @Override
                            public DataVal getField(int pos) {
                                // Every position returns the count, since the record reports one
                                // field; a new IntVal is made on each call.
                                return new IntVal(count);
                            }

                            @Override
                            public int getNumFields() {
                                return 1;
                            }
                        };
                    }

                    @Override
                    public float getProgress() {
                        // Progress goes straight from 0 to 1 once the only record has been handed
                        // out.
                        return done ? 1f : 0f;
                    }
                };
            }
        });
    }

    private long count() {
        long count = 0;
        if (input != null) {
            RecordIterator it = input.getRecordIterator();
            while (it.hasNext()) {
                Record r = it.next();
                // In merge mode field 0 must be an IntVal, as the plain-mode records are, or the
                // cast fails; for example, input records holding 3 and 5 give 8 in merge mode and
                // 2 without it.
                count += merge ? ((IntVal) r.getField(0)).getVal() : 1;
            }
        }
        return count;
    }

    @Override
    public void release() {
    }

    @Override
    public void cancel() {
    }
}
