/*
 * Builds the output channels of the field filter job. The map output projects each input record
 * onto the fields named in mapFieldList, in that list's order. The reduce output hands the input
 * channel on unchanged. The map side resolves the names to positions once and builds a data model
 * from the matching input fields. It then wraps the input channel's iterator so that each record
 * it returns is a view that reads through the position table.
 */
package com.qualara.ac.sdp.fieldfilter;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * The outputs of the field filter: the mappers keep the fields of mapFieldList, in that order, of
 * each record; the reducers give the records as they come.
 */
public class OutRecordChannelFactory {

    public static Traversable<? extends RecordChannel> createMapOutput(final RecordChannel inputRecordChannel,
            RecordChannel sharedDataChannel, ContainerChannel inputContainerChannel, MutableParameters parameters) {
        // A null list is treated like an empty one below, which gives a channel with no fields.
        List<String> names = ParamParser.getParser(parameters).getStringList("mapFieldList");
        Fields inFields = inputRecordChannel.getDataModel().getFields();
        // positions[i] is the input position of the i-th requested field. For example,
        // mapFieldList [c, a] over input fields a, b, c gives positions {2, 0}.
        final int[] positions = new int[names == null ? 0 : names.size()];
        Field[] fields = new Field[positions.length];
        for (int i = 0; i < positions.length; i++) {
            Integer pos = inFields.getFieldPos(names.get(i));
            // A name that the input model lacks stops the job here, before any channel exists. A
            // negative position is treated the same as null.
            if (pos == null || pos < 0) {
                throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, names.get(i));
            }
            positions[i] = pos;
            fields[i] = inFields.getField(positions[i]);
        }
        // The output model lists the input fields in the requested order, so its position i
        // matches positions[i].
        final DataModel dataModel = new DataModel.Builder().setFields(new Fields(fields)).build();
        return AFUtils.toTraversable(new RecordChannel() {
            @Override
            public String getName() {
                return "ffMapOutputChannel";
            }

            @Override
            public DataModel getDataModel() {
                return dataModel;
            }

            @Override
            public RecordIterator getRecordIterator() {
                // Each call opens a fresh iterator on the input channel. The wrapper only maps
                // records and forwards hasNext and progress.
                final RecordIterator it = inputRecordChannel.getRecordIterator();
                return new RecordIterator() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Record next() {
                        final Record record = it.next();
                        return new Record() {
                            @Override
                            public DataVal getField(int pos) {
                                // Output position pos maps to input position positions[pos]. With
                                // positions {2, 0}, getField(0) returns the input's field 2. A pos
                                // outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
                                return record.getField(positions[pos]);
                            }

                            @Override
                            public int getNumFields() {
                                return positions.length;
                            }
                        };
                    }

                    @Override
                    public float getProgress() {
                        return it.getProgress();
                    }
                };
            }
        });
    }

    public static Traversable<? extends RecordChannel> createReduceOutput(RecordChannel inputRecordChannel,
            RecordChannel sharedDataChannel, ContainerChannel inputContainerChannel, MutableParameters parameters) {
        // The reducer adds nothing: its input channel is returned as the output.
        return AFUtils.toTraversable(inputRecordChannel);
    }
}
