/*
 * Reads a hex-bin configuration from an input container and exposes one record channel that adds
 * two bin-id fields to each input record. The framework calls setInputContainers, which picks the
 * container named hexBinConfig, or else the last one checked, and parses its config entry. It also
 * calls setInputData, which keeps the first non-custom record channel. getRecordChannels joins the
 * two results, so both setters must run before it is called. init only logs, and cancel and
 * release do nothing.
 */
package com.qualara.ac.hexbinning;

import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class HexBinComponent implements AnalyticComponent, RecordProducer {

    protected static final Logger log = Logger.getLogger(HexBinComponent.class);

    /**
     * Static, so every component instance returns the same descriptor object from getDescriptor.
     */
    private static HexBinComponentDescriptor descriptor = new HexBinComponentDescriptor();
    
    /**
     * Same text as HexBinConfig.HEX_BIN_CONFIG, which names the entry read inside the chosen
     * container.
     */
    public static final String BIN_REQUEST_CONTAINER_NAME = "hexBinConfig";

    private RecordChannel inputData;

    private HexBinConfig hexBinConfig;
    
    @Override
    public void cancel() {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        List<RecordChannel> out = new ArrayList<>();
        // A new channel is built on each call, wrapping the input channel and config kept by the
        // two setters.
        HexBinRecordChannel hexBinRecordChannel = new HexBinRecordChannel(inputData, hexBinConfig);
        out.add(hexBinRecordChannel);
        return AFUtils.toTraversable(out.iterator());
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isTraceEnabled()) {
            // The guard keeps the parameters string from being built when trace logging is off.
            log.trace("HexBinComponent.init with parameters: " + parameters.toString());
        }
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        ContainerChannel inputContainer = null;
        // Only the first container channel is examined; any further channels are ignored.
        Traversable<ContainerChannel> iter = inputContainers.build();
        if (iter.hasNext()) {
            inputContainer = iter.next();
            ContainerIterator containerIterator = inputContainer.getContainerIterator();
            ReadableContainer readableContainer = null;
            boolean foundIt = false;
            String lastCheckedContainerName = null;
            while (containerIterator.hasNext()) {
                readableContainer = containerIterator.next();
                // Each container is opened only to read its name and is closed again in the
                // finally block, so the chosen one is already closed after the loop and
                // extractBinRequestCollection has to reopen it.
                readableContainer.open();
                try {
                    lastCheckedContainerName = readableContainer.getName();
                    if (!BIN_REQUEST_CONTAINER_NAME.equals(lastCheckedContainerName)) {
                        // The continue still runs the finally block, so skipped containers are
                        // closed too.
                        continue;
                    }
                    foundIt = true;
                } finally {
                    IOUtils.close(readableContainer);
                }
                // The break is reached only on a name match, which leaves readableContainer
                // pointing at the matching container.
                break;
            } // while
            if (!foundIt) {
                // readableContainer is still null only when the container iterator yielded nothing
                // at all.
                if (readableContainer == null) {
                    throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_CONTAINER));
                }
                // On fallback, readableContainer holds the last container the loop visited.
                log.warn("Did not find an appropriately named container.  Attempting to use the last found: "
                        + lastCheckedContainerName);
                //readableContainer contains the last container
                foundIt = true;
            }
            // Both paths above leave foundIt true or throw, so the config is always extracted at
            // this point.
            if (foundIt) {
                hexBinConfig = extractBinRequestCollection(readableContainer);
            }
        } else {
            // Raised when no container channel was supplied at all.
            throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_CONTAINER));
        }

    }

    /**
     * Reopens the container, copies its hexBinConfig entry into memory, decodes the bytes as UTF-8
     * JSON and parses a HexBinConfig from them. An IOException is rethrown as a ComponentException
     * with the missing-container message, and the container is closed in the finally block whether
     * parsing succeeds or not.
     */
    private static HexBinConfig extractBinRequestCollection(ReadableContainer readableContainer) {
        HexBinConfig toReturn = null;
        try {
            readableContainer.open();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();//in-memory output stream
            //find the config entry
            ContainerReadEntry cre = readableContainer.getEntry(HexBinConfig.HEX_BIN_CONFIG);
            InputStream input = cre.getData();
            IOUtils.copyStream(input, baos, 1012, true);
            String json = baos.toString("UTF8");
            toReturn = HexBinConfig.createHexBinConfig(json);
        } catch (IOException ioe) {
            throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_CONTAINER), ioe);
        } finally {
            IOUtils.close(readableContainer);
        }
        return toReturn;
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are dropped first, and only the first remaining channel is used
        // as input.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            this.inputData = it.next();
        } else {
            throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA));
        }
    }

    @Override
    public void release() {
    }

}
