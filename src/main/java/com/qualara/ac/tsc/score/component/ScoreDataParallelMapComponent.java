/*
 * Maps one data partition for parallel time-series scoring. setInputContainers classifies incoming
 * containers by their entries and fails unless both the model container and the partition's
 * TSDPOutput descriptor were found. setInputData picks up the partition's record channel and an
 * optional shared-data channel. getRecordChannels needs both earlier calls: it derives index
 * settings by comparing the two TSDPOutput objects, merges in the parsed parameters, and picks one
 * of two OutRecordChannelFactory builders.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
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
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class ScoreDataParallelMapComponent implements AnalyticComponent,Progressable,RecordProducer{

    private static Logger log = Logger.getLogger(ScoreDataParallelMapComponent.class);
    private ComponentContext context=null;
    private Parameters parameters=null;
    private TSScoreSettings settings=null;
    private ReadableContainer tsContainer=null;
    private ContainerParser conParser=null;
    private TSDPOutput inputTsdpOutput=null;
    private RecordChannel recordChannel=null;
    private RecordChannel sharedDataChannel=null;
    private VarList inputDataVarList=null;
    private VarList builtModelVarList=null;

    @Override
    public void cancel() {

    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        settings=new TSScoreSettings();
        // Gives the position of this partition relative to the model's series. Together with
        // startIndex, it decides below whether future points remain.
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
        settings.setTsIndex(index);
        
        int startIndex= ScoreUtils.getStartPointRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
        settings.setStartPointRelativeIndex(startIndex);
        
        if(ScoreUtils.isSameBeginTime(conParser.getTsdpOutput(), inputTsdpOutput)){
        	settings.setDataValid4FitFromStartTime(true);
        }
        settings=TSScoreParameterParser.createSetting(parameters,
                context.getMessageService(),
                builtModelVarList,conParser,settings);
        if(inputDataVarList != null){
            // The values field must use a ListEncoder, and its element count becomes the number of
            // time points. Without an input data channel this step is skipped, and the count is
            // left as createSetting set it.
            ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder();
            settings.setNumOfTimePoints(encoder.getElementCount());
        }
        // Futures exist when the index lies before the last point past the start offset. For
        // example, with 10 time points and startIndex 2 the bound is 7, so index 5 sets the flag
        // and index 7 does not.
        if (index<settings.getNumOfTimePoints()-startIndex-1){
            settings.setHasfutures(true);
        }
        settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());
        // A last valid target position of -1 selects the search-time-point channel, which is built
        // without the shared-data channel, model container or parser. Any other position uses the
        // full map channel.
        if(settings.getLastTargetValidPos()==-1){
            return OutRecordChannelFactory.createDataParallelSearchTimePointMapOutChannel(settings,inputDataVarList,builtModelVarList,recordChannel);
        }
        else{
            return OutRecordChannelFactory.createDataParallelMapOutChannel(settings, inputDataVarList, builtModelVarList, recordChannel, sharedDataChannel, tsContainer, this.conParser);
        }
    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return (new ACComponentDescriptor("tsc",
                "score_data_parallel_mapper",
                "score data parallel mapper component of of time series engine",
                TSScoreSupportedParameters.getSupportedParameters()));
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context=context;
        this.parameters=parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        Traversable<ContainerChannel> containers = inputContainers.build();
        while(containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            log.debug("Container channel name: " + containerChannel.getName());
            ContainerIterator it = containerChannel.getContainerIterator();
            // Every container on every channel is opened and classified by its entries.
            while(it.hasNext()){
                ReadableContainer readCont = it.next();
                readCont.open();
                log.debug("Readable container name: " + readCont.getName());
                if (readCont.getEntry("TSDPOutput.json") != null){
                    // A container with TSDPOutput.json plus other entries is taken as the model
                    // container, and one holding only TSDPOutput.json as the partition descriptor.
                    // A later match replaces an earlier one.
                    if (readCont.getEntriesSet().size() > 1){
                        IOUtils.close(readCont);
                        conParser = new ContainerParser(readCont);
                        builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);
                        tsContainer= readCont;
                    }else{
                        InputStream is=readCont.getEntry("TSDPOutput.json").getData();
                        if(is!=null){
                            // The descriptor is parsed straight from the entry stream before the
                            // container is closed. A null stream aborts with an invalid-container
                            // error.
                            this.inputTsdpOutput=new TSDPOutput(is, true, true);
                            IOUtils.close(readCont);
                        }else{
                            IOUtils.close(readCont);
                            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                        }
                    }
                }else{
                    // Containers without a TSDPOutput.json entry are closed and ignored.
                    IOUtils.close(readCont);
                }
            }
        }
        // Fails unless the model container, its TSDPOutput and the partition descriptor were all
        // found, since getRecordChannels compares the two descriptors.
        if(conParser==null || conParser.getTsdpOutput()==null || inputTsdpOutput==null){
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> inputChannels=AFUtils.filterOutCustomRecordChannels(inputData);
        while(inputChannels.hasNext()){
            RecordChannel channel=inputChannels.next();
            // The channel named DataParallelMapSharedData is kept apart. Any other channel becomes
            // the data channel, the last one winning if several arrive. If none arrives,
            // inputDataVarList stays null and the time-point count is not read from the encoder.
            if (channel.getName().equals("DataParallelMapSharedData")){
                this.sharedDataChannel=channel;
            }else{
            this.recordChannel=channel;
            this.inputDataVarList=VarListHelper.createVarList(channel.getDataModel(),parameters);
            }
        }
    }

    @Override
    public void release() {

    }
}
