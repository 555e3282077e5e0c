/*
 * Acts as the SA mapper: for one data partition it produces the task-mode output record channels.
 * setInputContainers sorts the incoming containers into the input TSDPOutput and the model
 * container. setInputData picks out the map instruction and the partition's data channel.
 * getRecordChannels then parses the model, rebuilds the settings and passes everything to
 * OutRecordChannelFactory, so both setters must run before it.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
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
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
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
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * SA mapper component.
 *
 */
public class SAMapComponent implements AnalyticComponent, RecordProducer, Progressable{
    private static Logger log = Logger.getLogger(SAMapComponent.class);

    // context
    private ComponentContext context = null;
    // parameters input for this component.
    private Parameters parameters = null;
    // settings
    private SASettings settings = null;
    // TS ouput container from score dirertor after fit model.
    private ReadableContainer tsContainer = null;
    // model container parser
    private ContainerParser conParser = null;
    // Input TSDPOutput Object
    private TSDPOutput inputTsdpOutput = null;
    // input record channel for current data partition;
    private RecordChannel recordChannel = null;
    // current map instruction
    private MapInstruction instruction = null;
    // input dataModel from partitioner
    private DataModel dataModel = null;
    // this variable contains the varList of the input data model
    private VarList inputDataVarList = null;
    // variables information in the model
    private VarList builtModelVarList = null;

    @Override
    public void cancel() {
    }

    @Override
    public float getProgress() {
        // Progress is not tracked; zero is reported throughout, and cancel and release do nothing.
        return 0;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Parses the model container saved by setInputContainers and builds the model variable
        // list from its data model.
        conParser = new ContainerParser(tsContainer);
        this.builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);
        //parser & initial settings parameters
        if(conParser.getTsdpOutput() == null || inputTsdpOutput == null){
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
        settings = new SASettings();
        ACMessageService acMsgSrv = new ACMessageService(context.getMessageService());
        ParameterParser.parseSASettings(settings,
                parameters,
                inputTsdpOutput,
                this.builtModelVarList,
                this.inputDataVarList,
                conParser,
                acMsgSrv);
        // The number of time points comes from the ListEncoder of the values field. It is set only
        // when setInputData found a data channel.
        if (inputDataVarList != null){
            ListEncoder encoder = (ListEncoder) (inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder());
            settings.setNumOfTimePoints(encoder.getElementCount());
        }
        // set index of selected time to the index of this analysis
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
        settings.setTsIndex(index);
        if (index < settings.getNumOfTimePoints() - 1){
            // has future values
            settings.setHasFutureValues(true);
        }
        // Whether the fit's initial status is used is decided by comparing the two TSDPOutputs.
        settings.setUseInitStatus(ScoreUtils.isUseInitStatus4Fit(conParser.getTsdpOutput(), inputTsdpOutput));
        // set dataEncoded flag
        settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());
        // The span uses whatever last valid position parseSASettings placed in settings. For
        // example, a furthest index of 10 and a position of 7 give 4.
        int forecastSpan = settings.getFurthestTimePointIndex() - settings.getLastTargetValidPos() + 1;
        settings.setForecastSpan(forecastSpan);
        // The factory builds the task-mode map output from the instruction, the partition's
        // records, the model container and the settings.
        return OutRecordChannelFactory.createTaskMapOutChannle(settings, instruction,
                recordChannel, inputDataVarList, tsContainer, builtModelVarList, conParser);
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsc", "sa_mapper", "SA mapper component of of time series engine", SASupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Every container of every channel is opened and classified: one entry or none marks the
        // TSDPOutput container, and more marks the model container.
        Traversable<ContainerChannel> containers = inputContainers.build();
        while(containers.hasNext()){
            ContainerChannel containerChannel = containers.next();
            log.debug("Container channel name: " + containerChannel.getName());
            ContainerIterator it = containerChannel.getContainerIterator();
            while(it.hasNext()){
                ReadableContainer readCont = it.next();
                readCont.open();
                log.debug("Readable container name: " + readCont.getName());
                // TSDPOutput container
                if (readCont.getEntriesSet().size() <= 1) {
                    InputStream is = readCont.getEntry("TSDPOutput.json").getData();
                    // If the TSDPOutput.json stream is null, the container is closed and the
                    // method fails with INVALID_INPUT_CONTAINER.
                    if (is != null) {
                        inputTsdpOutput = new TSDPOutput(is, true, true);
                        IOUtils.close(readCont);
                    }else{
                        // throw exception
                        IOUtils.close(readCont);
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                } else {
                    // model container
                    IOUtils.close(readCont);
                    // The model container is only stored here; it is parsed and checked later in
                    // getRecordChannels. If several arrive, the last one is kept.
                    tsContainer = readCont;
                }
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are filtered out first. The shared data channel is skipped, and
        // the mapInstructions channel is deserialized into the MapInstruction. Any other channel
        // is taken as the partition's data, and its data model gives the input variable list; with
        // several, the last one wins.
        Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
        RecordChannel recChannel = null;
        while (iter.hasNext()) {
            recChannel = iter.next();
            String name = recChannel.getName();
            if ("mapSharedDataChannel".equals(name)) {
                continue;
            }else if (name.equals("mapInstructions")) {
                instruction = ComponentUtils.readObject(MapInstruction.class, recChannel);
            } else {
                this.recordChannel = recChannel;
                dataModel = recChannel.getDataModel();
                inputDataVarList = VarListHelper.createVarList(dataModel, parameters);
            }
        }
    }

    @Override
    public void release() {
    }
}
