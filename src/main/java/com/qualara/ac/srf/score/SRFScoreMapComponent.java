/*
 * Maps each input record to a partial random forest score, keyed by a running record number.
 * setInputData must run first: it decodes the score instruction from the mapInstructions channel,
 * takes the remaining non-shared channel as the record source, and builds the variable list and
 * score settings. setInputContainers then parses the PMML model using that setting and instruction
 * and prepares it with the variable list. getRecordChannels yields one custom channel whose
 * iterator pulls input records and scores them lazily, one per next call.
 */
package com.qualara.ac.srf.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.srf.score.base.SRFScoreInstruction;
import com.qualara.ac.srf.score.pmml.PartialScoreResult;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartial;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartialFactory;
import com.qualara.ac.srf.score.utils.IntegerToKey;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class SRFScoreMapComponent implements AnalyticComponent, Progressable, RecordProducer {
    /**
     * Channel and iterator are assigned in setInputData; hasNext, next and getProgress all read
     * the iterator.
     */
    protected RecordChannel inputRecordChannel = null;
    protected RecordIterator inputRecordIterator = null;
    protected ScoreSettings setting;
    protected Parameters parameters;
    protected DataModel dataModel;
    protected VarList varList;
    protected SRFScoreInstruction instruction;
    protected RandomForestModelPartial model;
    /**
     * Running count used as both the score's record id and the output key; it is advanced once per
     * produced record.
     */
    protected long recordID = 0;

    @Override
    public void cancel() {
    }

    private CustomRecordChannel getRecordChannel() {
        return new CustomRecordChannel() {

            @Override
            public DataModel getDataModel() {
                // The channel declares no fields; each output record instead carries the partial
                // result as a single opaque value.
                return new DataModel() {
                    {
                        fields = new Fields();
                    }
                };
            }

            @Override
            public String getName() {
                return SRFScoreConstants.SCORE_MAP_RESULT_RECORD_CHANNEL;
            }

            @Override
            public KeyedRecordIterator getRecordIterator() {
                return new KeyedRecordIterator() {

                    @Override
                    public boolean hasNext() {
                        // Output ends exactly when the input records end, one output per input.
                        return inputRecordIterator.hasNext();
                    }

                    @Override
                    public float getProgress() {
                        return inputRecordIterator.getProgress();
                    }

                    @Override
                    public KeyedRecord next() {
                        Record inputRecord = inputRecordIterator.next();
                        // The current recordID is used here and for the key before being
                        // incremented, so the first record is scored and keyed with 0.
                        PartialScoreResult partialScoreResult = model.scorePartial(inputRecord, false, recordID,
                                setting);

                        final PartialScoreResult pResult = partialScoreResult;
                        String key = new IntegerToKey(recordID).getKey();
                        recordID++;
                        return new KeyedRecord(key, new Record() {

                            @Override
                            public DataVal getField(int pos) {
                                // Only field 0 holds data: any positive position gives null, and
                                // position 0 wraps the partial result as an opaque value.
                                if (pos > 0) {
                                    return null;
                                }
                                return ComponentUtils.asOpaqueVal(pResult);
                            }

                            @Override
                            public int getNumFields() {
                                return 1;
                            }
                        });
                    }
                };
            }
        };
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        return new Traversable<RecordChannel>() {

            // One-shot flag, so the traversal yields the single result channel once and then
            // reports no more.
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                return getRecordChannel();
            }
        };
    }

    @Override
    public float getProgress() {
        // Needs setInputData to have set the iterator first.
        return inputRecordIterator.getProgress();
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(SRFScoreConstants.SCORE_MODULE_ID,
                SRFScoreConstants.SCORE_MAPPER_COMPONENT_ID, SRFScoreConstants.SCORE_MAPPER_COMPONENT_DESCRIPTION,
                SRFSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Only the parameters are kept here; settings and the variable list are built later in
        // setInputData.
        this.parameters = parameters;
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Every container in every channel is parsed, and each parse replaces model, so the last
        // PMML entry read wins.
        Traversable<ContainerChannel> containers = inputContainers.build();
        while (containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext()) {
                ReadableContainer readCont = it.next();
                readCont.open();
                InputStream pmmlStream = null;
                try {
                    ContainerReadEntry entry = readCont
                            .getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
                    // Tries the registered PMML mime type first, then the literal string form.
                    if (entry == null) {
                        entry = readCont.getEntryByMimeType("application/vnd.spss.pmml+xml");
                    }
                    pmmlStream = entry.getData();
                    // A missing stream is raised as a parse error before the factory sees it.
                    if (null == pmmlStream) {
                        throw new ACException(ACMessages.XML_PARSE_ERROR);
                    }
                    // setting and instruction come from setInputData, which must have run before
                    // this.
                    model = RandomForestModelPartialFactory.createModel(pmmlStream, setting, instruction);
                    // Prepares the model against the variable list built from the input data
                    // model.
                    model.preScore(varList);
                } finally {
                    // The stream and container are closed whether model creation succeeds or
                    // throws.
                    IOUtils.close(pmmlStream, readCont);
                }
            }
        }

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        try {
            // Custom record channels are removed before the loop, so only ordinary input channels
            // are examined.
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            RecordChannel recordChannel = null;
            while (iter.hasNext()) {
                recordChannel = iter.next();
                String name = recordChannel.getName();
                if (name.equals("mapSharedDataChannel")) {
                    continue;
                }
                if (name.equals("mapInstructions")) {
                    RecordIterator it = recordChannel.getRecordIterator();
                    // Only the first record of the instructions channel is read; its field 0
                    // carries the serialized instruction.
                    Record inRec = it.next();
                    DataVal val = inRec.getField(0);
                    // A non-opaque value leaves instruction unchanged.
                    if (DataVal.DataType.OPAQUE == val.getDataType()) {
                        ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
                        ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                        DataInput inputStream = new DataInputStream(inStream);
                        instruction = new SRFScoreInstruction();
                        instruction.readObject(inputStream);
                    }
                    continue;
                }
                // Any channel not matched by name above becomes the scoring input; if there are
                // several, the last one replaces the earlier ones.
                inputRecordChannel = recordChannel;
                inputRecordIterator = inputRecordChannel.getRecordIterator();
                dataModel = inputRecordChannel.getDataModel();
                // The variable list and settings are rebuilt from the chosen channel's data model
                // and the stored parameters.
                varList = VarListHelper.createVarList(dataModel, parameters);
                setting = new ScoreSettings(parameters);
            }
        } catch (ACException e) {
            // ACException passes through unchanged, while any other exception is wrapped as an
            // unknown error.
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

}
