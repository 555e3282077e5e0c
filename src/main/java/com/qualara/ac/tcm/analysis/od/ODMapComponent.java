/*
 * Runs one map-side outlier detection pass and publishes its result as a single custom record
 * channel. setInputData must run first: it reads the analysis instruction from the
 * "mapInstructions" channel, keeps the data channel and builds the variable list from that
 * channel's data model. setInputContainers then parses the model containers, copies T into the
 * shared settings and immediately calls runOD. runOD feeds the series records through
 * OutlierDetection and stores the results. State moves from Loaded to Initialized to Running, then
 * to Finished or Failed, and getRecordChannels returns output only once it is Finished.
 */
package com.qualara.ac.tcm.analysis.od;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.AnalysisInstruction;
import com.qualara.ac.tcm.analysis.mapreduce.ODResults;
import com.qualara.ac.tcm.analysis.parameter.ODSettings;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Mapper class to parse parameter for Outlier Detection and execute mapper action.
 */
public class ODMapComponent implements AnalyticComponent, RecordProducer, Progressable {

    private final static Logger log = Logger.getLogger(ODMapComponent.class);

    /**
     * setInputData acts only while this is Initialized, and getRecordChannels returns results only
     * when it is Finished.
     */
    private State state = State.Loaded;

    /**
     * setInputData raises this to 0.1 and then 1.0, and export sets 1.0 again after the run.
     */
    private float progress = 0.0f;

    // runtime parameters from alg call
    private Parameters parameters;

    private DataModel dataModel;

    private VarList varList;

    /**
     * Read from the "mapInstructions" channel; its series list is the set of targets that runOD
     * passes to OutlierDetection.
     */
    private AnalysisInstruction instruction;

    /**
     * Set only by export, so it stays null until a run ends with a result.
     */
    private Map<String, ACSerializable> mapResults;

    private ReadableContainer pmmlContainer;

    private StatXMLParser statXML;

    /**
     * Shared by setInputContainers, which sets T from the statistics XML, and by runOD, which
     * fills the rest from the parameters before the time range check.
     */
    private ODSettings settings = new ODSettings();

    /**
     * The channel whose record iterator runOD reads; if several channels besides the two named
     * control channels arrive, the last one is kept.
     */
    private RecordChannel recordChannel;

    private TSDPOutput tsdpOutput;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm", "od_mapper",
                "mapper component of od component of TCM engine", SupportedParameter.getODSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters){
        // Only records the parameters; the variable list is built later in setInputData, once a
        // data model is known.
        state = State.Initialized;
        this.parameters = parameters;
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> builder) {
        TCMXMLParser tcmParser = new TCMXMLParser();
        Traversable<ContainerChannel> iter = builder.build();
        // Only the first container channel is read; its containers go to the parser in order until
        // one parse returns true, and the rest are skipped.
        if (iter.hasNext()) {
            ContainerChannel containerChannel = iter.next();
            ContainerIterator containerIter = containerChannel.getContainerIterator();
            while (containerIter.hasNext()) {
                ReadableContainer inputContainer = containerIter.next();
                if (tcmParser.parse(inputContainer)) {
                    break;
                }
            }
        }
        pmmlContainer = tcmParser.getPmmlContainer();
        statXML = tcmParser.getStatXML();
        tsdpOutput = tcmParser.getTsdpOutput();
        // The end time point is checked against this T, both in checkTimeRange's default and in
        // validate.
        settings.setT(statXML.getT());

        // Detection runs here, so varList, instruction and recordChannel must already have been
        // set by setInputData.
        runOD();
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> builder) {
        // Calls in any other state are ignored, so a call after the run has finished or after
        // cancel does nothing.
        if (state == State.Initialized) {
            try {
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(builder);
                while (iter.hasNext()) {
                    RecordChannel recChannel = iter.next();
                    String name = recChannel.getName();

                    // Custom channels were filtered out above, so the remaining channels are told
                    // apart only by name, and any unmatched name counts as the data channel.
                    if ("mapSharedDataChannel".equals(name)) {
                        // nothing is done now for shared data in Map side
                    } else if ("mapInstructions".equals(name)) {
                        instruction = ComponentUtils.readObject(AnalysisInstruction.class, recChannel);
                    } else {
                        recordChannel = recChannel;
                        dataModel = recChannel.getDataModel();
                        varList = VarListHelper.createVarList(dataModel, parameters);
                    }
                }

                progress = 0.1f;
            } catch (ACException aex) {
                state = State.Failed;
                // An ACException is rethrown unchanged; any other exception is wrapped as
                // UNKNOWN_ERROR below.
                log.error("Error occurred:" + aex + "Error message:" + aex.getMessage(), aex);
                throw aex;
            } catch (Exception e) {
                state = State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }

            // Reached only when nothing was thrown, so progress ends at 1.0 only on success.
            progress = 1.0f;
        }
    }

    @Override
    public void cancel() {
        state = State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Before the run finishes this returns null rather than an empty traversable.
        if (State.Finished == state) {
            return new Traversable<RecordChannel>() {
                // Each call builds a fresh one-shot traversable: the first next clears the flag,
                // so it yields one "mapResultsChannel" built from mapResults.
                boolean hasNext = true;

                @Override
                public boolean hasNext() {
                    return hasNext;
                }

                @Override
                public RecordChannel next() {
                    hasNext = false;
                    return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                            "mapResultsChannel", mapResults);
                }
            };
        }

        return null;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    private void runOD() {
        try{
            state = State.Running;
            ParameterParser.parseODSettings(settings, parameters, tsdpOutput);
            // checkTimeRange reads the time settings, so it must follow this parse.
            settings.checkTimeRange();

            // The positions of the dimension, metric and value fields in the data's variable list
            // let FieldRecordIterator pick those fields out of each record.
            int[] dimMetricFieldIndex = Utility.getDimMetricFieldIndex(varList, statXML.getDimFields(), statXML.getMetricField());
            int valuesFieldIndex = varList.indexOf(statXML.getValueField());
            List<FieldID> targets = instruction.getSeries();

            OutlierDetection od = new OutlierDetection(settings, statXML, pmmlContainer, varList);
            FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList, statXML.getVarList(), recordChannel.getRecordIterator(),
                    dimMetricFieldIndex, valuesFieldIndex, settings.isDataEncoded());

            ODResults odResults = od.run(seriesRecordIterator, targets);
            export(odResults);
        } catch (ACException e) {
            // Only this one error code is turned into a result; every other ACException propagates
            // with state set to Failed.
            if(!e.getLocMsg().getCode().equals("AEQTC0308E")) {
                state = State.Failed;
                throw e;
            }

            // The matching error becomes an ordinary result, code 1 carrying the message
            // parameters, and it is exported like a success, so the state still ends Finished.
            ODResults odResults = new ODResults();
            odResults.setCode(1);
            odResults.setObjArguments(e.getLocMsg().getParams());
            export(odResults);
        } catch (Exception e) {
            // Any exception that is not an ACException is logged and wrapped as UNKNOWN_ERROR.
            state = State.Failed;
            log.error("Failed to run OD : " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Setting the state to Finished is what lets getRecordChannels hand out the stored results.
     */
    private void export(ODResults odResults){
        // Keep results for the results channel
        mapResults = ACMapReduceUtils.createResults("0", odResults);
        progress = 1.0f;
        state = State.Finished;
    }
}
