/*
 * Acts as the SA reducer for data-parallel map/reduce. It gathers the input TSDPOutput, the model
 * container, a shared data record carrying the input variable list, and the mapped records. It
 * then rebuilds the settings and asks OutRecordChannelFactory for the reduce output channel.
 * Unlike the mapper, it parses the model container as soon as it arrives and checks there that
 * both TSDPOutputs exist. setInputContainers and setInputData must both run before
 * getRecordChannels.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.analysis.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.analysis.parameter.ParameterParser;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.analysis.parameter.SASupportedParameters;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * SA Reducer component for map/reduce of data parallel
 *
 */
public class SAReducerComponent implements AnalyticComponent, RecordProducer{
    private static final Logger log = Logger.getLogger(SAReducerComponent.class);
    // parameters input for this component.
    private Parameters parameters = null;
    // settings
    private SASettings settings = null;
    // context
    private ComponentContext context = null;
    // input record channel for current data partition;
    private RecordChannel inputRecordChannel = null;
    // TS ouput container from score dirertor after fit model.
    private ReadableContainer tsContainer = null;
    // model container parser
    private ContainerParser conParser = null;
    // Input TSDPOutput Object
    private TSDPOutput tsdpOutput = null;
    // this variable contains the varList of the input data model
    private VarList inputDataVarList = null;
    // variables information in the model
    private VarList builtModelVarList = null;
    // input shared data
    private ScoreSharedData sharedData = null;

    @Override
    public void cancel() {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Settings are rebuilt on each call from the parameters and from the objects the two
        // setters filled.
        settings = new SASettings();
        ACMessageService acMsgSrv = new ACMessageService(context.getMessageService());
        ParameterParser.parseSASettings(settings, parameters, tsdpOutput, this.builtModelVarList,
                this.inputDataVarList, conParser, acMsgSrv);
        // The input variable list comes from the shared data record. Without it, the element count
        // of the values field is not applied to the number of time points.
        if (inputDataVarList != null){
            ListEncoder encoder = (ListEncoder) (inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder());
            settings.setNumOfTimePoints(encoder.getElementCount());
        }
        // The relative index of the model TSDPOutput against the input one becomes the time series
        // index. With 12 points, index 9 is below 11 and flags future values.
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), tsdpOutput);
        settings.setTsIndex(index);
        if (index < settings.getNumOfTimePoints() - 1){
            // has future values
            settings.setHasFutureValues(true);
        }
        // Whether the fit's initial status is used is decided by comparing the model and input
        // TSDPOutputs.
        settings.setUseInitStatus(ScoreUtils.isUseInitStatus4Fit(conParser.getTsdpOutput(), tsdpOutput));
        // set dataEncoded flag
        settings.setDataEncoded(tsdpOutput.getEncodeFlag());
        // set forecast span
        int forecastSpan = settings.getFurthestTimePointIndex() - settings.getLastTargetValidPos() + 1;
        // Uses the same span rule as the director: furthest index minus last valid position plus
        // one, for example 10 - 7 + 1 = 4.
        settings.setForecastSpan(forecastSpan);
        // The factory combines the mapped records, the shared data, the model container and the
        // settings into the reduce output channel.
        return OutRecordChannelFactory.createReduceOutputChannel(settings, inputDataVarList, builtModelVarList, inputRecordChannel,
                sharedData, tsContainer, conParser);
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsc", "sa_reducer", "sa reducer component of of time series engine", SASupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        // The parameters are wrapped in a mutable set before they are stored.
        this.parameters = new MutableParameters(parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        Traversable<ContainerChannel> containers = inputContainers.build();
        while(containers.hasNext()){
            ContainerChannel containerChannel = containers.next();
            log.debug("Container channel name: " + containerChannel.getName());
            ContainerIterator it = containerChannel.getContainerIterator();
            while(it.hasNext()){
                ReadableContainer readCont = it.next();
                readCont.open();
                log.debug("Readable container name: " + readCont.getName());
                // tsdp output container
                if (readCont.getEntriesSet().size() <= 1) {
                    // The finally block closes the TSDPOutput container both when reading succeeds
                    // and when a null stream throws INVALID_INPUT_CONTAINER.
                    try {
                        InputStream is = readCont.getEntry("TSDPOutput.json").getData();
                        if (is != null) {
                            tsdpOutput = new TSDPOutput(is, true, true);
                        }else{
                            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                        }
                    } finally {
                        IOUtils.close(readCont);
                    }
                } else {
                    // model container
                    IOUtils.close(readCont);
                    // The model container is parsed right away for its data model and TSDPOutput,
                    // and is also kept for the factory.
                    this.conParser = new ContainerParser(readCont);
                    this.builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);
                    this.tsContainer = readCont; // ml container
                }
            }
        }
        // Fails with INVALID_INPUT_CONTAINER unless both a model container with its own TSDPOutput
        // and an input TSDPOutput were found.
        if(conParser == null || conParser.getTsdpOutput() == null || tsdpOutput == null){
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext()) {
            RecordChannel channel = inputChannels.next();
            // Only the first record of this channel is read and deserialized into ScoreSharedData,
            // which also supplies the input variable list.
            if (channel.getName().equals("DataParallelReduceSharedData")){
                RecordIterator iter = channel.getRecordIterator();
                sharedData = ACSerializationUtils.readObject(ScoreSharedData.class, iter.next());
                this.inputDataVarList = sharedData.getInputVarList();
            }else{
                // Any other channel is taken as the mapped input; with several, the last one is
                // kept.
                this.inputRecordChannel = channel;
            }
        }
    }

    @Override
    public void release() {
    }
}
