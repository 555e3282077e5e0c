package com.qualara.ac.pi;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.pi.facets.PILocalExecutor;
import com.qualara.ac.pi.i18n.Messages;
import com.qualara.ac.pi.settings.PISettings;
import com.qualara.ac.pi.settings.PISupportedParameters;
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
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Component that runs predictor importance on a single input record channel against a single input
 * container.
 */
public class PIComponent implements AnalyticComponent, ContainerProducer, Progressable {

    private final static Logger log = Logger.getLogger(PIComponent.class);

    // context object which is provided through init method
    private ComponentContext context = null;

    // analysis parameter
    private Parameters parameters = null;

    // record channel
    private RecordChannel recordChannel = null;

    // VarList
    private VarList varList = null;

    // State
    private ACConstants.State state = ACConstants.State.Loaded;

    // progress bar
    private float progress = 0.0f;

    // pmml
    ReadableContainer inputContainer = null;

    // output containers
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    /**
     * Stays null until getContainerChannel is called while the state is Finished.
     */
    private ContainerChannel outputContainerChannel;

    public PIComponent() {
    }

    /**
     * Cancels a running analysis
     */
    @Override
    public void cancel() {

    }

    /**
     * Returns the current progress for the running analysis
     *
     * @return progress status, from 0.0 to 1.0
     */
    @Override
    public float getProgress() {
        // Always returns 0; the progress field is read only by iterators made in
        // getContainerChannel.
        return 0;
    }

    /**
     * Returns the ContainerChannel object containing the produced Containers
     */
    @Override
    public ContainerChannel getContainerChannel() {
        // Before Finished, no new channel is built, and whatever was stored earlier is returned,
        // which may be null.
        if (state == ACConstants.State.Finished) {
            // Each call to getContainerIterator takes its own iterator over the output containers.
            progress = 1.0f;
            outputContainerChannel = new ContainerChannel() {

                @Override
                public ContainerIterator getContainerIterator() {
                    final Iterator<ReadableContainer> itc = PIComponent.this.outputContainers.iterator();
                    return new ContainerIterator() {

                        @Override
                        public float getProgress() {
                            return progress;
                        }

                        @Override
                        public ReadableContainer next() {
                            return itc.next();
                        }

                        @Override
                        public boolean hasNext() {
                            return itc.hasNext();
                        }

                    };
                }

                @Override
                public String getName() {
                    return "PI_OutputContainerChannel";
                }
            };
        }
        return outputContainerChannel;
    }

    /**
     * Returns the ComponentDescriptor describing this component
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        // The ids and description must match PIComponentDescriptor, which reports the same values.
        return new ACComponentDescriptor("predictorimportance", "predictorimportance_",
                "predictorimportance engine", PISupportedParameters.getSupportedParameters());
    }

    /**
     * Called after the component is constructed, before any other method is called
     *
     * @param context    component context
     * @param parameters component analysis parameters
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Only stores its arguments; the settings are parsed later in run().
        this.context = context;
        this.parameters = parameters;

    }

    /**
     * This method should free resources allocated by this component.
     * Called before destroying the component
     */
    @Override
    public void release() {

    }

    /**
     * Sets input containers for the component
     *
     * @param inputContainers a builder object through which the input containers can be accessed
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        log.debug("[pi component] setInputContainers() Enter");
        // Only the first channel is used; any other channels are ignored.
        Traversable<ContainerChannel> iter = inputContainers.build();


        if (iter.hasNext()) {
            ContainerIterator containerIter = iter.next().getContainerIterator();
            // Only the last container in the channel is kept, because each one overwrites the one
            // before.
            while (containerIter.hasNext()) {
                inputContainer = containerIter.next();
            }

            // Run predictor importance
            try {
                // Running from here means setInputData has to come first; otherwise recordChannel
                // and varList are still null.
                run();
            } catch (ACException e) {
                // ACException is logged and rethrown as is; any other exception is wrapped as
                // UNKNOWN_ERROR.
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }

            log.debug("[pi component] setInputContainers() Exit");
        } else {
            // An empty container builder marks the component Failed before the error is thrown.
            state = ACConstants.State.Failed;
            throw new ACException(Messages.NoAvailablePMML);
        }
    }

    /**
     * Sets input data for the analysis
     *
     * @param inputData a builder object through which the input data can be accessed
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.debug("[pi component] setInputData() Enter");
        // Custom record channels are dropped before the first remaining channel is picked.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            recordChannel = it.next();
            // The variable list needs the parameters that were set in init.
            varList = VarListHelper.createVarList(recordChannel.getDataModel(), parameters);
            // Reaching Finished only means the data is ready; run() then sets Finished again after
            // the analysis.
            state = ACConstants.State.Finished;
            log.debug("[pi component] setInputData() Exit");
        } else {
            state = ACConstants.State.Failed;
            throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        }
    }

    /**
     * Run actual logic
     */
    private void run() {

        PISettings theSettings = new PISettings();
        theSettings.parseParameters(this.parameters);

        // execute local predictor importance analysis
        PILocalExecutor localExecutor = new PILocalExecutor(context, recordChannel, varList, inputContainer,
                outputContainers, theSettings);
        // The executor adds its results to outputContainers, and getContainerChannel later serves
        // that list.
        localExecutor.run();

        state = ACConstants.State.Finished;
    }

}
