/*
 * Loads a random forest score model and publishes a capabilities container describing it. The
 * framework must call setContainers before init. init then parses the PMML entry of every input
 * container into an SRFModelInfo, and right after parsing it builds the optional ModelCapabilities
 * output container from that info. getExecutionPlan later hands the same info's segment count to
 * an SRFScorePlan, and getContainerChannel exposes the output containers to downstream consumers.
 * postAnalyze marks the director finished, so a single execution pass is the whole job.
 */
package com.qualara.ac.srf.score;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.settings.ScoreSupportedParameters;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.srf.score.base.SRFScorePlan;
import com.qualara.ac.srf.score.pmml.RandomForestModelPartialFactory;
import com.qualara.ac.srf.score.pmml.SRFModelInfo;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

public class SRFScoreDirector implements IterativeExecutionDirector, ContainerProducerDirector, DataModelConsumer,
        ContainerConsumerDirector {
    /**
     * Score input and output models are taken from the parsed partial model and written into the
     * capabilities container.
     */
    private DataModel scoreInputDataModel;
    private DataModel scoreOutputDataModel;
    private DirectorContext context;
    private Parameters parameters;
    private ScoreSettings setting;
    private DataModel inputDataModel = null;
    private ContainerChannel inputContainer;
    /**
     * Set only by postAnalyze; finished() reports it.
     */
    private boolean finished = false;
    /**
     * Holds zero or one container: createOutputContainer adds one only when capabilities output is
     * requested.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<>();
    private SRFModelInfo modelInfo;

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor(SRFScoreConstants.SCORE_MODULE_ID, SRFScoreConstants.SCORE_DIRECTOR_ID,
                SRFScoreConstants.SCORE_DIRECTOR_DESCRIPTION, ScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Depends on modelInfo from init, so this must not be called before init has parsed at
        // least one container.
        ExecutionPlan plan = new SRFScorePlan(inputDataModel, parameters, setting, modelInfo.getnSegment(),
                inputContainer);
        return plan;
    }

    @Override
    public void init(Parameters parameters, DirectorContext directorContext) {
        this.parameters = parameters;
        this.context = directorContext;
        setting = new ScoreSettings(this.parameters);

        // inputContainer comes from setContainers, which therefore has to run before init.
        ContainerIterator it = inputContainer.getContainerIterator();
        while (it.hasNext()) {
            ReadableContainer readCont = it.next();
            readCont.open();
            InputStream inputStream = null;
            try {
                // Looks the entry up by the registered PMML mime type first, then falls back to
                // the literal string form.
                ContainerReadEntry entry = readCont
                        .getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
                if (entry == null) {
                    entry = readCont.getEntryByMimeType("application/vnd.spss.pmml+xml");
                }
                inputStream = entry.getData();
                // A missing data stream is reported as a parse error, not left to fail inside the
                // parser.
                if (null == inputStream) {
                    throw new ACException(ACMessages.XML_PARSE_ERROR);
                }
                // A fresh info object is made per container, so with several input containers the
                // last one parsed is the one kept.
                modelInfo = new SRFModelInfo();
                RandomForestModelPartialFactory.parseModelInfo(inputStream, setting, modelInfo);
            } finally {
                // The stream and container are closed whether parsing succeeds or throws.
                IOUtils.close(inputStream, readCont);
            }
        }
        // Runs once after the loop, on whichever model info was parsed last.
        createOutputContainer();
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        // The director is done after its first postAnalyze, whatever the results hold.
        this.finished = true;
        return results;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        this.inputContainer = containerChannel;
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.inputDataModel = dataModel;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // A new channel object is built on every call; each iterator it hands out walks
        // outputContainers as they stand at that time.
        return new ContainerChannel() {

            @Override
            public String getName() {
                return SRFScoreConstants.SCORING_OUTPUT_CONTAINER_CHANNEL_ID;
            }

            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {

                    private Iterator<ReadableContainer> iter = outputContainers.iterator();
                    private int contIterCount = 0;

                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public ReadableContainer next() {
                        ++contIterCount;
                        return iter.next();
                    }

                    @Override
                    public float getProgress() {
                        // Progress is judged only from how many containers were handed out: 0
                        // before the first, 0.1 after one, and 1.0 after two or more.
                        switch (contIterCount) {
                            case 0:
                                // no containers have been returned yet
                                return 0.0f;
                            case 1:
                                return 0.1f;
                            default:
                                return 1.0f;
                        }
                    }
                };
            }
        };
    }

    @Override
    public boolean finished() {
        return this.finished;
    }

    @Override
    public int getNumIterationsHint() {
        // Zero iterations is the hint, since finished() turns true after the first postAnalyze.
        return 0;
    }

    /**
     * Writes an id.xml entry holding a ModelProperties document with one ModelTypesSummary
     * element. It records the ensemble type, whether the model has splits, the producing
     * application and the model subtype. With no partial model it writes fixed fallback values
     * instead.
     */
    private void writeModelProp(WritableContainer writableContainer, String id) {
        MiningModel model = modelInfo.getPartialModel();
        OutputStream os = writableContainer.createEntry(
                new ContainerEntry(id + ".xml", new MetaData(new Tuple2<String, String>("mime-type",
                        MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType()))));
        XMLStreamWriter xmlWriter = null;
        try {
            xmlWriter = XMLHelper.newXMLStreamWriter(os);
            // <ModelProperties>
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("ModelProperties");
            // <ModelTypesSummary>
            xmlWriter.writeStartElement("ModelTypesSummary");
            // Without a parsed partial model, the else branch writes ensembleType none, hasSplits
            // false and modelType UNKNOWN.
            if (model != null) {
                ModelType modelType = model.getType();
                Header header = model.getHeader();
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "ensembleType",
                        (modelType == ModelType.MiningModel ? model.getAlgorithmName() : "none"));
                xmlWriter.writeAttribute("hasSplits",
                        (modelType == ModelType.Ext_SplitModels ? "true" : "false"));
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "appName", header.getAppName());
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "appVersion", header.getAppVersion());
                // <Model>
                xmlWriter.writeStartElement("Model");
                String subType = model.getSubType();
                // The subtype is split at its first colon. For example, "tree:forest" gives
                // modelType "tree" and extendedModelType "forest". A subtype with no colon goes
                // whole into modelType.
                int pos = subType.indexOf(':');
                if (pos != -1) {
                    xmlWriter.writeAttribute("modelType", subType.substring(0, pos));
                    xmlWriter.writeAttribute("extendedModelType", subType.substring(pos + 1));
                } else {
                    xmlWriter.writeAttribute("modelType", subType);
                }
                // </Model>
                xmlWriter.writeEndElement();
            } else {
                xmlWriter.writeAttribute("ensembleType", "none");
                xmlWriter.writeAttribute("hasSplits", "false");
                // <Model>
                xmlWriter.writeStartElement("Model");
                xmlWriter.writeAttribute("modelType", "UNKNOWN");
                // </Model>
                xmlWriter.writeEndElement();
            }
            // </ModelTypesSummary>
            xmlWriter.writeEndElement();
            // </ModelProperties>
            xmlWriter.writeEndElement();
            // The document is ended and flushed before the writer and then the entry stream are
            // closed. A StAX writer's close does not close the underlying stream, so os is closed
            // explicitly.
            xmlWriter.writeEndDocument();
            xmlWriter.flush();
            xmlWriter.close();
            os.close();
        } catch (Exception e) {
            // Any failure, including an XMLStreamException or IOException, surfaces as an export
            // error.
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    private void createOutputContainer() {
        // Called from init, so it relies on modelInfo already holding the parsed partial model.
        MiningModel model = modelInfo.getPartialModel();
        scoreInputDataModel = model.getInputDataModel();
        scoreOutputDataModel = model.getOutputDataModel();
        // ModelCapabilities container
        if (setting.isOutputContainer() || setting.isModelCapabilities()) {
            // Both data models and the properties entry are written into this one container, under
            // the entry names given below.
            WritableContainer writableContainer = context.getContainerService().buildContainer(
                    "ModelCapabilities", new MetaData(new Tuple2<String, String>("mime-type",
                            MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType())));
            try {
                writableContainer.open();
                ScoreUtils.writeDataModel(writableContainer, scoreInputDataModel, "ScoreInputDataModel");
                ScoreUtils.writeDataModel(writableContainer, scoreOutputDataModel, "ScoreOutputDataModel");
                writeModelProp(writableContainer, "ScoreModelProp");
                // The container is closed before being turned readable and published, so consumers
                // see complete entries.
                writableContainer.close();
                outputContainers.add(writableContainer.asReadableContainer());
            } catch (Exception e) {
                // A failure while writing any entry aborts init with an export error, and no
                // container is added.
                throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
            }
        }
    }
}
