/*
 * Wraps one upstream record channel in a binning channel, driven by bin requests read as JSON from
 * an input container. The framework passes containers to setInputContainers and records to
 * setInputData, and each stores what it picked in a field. getRecordChannels then builds a
 * BinAssignmentRecordChannel from both fields, so both setters must have run first. To find the
 * configuration, the component prefers a container named binFieldConfig and otherwise falls back
 * to the last container it saw.
 */
package com.qualara.ac.binning.assignment;

import com.qualara.ac.binning.BinRequestCollection;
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

/**
 * Records wrapped by original records will add any new bin fields after
 */
public class BinAssignmentComponent implements AnalyticComponent, RecordProducer {

    protected final static Logger log = Logger.getLogger(BinAssignmentComponent.class);
    
    /**
     * This name serves twice: it is matched against container names, and it is the entry name read
     * inside the chosen container, even when the fallback container is used.
     */
    public final static String BIN_REQUEST_CONTAINER_NAME = "binFieldConfig";

    /**
     * One shared descriptor instance is returned by getDescriptor for every component instance.
     */
    private static BinAssignmentDescriptor DESCRIPTOR = new BinAssignmentDescriptor();

    private RecordChannel inputData;
    private ContainerChannel inputContainer;
    
    private BinRequestCollection binRequestCollection;
    
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        List<RecordChannel> out = new ArrayList<>();
        
        // The channel computes its output data model in its constructor, so binRequestCollection
        // must already be set here; a null collection would throw when augmentDataModel is called
        // on it.
        BinAssignmentRecordChannel binAssignmentChannel = new BinAssignmentRecordChannel(this.inputData, this.binRequestCollection);
        
        //Add this new virtual channel to teh output channel list
        out.add(binAssignmentChannel);

        return AFUtils.toTraversable(out.iterator());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Only the first container channel is taken, and any further channels are ignored; an
        // empty builder is reported as a missing input container.
        Traversable<ContainerChannel> iter = inputContainers.build();
        if(iter.hasNext()) {
            this.inputContainer = iter.next();
        }
        else {
            throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_CONTAINER));
        }
        
        // Check to see if we have the correctly named container, otherwise just use the last container in the stream.
        ContainerIterator containerIterator = this.inputContainer.getContainerIterator();
        ReadableContainer readableContainer = null;
        boolean foundIt = false;
        String lastCheckedContainerName = null;
        // Each container is opened only to read its name and is closed in the finally block,
        // including on break. readableContainer still refers to that closed container afterwards,
        // which is why extractBinRequestCollection opens it again.
        while(containerIterator.hasNext()){
            readableContainer = containerIterator.next();
            readableContainer.open();
            try {
                lastCheckedContainerName = readableContainer.getName();
                if(BIN_REQUEST_CONTAINER_NAME.equals(lastCheckedContainerName)){
                    foundIt = true;
                    break;
                }
            }
            finally {
                IOUtils.close(readableContainer);
            }
        }
        if (!foundIt) {
            // readableContainer is still null only when the channel yielded no containers at all,
            // so there is nothing to fall back to.
            if (readableContainer == null) {
                throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_CONTAINER));
            }
            // In the fallback case readableContainer is the last container iterated, but its entry
            // is still looked up under BIN_REQUEST_CONTAINER_NAME.
            log.warn( "Did not find an appropriately named container.  Attempting to use the last found: " + lastCheckedContainerName);
            foundIt = true;
        }
        
        if (foundIt) {
            binRequestCollection = extractBinRequestCollection( readableContainer );
        }
        

    }
    
    /**
     * Reopens the container and copies the named entry's stream into memory. It then decodes the
     * bytes as UTF-8 and parses the resulting JSON into the collection. An IOException is rethrown
     * as a ComponentException carrying MISSING_INPUT_CONTAINER, and the container is closed in
     * finally whether parsing succeeds or not.
     */
    private static BinRequestCollection extractBinRequestCollection( ReadableContainer readableContainer ){
        BinRequestCollection toReturn = null;
        try {
            readableContainer.open();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ContainerReadEntry cre = readableContainer.getEntry(BIN_REQUEST_CONTAINER_NAME);
            InputStream input = cre.getData();

            IOUtils.copyStream(input, baos, 1012, true);
            String json = baos.toString("UTF8");
            toReturn = BinRequestCollection.createBinRequestCollection(json);
        } catch (IOException ioe) {
            throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_CONTAINER), ioe);
        }
        finally {
            IOUtils.close(readableContainer);
        }
        
        return toReturn;
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are filtered out, and the first remaining channel becomes the
        // input; if none remain, INVALID_INPUT_DATA is raised.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if(it.hasNext()) {
            this.inputData = it.next();
        }
        else {
            throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA));
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return DESCRIPTOR;
    }
}
