/*
 * Moves SDP results between engine stages. Named results become records of a two-field channel
 * whose second field holds the deflate-compressed serialized result, and readZipObject inflates
 * and reads one such record back. prepareSharedData serializes a result without compression for
 * sharing. The class also builds and checks the data summary that the pair statistics start from,
 * and wraps containers in a named channel.
 */
package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Helpers of the SDP engine.
 */
public class SDPUtils {

    /**
     * @return a channel of one record an entry of the results: its name, then the result
     *         serialized and compressed; no record for null results
     */
    public static RecordChannel generateZipCustomRecordChannel(final String name,
                                                               Map<String, ACSerializable> results) {
        // All results are serialized and compressed here, when the channel is made, not while it
        // is read.
        final List<Record> records = new ArrayList<Record>();
        if (results != null) {
            for (Map.Entry<String, ACSerializable> e : results.entrySet()) {
                // Field 0 is the key and field 1 the compressed bytes; readZipObject reads field
                // 1.
                final DataVal[] values = { new StringVal(e.getKey()), zip(e.getValue()) };
                records.add(new Record() {
                    @Override
                    public DataVal getField(int pos) {
                        return values[pos];
                    }

                    @Override
                    public int getNumFields() {
                        return values.length;
                    }
                });
            }
        }
        // The result field has UNKNOWN storage because it holds opaque bytes.
        final DataModel dataModel = new DataModel.Builder().setFields(new Fields(
                new Field("name", null, Storage.STRING, Role.NONE), new Field("result", null, Storage.UNKNOWN, Role.NONE)))
                .build();
        return new RecordChannel() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public DataModel getDataModel() {
                return dataModel;
            }

            @Override
            public RecordIterator getRecordIterator() {
                // A fresh iterator over the same list is made on each call, so the channel can be
                // read more than once; progress is reported as complete because the records are
                // already in memory.
                final Iterator<Record> it = records.iterator();
                return new RecordIterator() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Record next() {
                        return it.next();
                    }

                    @Override
                    public float getProgress() {
                        return 1.0f;
                    }
                };
            }
        };
    }

    private static OpaqueVal zip(ACSerializable obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the deflater, which writes its
        // remaining compressed data to bos; toByteArray is only taken after that.
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bos))) {
            obj.writeObject(out);
        } catch (IOException e) {
            // An IOException is rethrown as an unchecked ACException carrying the serialization
            // error message.
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
        return new OpaqueVal(ByteBuffer.wrap(bos.toByteArray()));
    }

    /**
     * Reads the result of a record of a channel made by generateZipCustomRecordChannel.
     */
    public static <T extends ACSerializable> T readZipObject(Class<T> clazz, Record record) {
        ByteBuffer buffer = ((OpaqueVal) record.getField(1)).getVal();
        byte[] bytes = new byte[buffer.remaining()];
        // Copying through a duplicate leaves the position of the record's buffer unchanged, so the
        // same record can be read again.
        buffer.duplicate().get(bytes);
        // Inflating reverses the compression done by zip before the object is read.
        return ACSerializationUtils.readObjectDirect(clazz,
                new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes))));
    }

    /**
     * @return the summary of the analysed fields, with the categories the variables give
     */
    public static DataSummaryResult getDataSummaryResult(DataSummarySettings dsSettings, VarList varList) {
        return new DataSummaryResult(varList, dsSettings.getFieldIndexList());
    }

    /**
     * Every categorical field analysed needs its categories, from the data model or the StatXML of
     * the input container.
     */
    public static void verifyDataSummaryResult(DataSummarySettings dsSettings, VarList varList,
                                               DataSummaryResult dsResult) {
        // Scale fields pass; a categorical field with no categories stops the run with a metadata
        // error naming the first such field.
        for (Integer index : dsResult.getFieldIndexList()) {
            Variable var = varList.getVar(index);
            if (!var.isContinuous() && var.getEncoder().getNumOfCategories() == 0) {
                throw new ACException(ACMessages.METADATA_ERROR, var.getName());
            }
        }
    }

    /**
     * @return the serialized result, to be read as shared data
     */
    public static DataInput prepareSharedData(ACSerializable obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Written without compression, unlike zip, and read back from the start of the bytes.
            obj.writeObject(new DataOutputStream(bos));
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
        return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    }

    public static ContainerChannel createContainerChannel(final List<ReadableContainer> containers, final String name) {
        return AFUtils.toContainerChannel(name, containers);
    }
}
