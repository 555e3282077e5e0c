/*
 * Merges the per-record partial scores from the map phase into one final score record for each
 * input record, using a random forest model read from a PMML container. The framework calls init
 * first, which builds the score settings, then setInputContainers, which loads the model, then
 * setInputData, which reads the shared input data model and primes the first partial result. The
 * output iterator then reads serialized PartialScoreResult values from the map output and merges
 * consecutive entries that share a record ID. It emits one record per ID, optionally chained after
 * the original input record. Merging is correct only if partial results for the same record arrive
 * next to each other.
 */
package com.qualara.ac.srf.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.srf.score.base.SRFScoreInstruction;
import com.qualara.ac.srf.score.base.SRFScoreReducerShareData;
import com.qualara.ac.srf.score.pmml.PartialScoreResult;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartial;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartialFactory;
import com.qualara.ac.srf.score.pmml.SRFChainedRecord;
import com.qualara.ac.srf.score.pmml.ScoreResult;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Produces a single output channel; the progress it reports for itself is always zero, while its
 * output iterator reports the progress of the map-result iterator.
 */
public class SRFScoreReducerComponent implements AnalyticComponent, Progressable, RecordProducer
{
    // =======================
    // Members
    // =======================
    // Instance
    protected Parameters parameters;
    protected Map<String, ACSerializable> reducerResult = null;

    /**
     * Map-phase output supplied by setInputData. setInputData advances it while priming, and the
     * output iterator then consumes the rest, so both share one read position.
     */
    protected RecordIterator mapResultRecordIterater;
    protected ScoreSettings setting;

    /**
     * Loaded in setInputContainers; when several containers are supplied, each one replaces the
     * previous model, so the last one read is used.
     */
    protected RandomForestModelPartial model;
    protected VarList varList;

    private DataModel finalOutputDataModel;
    /**
     * Pending accumulator for the record ID currently being merged; null means nothing is left to
     * emit once the map iterator is also exhausted.
     */
    private PartialScoreResult mergedPartialScoreResult = null;
    /**
     * Boxed flag set only in setInputContainers; it is unboxed in formatOutputRecord and
     * getDataModel, so those must not run before the model is loaded.
     */
    protected Boolean isOutputInputData;
    /**
     * Stays null unless the shared-data channel is read successfully, and while null the output
     * never carries input columns.
     */
    protected DataModel inputDataModel = null;

    // =======================
    // Implements AnalyticComponent
    // =======================
    @Override
    public void cancel()
    {
    }

    /**
     * Each call to next emits exactly one merged result, holding back the first partial of the
     * following record ID in mergedPartialScoreResult. Example: IDs 7,7,8 arrive; setInputData
     * primes the first 7. The first next merges the second 7, reads 8, returns the merged 7 and
     * keeps 8. The second next finds the iterator empty and returns 8, leaving null, so hasNext
     * becomes false.
     */
    private RecordIterator createOutputIterator()
    {
        return new RecordIterator()
        {
            private SRFChainedRecord chainedRecord = null;

            @Override
            public float getProgress()
            {
                return mapResultRecordIterater.getProgress();
            }

            @Override
            public Record next()
            {
                // Default used only if the loop below throws; every path that returns reassigns
                // it.
                PartialScoreResult result = mergedPartialScoreResult;
                if (mapResultRecordIterater.hasNext())
                {
                    boolean getOneAndBreak = false;
                    while (mapResultRecordIterater.hasNext())
                    {
                        Record record = mapResultRecordIterater.next();
                        DataVal dataVal = record.getField(0);
                        // Only opaque field-0 values carry serialized partial results; any other
                        // record is skipped without ending the merge.
                        if (DataVal.DataType.OPAQUE != dataVal.getDataType())
                        {
                            continue;
                        }

                        ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
                        ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                        DataInput dataInput = new DataInputStream(inStream);
                        PartialScoreResult partialResult = new PartialScoreResult();
                        try
                        {
                            partialResult.readObject(dataInput);
                            // An ID change marks the end of the current group, which is why map
                            // output must be grouped by record ID.
                            long id = mergedPartialScoreResult.getRecordID();
                            if (id == partialResult.getRecordID())
                            {
                                mergedPartialScoreResult.merge(partialResult);
                            }
                            else
                            {
                                // Hand out the finished group and keep the partial just read as
                                // the start of the next group, so it is not lost.
                                result = mergedPartialScoreResult;
                                mergedPartialScoreResult = partialResult;
                                getOneAndBreak = true;
                                break;
                            }
                        }
                        catch (IOException e)
                        {
                            throw new ACException(ACMessages.INTERNAL_ERROR);
                        }
                    }

                    // The map output ran out while still merging, so the accumulated group is the
                    // last one and the pending state is cleared.
                    if (!getOneAndBreak)
                    {
                        result = mergedPartialScoreResult;
                        mergedPartialScoreResult = null;
                    }
                }
                else
                {
                    // Nothing left to read; emit whatever is pending, which hasNext guarantees is
                    // non-null here.
                    result = mergedPartialScoreResult;
                    mergedPartialScoreResult = null;
                }

                // get record
                ScoreResult scoreResult = new ScoreResult(result);
                OutputRecord outputRecord = model.getOutputRecord();
                // Fills the model's output record in place from the merged score according to the
                // settings.
                model.converScoreResultToRecord(setting, outputRecord, scoreResult);

                Record inputRecord = null;
                Record finalRecord = null;
                // Both settings route through formatOutputRecord, which still returns only the
                // score columns when the model-level flag is false or no input data model was
                // shared.
                if (setting.isOutputAll() || setting.isOutputInputData())
                {
                    inputRecord = result.getInputRecord();
                    finalRecord = formatOutputRecord(inputRecord, outputRecord);
                }
                else
                {
                    finalRecord = outputRecord;
                }
                return finalRecord;
            }

            private Record formatOutputRecord(Record inputRecord, Record outputRecord)
            {
                if (isOutputInputData && inputDataModel != null)
                {
                    // A single chained record is built once and its two slots are overwritten on
                    // later calls, so a returned record is only valid until the next call to next.
                    if (chainedRecord == null)
                    {
                        chainedRecord = new SRFChainedRecord(inputRecord);
                        chainedRecord.addRecord(outputRecord);
                    }
                    chainedRecord.setRecord(0, inputRecord);
                    chainedRecord.setRecord(1, outputRecord);
                    return chainedRecord;
                }
                else
                {
                    // Without input data, each result is wrapped in a new chained record holding
                    // only the score output.
                    return new SRFChainedRecord(outputRecord);
                }
            }

            @Override
            public boolean hasNext()
            {
                // True while unread map output remains or a group is still pending, which covers
                // the final group held after the input is exhausted.
                return mapResultRecordIterater.hasNext() || null != mergedPartialScoreResult;
            }
        };
    }

    private RecordChannel getRecordChannel()
    {
        RecordChannel outputRecordChannel = new RecordChannel()
        {
            @Override
            public String getName()
            {
                return SRFScoreConstants.SCORE_REDUCE_RESULT_CHANNEL;
            }

            @Override
            public RecordIterator getRecordIterator()
            {
                RecordIterator recIter = null;
                // When only model capabilities are requested, no scoring is done and an empty
                // iterator is returned.
                if (setting.isModelCapabilities())
                {
                    return ScoreUtils.emptyRecordIterator();
                }
                else
                {
                    recIter = createOutputIterator();
                }
                return recIter;
            }

            @Override
            public DataModel getDataModel()
            {
                DataModel scoreOutputDataModel = model.getOutputDataModel();
                // Also caches the chosen model in finalOutputDataModel, including the input
                // columns only under the same condition that formatOutputRecord uses to chain the
                // input record.
                finalOutputDataModel = isOutputInputData && inputDataModel != null
                        ? model.getOutputDataModel(inputDataModel) : scoreOutputDataModel;

                return setting.isModelCapabilities() ? ScoreUtils.emptyDataModel() : finalOutputDataModel;
            }
        };
        return outputRecordChannel;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        return new Traversable<RecordChannel>()
        {
            // Yields exactly one channel: the first next clears the flag, and a new channel object
            // is built on that call.
            boolean hasNext = true;

            @Override
            public boolean hasNext()
            {
                return hasNext;
            }

            @Override
            public RecordChannel next()
            {
                hasNext = false;
                return getRecordChannel();
            }
        };
    }

    @Override
    public float getProgress()
    {
        return 0.0f;
    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
        return new ACComponentDescriptor(getModelID(), getComponentID(),
                SRFScoreConstants.SCORE_REDUCER_COMPONENT_DESCRIPTION,
                SRFSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        this.parameters = parameters;
        // Settings must exist before setInputContainers, which passes them to the model factory.
        setting = new ScoreSettings(this.parameters);
    }

    @Override
    public void release()
    {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
    {
        Traversable<ContainerChannel> containers = inputContainers.build();
        while (containers.hasNext())
        {
            ContainerChannel containerChannel = containers.next();
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext())
            {
                ReadableContainer readCont = it.next();
                readCont.open();
                InputStream pmmlStream = null;
                try
                {

                // Looks up the PMML entry by the registered mime constant first, then by the
                // literal type string if that lookup returns nothing.
                ContainerReadEntry entry = readCont.getEntryByMimeType(
                        MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
                if (entry == null)
                {
                    // Fall back to the literal PMML mime type
                    entry = readCont.getEntryByMimeType("application/vnd.spss.pmml+xml");
                }
                pmmlStream = entry.getData();

                if (null == pmmlStream)
                {
                    // A missing data stream means there is no model to score with, so this is
                    // reported as a parse error.
                    throw new ACException(ACMessages.XML_PARSE_ERROR);
                }

                // The reducer builds the model with a single fixed instruction rather than one of
                // the per-mapper ranges from the plan.
                model = RandomForestModelPartialFactory.createModel(pmmlStream, setting, new SRFScoreInstruction(0, 1));
                isOutputInputData = model.isOutputInputData(setting.isOutputInputData());

                }
                finally
                {
                    // Closes the stream and the container whether or not model creation succeeded.
                    IOUtils.close(pmmlStream, readCont);
                }
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        Traversable<RecordChannel> iter = inputData.build();

        while (iter.hasNext())
        {
            RecordChannel ch = iter.next();

            String channelName = ch.getName();
            if (SRFScoreConstants.SCORE_REDUCER_SHAREDATA_CHANEL.equals(channelName))
            {
                try
                {

                    RecordIterator it = ch.getRecordIterator();
                    // Only the first record of the shared-data channel is read; it holds the
                    // serialized input data model.
                    DataInput dataInput = ACSerializationUtils.createDataInput(it.next());
                    SRFScoreReducerShareData shareData = new SRFScoreReducerShareData();
                    shareData = (SRFScoreReducerShareData)shareData.readObject(dataInput);
                    inputDataModel = shareData.getDataModel();
                }
                catch (IOException e)
                {
                    // A read failure is printed and otherwise ignored, leaving inputDataModel null
                    // so output falls back to score columns only.
                    e.printStackTrace();
                }
            }
            else
            {
                // Any other channel is treated as map output; its iterator is kept for the output
                // iterator.
                mapResultRecordIterater = ch.getRecordIterator();
                // Primes the accumulator with the first opaque partial result, skipping non-opaque
                // records; if none exists the accumulator stays null and the output is empty.
                while (null == mergedPartialScoreResult && mapResultRecordIterater.hasNext())
                {
                    Record record = mapResultRecordIterater.next();
                    DataVal dataVal = record.getField(0);
                    DataVal.DataType type = dataVal.getDataType();
                    if (DataVal.DataType.OPAQUE == type)
                    {
                        try
                        {
                            ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
                            ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                            DataInput dataInput = new DataInputStream(inStream);
                            mergedPartialScoreResult = new PartialScoreResult();
                            mergedPartialScoreResult.readObject(dataInput);
                        }
                        catch (IOException e)
                        {
                            throw new ACException(ACMessages.INTERNAL_ERROR);
                        }
                    }
                }
            }

        }
    }

    public static String getModelID()
    {
        return SRFScoreConstants.SCORE_MODULE_ID;
    }

    public static String getComponentID()
    {
        return SRFScoreConstants.SCORE_REDUCER_COMPONENT_ID;
    }

}
