/*
 * Runs the map side of scoring for one task. It collects the input descriptor and model
 * containers, the map instruction and the input data channel, then rebuilds the scoring settings.
 * It returns the output channels made by OutRecordChannelFactory. setInputContainers and
 * setInputData only store what they find. All parsing and checks wait until getRecordChannels, so
 * both setters must run first. The settings steps follow ScoreDirector.init, adding the
 * init-status flag for fitting and calling createSetting after the fit-start flag is set.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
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
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

/*
 * Map-component for scoreManager
 */

public class ScoreMapComponent implements AnalyticComponent, RecordProducer, Progressable {

    private static Logger log = Logger.getLogger(ScoreMapComponent.class);
    private                 ComponentContext        context                         = null;
    private                 Parameters              parameters                      = null;
    private                 TSScoreSettings         settings                        = null;
    private                 ReadableContainer       tsContainer                     = null;
    private                 ContainerParser         conParser                       = null;
    private                 TSDPOutput              inputTsdpOutput                 = null;
    private                 RecordChannel           recordChannel                   = null;
    private                 MapInstruction          instruction                     = null;
    private                 DataModel               dataModel                       = null;
    private                 VarList                 varList                         = null;
    private                 VarList                 builtModelVarList               = null;

    /**
     * Cancel operation
     * Does nothing
     */

    @Override
    public void cancel() {


    }

    /**
     * Get progress
     * @return 0.0
     */

    @Override
    public float getProgress() {
        // Always reports 0, whatever the work done.
        return 0.0f;
    }

    /**
     * component descriptor
     * @return ComponentDescriptor
     */

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsc", "score_mapper",
        "score mapper component of of time series engine", TSScoreSupportedParameters.getSupportedParameters());
    }

    /**
     * initialize the component
     * @param context, ComponentContext
     * @param parameters, Parameters
     * @return void
     */

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    /**
     * Set the input container
     * @param inputContainers ,TraversableBuilder<ContainerChannel>
     * @return void
     */

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        Traversable<ContainerChannel> containers = inputContainers.build();
        while(containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            log.debug("Container channel name: " + containerChannel.getName());
            ContainerIterator it = containerChannel.getContainerIterator();
            while(it.hasNext()) {
                ReadableContainer readCont = it.next();
                readCont.open();
                log.debug("Readable container name: " + readCont.getName());
                // Classifies containers like ScoreDirector.setContainers. A container with only
                // TSDPOutput.json is the input descriptor, and one with more entries is the model.
                // There is no time-interval check here. The last match for each role wins.
                if(readCont.getEntry("TSDPOutput.json") != null) {
                    if(readCont.getEntriesSet().size() <= 1) {
                        InputStream is = readCont.getEntry("TSDPOutput.json").getData();
                        if(is != null) {
                            inputTsdpOutput = new TSDPOutput(is, true, true);
                            IOUtils.close(readCont);
                            continue;
                        }
                        else {
                            IOUtils.close(readCont);
                            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                        }
                    }
                    else {
                        IOUtils.close(readCont);
                        // Kept so getRecordChannels can build the ContainerParser from it.
                        this.tsContainer = readCont;
                        continue;
                    }
                }
                else {
                    IOUtils.close(readCont);
                }
            }

        }
    }

    /**
     * set input data
     * @param inputData ,TraversableBuilder<RecordChannel>
     * @return void
     */

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom channels are filtered out first and the shared data channel is skipped.
        // mapInstructions supplies the instruction. Any other name is taken as the data channel,
        // and the last one seen wins.
        Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
        RecordChannel recChannel = null;
        while (iter.hasNext()) {
            recChannel = iter.next();
            String name = recChannel.getName();
            if ("mapSharedDataChannel".equals(name)) {
                continue;
            } else if (name.equals("mapInstructions")) {
                instruction = ComponentUtils.readObject(MapInstruction.class, recChannel);
            } else {
                //datachannel
                recordChannel = recChannel;
                dataModel = recChannel.getDataModel();
                varList = VarListHelper.createVarList(dataModel, parameters);
            }
        }
    }

    /**
     * get record channel
     * @return Traversable<? extends RecordChannel>
     */

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // if need model
        if(instruction.getEntryList().size() != 0){
            // instruction and tsContainer come from the two setters, so both must have run.
            conParser = new ContainerParser(tsContainer);
        }
        else {
            conParser = new ContainerParser(tsContainer);
        }
        builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);
        // Both descriptors are required, whether from the model container or from the single-entry
        // container.
        if(conParser.getTsdpOutput() == null || inputTsdpOutput == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
        settings = new TSScoreSettings();
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(),inputTsdpOutput);
        settings.setTsIndex(index);
        int startIndex = ScoreUtils.getStartPointRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
        settings.setStartPointRelativeIndex(startIndex);
        // Unlike ScoreDirector.init, this also sets whether fitting uses the initial status,
        // derived from the two descriptors.
        settings.setUseInitStatus(ScoreUtils.isUseInitStatus4Fit(conParser.getTsdpOutput(), inputTsdpOutput));
        if(ScoreUtils.isSameBeginTime(conParser.getTsdpOutput(), inputTsdpOutput) || (settings.getStartPointRelativeIndex() > 0)) {
            settings.setDataValid4FitFromStartTime(true);
        }
        // The flags above are set first because createSetting receives this settings object. Its
        // return value replaces the field.
        settings = TSScoreParameterParser.createSetting(parameters, context.getMessageService(), builtModelVarList, conParser, settings);
        // With no data channel, varList is null and the time-point count is left as settings holds
        // it.
        if(varList != null) {
        ListEncoder encoder = (ListEncoder)varList.getVar(settings.getValuesFieldIndex()).getEncoder();
        settings.setNumOfTimePoints(encoder.getElementCount());
        }
        settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());
        // Same test as ScoreDirector.init: with 10 points and startIndex 2, an index below 7 means
        // futures exist.
        if(index < (settings.getNumOfTimePoints() - startIndex - 1)) {
            settings.setHasfutures(true);
        }
        // The output channels receive every input gathered by the setters along with the settings
        // built above.
        return OutRecordChannelFactory.createTaskMapOutChannle(settings, varList, instruction, recordChannel, tsContainer,builtModelVarList, conParser);
    }

    /**
     * Releases the streams and buffers
     * Does nothing
     */

    @Override
    public void release() {


    }
}
