/*
 * Builds the reduce-side output of time-series scoring from two containers, a shared-data record
 * and one input record channel. setInputContainers sorts the containers: one holding
 * TSDPOutput.json with further entries is parsed as the model container, and one holding only
 * TSDPOutput.json supplies the reference tsdpOutput. setInputData picks out the serialized
 * ScoreSharedData and keeps the other channel as the record source. getRecordChannels then
 * compares the two TSDPOutput values to fill a TSScoreSettings and passes everything to
 * OutRecordChannelFactory. It reads conParser, tsdpOutput, sharedData and inputRecordChannel, so
 * init and both input setters must run first.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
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
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class ScoreReducerComponent implements AnalyticComponent, RecordProducer {

    private static final Logger log = Logger.getLogger(ScoreReducerComponent.class);

    /**
     * Set by init; the other fields below are filled by the two input setters and read by
     * getRecordChannels.
     */
    private MutableParameters parameters = null;
    private TSScoreSettings settings = null;
    private ComponentContext context = null;
    private RecordChannel inputRecordChannel = null;
    private ReadableContainer tsContainer = null;
    private ContainerParser conParser = null;
    private TSDPOutput tsdpOutput = null;
    /**
     * Taken from the shared-data record; it stays null when no channel named
     * DataParallelReduceSharedData arrives, and then the time point count is not overwritten from
     * the encoder.
     */
    private VarList inputDataVarList = null;
    private VarList builtModelVarList = null;
    private ScoreSharedData sharedData = null;

    @Override
    public void cancel() {

    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        settings = new TSScoreSettings();
        // Position of tsdpOutput relative to the model container's own TSDPOutput, computed by
        // ScoreUtils; it is stored as tsIndex and later compared with the number of time points.
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), tsdpOutput);
        settings.setTsIndex(index);
        int startIndex = ScoreUtils.getStartPointRelativeIndex(conParser.getTsdpOutput(), tsdpOutput);
        settings.setStartPointRelativeIndex(startIndex);

        // Data counts as valid for fitting from the start time when both outputs begin at the same
        // time or the start point relative index is positive.
        if (ScoreUtils.isSameBeginTime(conParser.getTsdpOutput(), tsdpOutput)
                || settings.getStartPointRelativeIndex() > 0) {
            settings.setDataValid4FitFromStartTime(true);
        }

        settings.setUseInitStatus(ScoreUtils.isUseInitStatus4Fit(conParser.getTsdpOutput(), tsdpOutput));

        // The settings built so far go in as the last argument, and the returned object replaces
        // the field from here on.
        settings = TSScoreParameterParser.createSetting(parameters, context.getMessageService(), builtModelVarList,
                conParser, settings);

        if (inputDataVarList != null) {
            // The values field of the input var list is cast to ListEncoder, so its element count
            // becomes the number of time points.
            ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder();
            settings.setNumOfTimePoints(encoder.getElementCount());
        }

        settings.setDataEncoded(tsdpOutput.getEncodeFlag());

        // Futures exist only while the index is below numOfTimePoints - startIndex - 1: with 100
        // points and startIndex 10, index 80 gives 80 < 89 and sets the flag, while index 89 does
        // not.
        if (index < settings.getNumOfTimePoints() - startIndex - 1) {
            settings.setHasfutures(true);
        }

        return OutRecordChannelFactory.createReduceOutputChannel(settings, inputDataVarList, builtModelVarList,
                inputRecordChannel, sharedData, tsContainer, conParser);
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // Module "tsc" and id "score_reducer" are the names DataParallePlan uses for its reduce
        // stream and reducer target.
        return new ACComponentDescriptor("tsc", "score_reducer",
                "score reducer component of of time series engine", TSScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = new MutableParameters(parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Every container of every channel is opened so its entries can be inspected; containers
        // without TSDPOutput.json are closed and skipped.
        Traversable<ContainerChannel> containers = inputContainers.build();
        while (containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            log.debug("Container channel name: " + containerChannel.getName());
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext()) {
                ReadableContainer readCont = it.next();
                readCont.open();
                log.debug("Readable container name: " + readCont.getName());
                if (readCont.getEntry("TSDPOutput.json") != null) {
                    // More than one entry marks the model container. If several containers match
                    // either case, the fields keep the last one seen.
                    if (readCont.getEntriesSet().size() > 1) {
                        IOUtils.close(readCont);
                        conParser = new ContainerParser(readCont);
                        builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);

                        tsContainer = readCont;
                    } else {
                        // A lone TSDPOutput.json whose data stream is null makes the input
                        // invalid, and the container is closed before the exception.
                        InputStream is = readCont.getEntry("TSDPOutput.json").getData();
                        if (is != null) {
                            tsdpOutput = new TSDPOutput(is, true, true);
                            IOUtils.close(readCont);
                        } else {
                            IOUtils.close(readCont);
                            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                        }
                    }
                } else {
                    IOUtils.close(readCont);
                }
            }
        }
        // Both kinds of container must have been found, and the model container must carry its own
        // TSDPOutput, otherwise scoring cannot compute the relative indices.
        if (conParser == null || conParser.getTsdpOutput() == null || tsdpOutput == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);

        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // The shared-data channel name matches the one DataParallePlan.getReducerSharedData
        // produces; only its first record is read and deserialized. Any other channel becomes the
        // record input, and if there are several, the last one is kept.
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext()) {
            RecordChannel channel = inputChannels.next();
            if (channel.getName().equals("DataParallelReduceSharedData")) {
                RecordIterator iter = channel.getRecordIterator();
                sharedData = ACSerializationUtils.readObject(ScoreSharedData.class,
                        iter.next());
                inputDataVarList = sharedData.getInputVarList();
            } else {
                inputRecordChannel = channel;
            }
        }
    }

    @Override
    public void release() {
    }

}
