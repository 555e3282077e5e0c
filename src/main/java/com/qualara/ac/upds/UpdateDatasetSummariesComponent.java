/*
 * Component that passes an incoming record stream through unchanged while replacing its data model
 * with one updated from summaries read out of an input container. The framework hands it a record
 * channel through setInputData and containers through setInputContainers. The latter stores the
 * first non-null container and immediately runs the update, so init and setInputData must already
 * have been called, because run reads the stored parameters, context and input data model. The
 * single record channel it exposes reads the input records but reports the updated data model.
 */
package com.qualara.ac.upds;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.upds.base.SupportedParameters;
import com.qualara.ac.upds.base.UPDSSettings;
import com.qualara.ac.upds.update.DataSetSummariesUpdater;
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
import com.qualara.datamodel.DataModel;

import org.apache.log4j.Logger;

public class UpdateDatasetSummariesComponent implements  AnalyticComponent, RecordProducer {


    private static final Logger log = Logger.getLogger(UpdateDatasetSummariesComponent.class);

    /**
     * Set by setInputData; the exposed channel's record iterator delegates to it, so records flow
     * through untouched.
     */
    private RecordChannel inputRecordChannel = null;

    private DataModel dataModel = null;

    /**
     * Null until run completes; the exposed channel's getDataModel returns whatever this holds at
     * call time.
     */
    private DataModel outputDataModel = null;

    /**
     * Holds the last container examined by setInputContainers, which is the first non-null one; it
     * stays null if every entry is null or there are none.
     */
    ReadableContainer inputContainer = null;

    private ComponentContext context = null;

    private Parameters parameters = null;


    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        log.debug("[upds component] getRecordChannels()");
        // A new anonymous channel is built on each call, and its getters read the fields when
        // invoked, so a channel obtained before run still reports the updated model once run has
        // finished.
        return AFUtils.toTraversable(new RecordChannel[] { new RecordChannel() {
            @Override
            public String getName() {

                return "uppdateDataModelRecordChannel";
            }

            @Override
            public RecordIterator getRecordIterator() {

                return inputRecordChannel.getRecordIterator();

            }

            @Override
            public DataModel getDataModel() {

                return outputDataModel;

            }
        } });
    }




    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("updateDatasetSummaries", "updateDatasetSummaries",
            "UpdateDatasetSummaries Component", SupportedParameters.getSupportedParameters());
    }


    @Override
    public void init(final ComponentContext context, final Parameters parameters) {
        this.context = context;
        this.parameters = parameters;

    }


    @Override
    public void setInputContainers(final TraversableBuilder<ContainerChannel> inputContainers) {
        log.debug("[upds component] setInputContainers() Enter");
        final Traversable<ContainerChannel> iter = inputContainers.build();
        // Only the first container channel is used; any further channels are ignored.
        if (iter.hasNext()) {
            final ContainerChannel containerChannel = iter.next();

            final ContainerIterator containerIter = containerChannel.getContainerIterator();
            boolean found = false;
            while (!found && containerIter.hasNext()) {
                inputContainer = containerIter.next();
                if (inputContainer != null) {
                    found = true;
                }
            }
            // The update runs here even when no non-null container was found, in which case a null
            // container is passed to the updater.
            run();
            log.debug("[upds component] setInputContainers() Exit");
        } else {
            throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        }
    }


    @Override
    public void setInputData(final TraversableBuilder<RecordChannel> inputData) {

        log.debug("[upds component] setInputData() Enter");
        Traversable<RecordChannel> it = inputData.build();
        if (it.hasNext()) {
            this.inputRecordChannel = it.next();
            this.dataModel = inputRecordChannel.getDataModel();
            log.debug("[upds component] setInputData() Exit");
        } else {
            throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        }
    }

    @Override
    public void release() {
        log.debug("[upds component] release()");

    }

    @Override
    public void cancel() {
        log.debug("[upds component] cancel()");

    }

    private void run() {
        log.debug("[upds component] run() Enter");

        UPDSSettings settings = new UPDSSettings();
        // Parameters come from init, so init must precede setInputContainers; the parsed settings
        // supply the update flag passed to the updater.
        settings.parseParameters(parameters);

        DataSetSummariesUpdater summariesUpdater = new DataSetSummariesUpdater(context, dataModel, inputContainer,
            settings.getUpdateFlag());
        // update the DatasetSummaries
        outputDataModel = summariesUpdater.updateDataSetSummaries();
        log.debug("[upds component] run() Exit");
    }

}
