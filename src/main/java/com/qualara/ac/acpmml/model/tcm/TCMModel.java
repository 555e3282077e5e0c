/*
 * Loads a TCM scoring model from a readable container and, all within the constructor, derives its
 * header and its input and output data models. The constructor parses the header from the first
 * container entry not named among three fixed names, wraps the container in a single-container
 * channel, then calls preScore. preScore runs a one-component TCM stream over that channel and
 * picks two record channels and a container channel out of its outputs by name. Each record
 * channel, together with that container channel, then feeds a second one-component RTSDP stream,
 * whose output record channel supplies the data model. Afterwards the getters only return the
 * fields fixed by this sequence.
 */
package com.qualara.ac.acpmml.model.tcm;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Scoring model whose header and data models are set once during construction; no getter
 * recomputes them.
 */
public class TCMModel extends BaseModel implements ScoreModel{
    Parameters parameters = null;
    ComponentContext context = null;
    /**
     * Set by preScore from the record channel named preScoreInputRecordChannel; null until then.
     */
    DataModel inputDataModel = null;
    /**
     * Set by preScore from the record channel named preScoreOutputRecordChannel; null until then.
     */
    DataModel outputDataModel = null;
    
    /**
     * Wraps the constructor's container; it is built before preScore, which maps it as the TCM
     * stream's container input under id 0.
     */
    ContainerChannel inputContainerChannel = null;
    /**
     * Stays null if every entry in the container is one of the three skipped names.
     */
    Header header = null;
    
    public TCMModel(final ComponentContext context, final Parameters parameters,
            final ReadableContainer container) {
        this.context = context;
        this.parameters = parameters;
        
        // The finally block closes the container whether or not header parsing throws.
        container.open();
        try {
        Iterator<String> iter = container.getEntriesSet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            ContainerReadEntry entry = container.getEntry(key);
            // Only the first entry, in the entry set's iteration order, whose name is none of the
            // three listed is parsed; with entries TCMGraph.json and model.xml, for example, only
            // model.xml is read.
            if(entry.getName().equals("StatXML.xml") || entry.getName().equals("TCMGraph.json")
                    || entry.getName().equals("TSDPOutput.json")) {
                // skip these entries; the header is read from the first other entry
            } else {
                InputStream inputStream = entry.getData();
                this.header = TCMModelUtils.createTCMModelHeader(inputStream);
                // The break means the header comes from a single entry and any later non-skipped
                // entries are never read.
                break;
            }
        }
        } finally {
            IOUtils.close(container);
        }
        
        // Must run before preScore, because createTCMExecutionStream reads inputContainerChannel
        // when it builds its container mapping.
        this.inputContainerChannel = createContainerChannel(container);
        this.preScore();
    }
    
    private void preScore() {
        ExecutionStream execution = this.createTCMExecutionStream();
        StreamExecutor streamExecutor = this.context.getStreamExecutorService().build(execution);
        
        IdMapping<ComponentOutput> outputs = streamExecutor.getOutputs();
        Iterable<ComponentOutput> comOuts = outputs.getItems();
        RecordChannel inputRecordChannel = null;
        RecordChannel outputRecordChannel = null;
        ContainerChannel containerChannel = null;
        // The three channels may come from different outputs, so found ones carry over between
        // iterations, and the scan ends as soon as all three are set; any that is never found
        // stays null.
        for (ComponentOutput comOut : comOuts) {
            Traversable<RecordChannel> it = comOut.getRecordChannels();
            RecordChannel recordChannel = null;
            while (it.hasNext()) {
                recordChannel = it.next();
                // For every record channel, check its name
                if ("preScoreInputRecordChannel".equals(recordChannel.getName())) {
                    inputRecordChannel = recordChannel;
                } else if("preScoreOutputRecordChannel".equals(recordChannel.getName())) {
                    outputRecordChannel = recordChannel;
                }
            }
            
            ContainerChannel conn = comOut.getContainerChannel();
            // Each output's container channel is compared by name; only the one with this exact
            // name is kept.
            if(conn.getName().equals("tsdpInputConatainerChannel")) {
                containerChannel = conn;
            }
            
            if (inputRecordChannel != null && outputRecordChannel != null && containerChannel != null) {
                break;
            }
        }
        // Both data models use the same container channel but come from separate RTSDP stream
        // runs, one per record channel.
        this.inputDataModel = getFMDDataModel(containerChannel, inputRecordChannel);
        this.outputDataModel = getFMDDataModel(containerChannel, outputRecordChannel);
    }

	@Override
	public ModelType getType() {
		return ModelType.TemporalCausalModeling;
	}

	@Override
	public String getSubType() {
		return "EXTENDED:TemporalCausalModeling";
	}

	@Override
	public String getAlgorithmName() {
		return "TCM";
	}
        
        @Override
        public Header getHeader() {
            return this.header;
        }

        @Override
        public DataModel getInputDataModel() {
            return this.inputDataModel;
        }

        @Override
        public DataModel getOutputDataModel() {
            return this.outputDataModel;
        }

        /**
         * Ignores the given input model and returns the model fixed in preScore.
         */
        @Override
        public DataModel getOutputDataModel(DataModel inputDataModel) {
            return this.outputDataModel;
        }

        /**
         * Returns true whatever flag is passed.
         */
        @Override
        public boolean isOutputInputData(boolean flagOfSetttings) {
            return true;
        }
        
        /**
         * Builds an RTSDP stream fed by the given container and record channel, then takes the
         * data model of an output record channel. The scan stops at the first output that yields
         * any record channel: within that output, a channel named rtsdpPreScoreRecordChannel ends
         * the search early; otherwise the last channel of that output is used.
         */
        private DataModel getFMDDataModel(ContainerChannel containerChannnel, RecordChannel recordChannel) {
            ExecutionStream rtsdpExecution = this.createRTSDPExecutionStream(containerChannnel, recordChannel);
            StreamExecutor rtsdpStreamExecutor = this.context.getStreamExecutorService().build(rtsdpExecution);
            
            //outputs of the executed stream
            IdMapping<ComponentOutput> outputs = rtsdpStreamExecutor.getOutputs();
            Iterable<ComponentOutput> comOuts = outputs.getItems();
            RecordChannel outputRecordChannel = null;
            for (ComponentOutput comOut : comOuts) {
                Traversable<RecordChannel> it = comOut.getRecordChannels();
                while (it.hasNext()) {
                    outputRecordChannel = it.next();
                    // For every record channel, check its name
                    if ("rtsdpPreScoreRecordChannel".equals(outputRecordChannel.getName())) {
                        break;
                    }
                }
                if (outputRecordChannel != null) {
                    break;
                }
            }
            DataModel dataModel = outputRecordChannel.getDataModel();
            return dataModel;
        }
        
        private ExecutionStream createTCMExecutionStream() {
            ExecutionStream.Builder builder = new ExecutionStream.Builder();
            
            builder.setComponents(this.createTCMComponents());
            // Component 0 takes its input from the application, whose inputs are mapped under the
            // same id 0 below.
            builder.setDataConnections(new DataConnections().connect("0", "application"));
            
            // The anonymous subclass's initializer maps id 0 to inputContainerChannel, which is
            // read here while the stream is being built, so it must already be set.
            IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() { {
                mapId("0", inputContainerChannel);
            } };
            builder.setApplicationInputContainers(contMap);
            // The TCM stream gets no record input; only the container feeds it.
            builder.setApplicationInputData(null);
            return builder.build();
        }
        
        private ExecutionStream createRTSDPExecutionStream(final ContainerChannel containerChannnel, final RecordChannel recordChannel) {
            ExecutionStream.Builder builder = new ExecutionStream.Builder();
            
            builder.setComponents(this.createRTSDPComponents());
            builder.setDataConnections(new DataConnections().connect("0", "application"));
            
            IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() { {
                mapId("0", containerChannnel);
            } };
            builder.setApplicationInputContainers(contMap);
            
            // The single record channel is wrapped as a traversable builder so the stream can take
            // it as application record input under id 0.
            final TraversableBuilder<RecordChannel> inputRecordChannels = AFUtils.toTraversableBuilder(recordChannel);
            final IdMapping<TraversableBuilder<RecordChannel>> dataMap = new IdMapping<TraversableBuilder<RecordChannel>>() { {
                mapId("0", inputRecordChannels);
            } };
            builder.setApplicationInputData(dataMap);
            
            return builder.build();
        }
        
        private Components createTCMComponents() {
            List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(1);
            // Id 0 matches the data connection and the input mappings; both streams share the same
            // parameters.
            streamComponentList.add(ComponentUtils.createStreamComponent("0",
                    "tcm_score_prescore", "tcm", parameters));
            return new Components(streamComponentList);
        }
        
        private Components createRTSDPComponents() {
            List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(1);
            streamComponentList.add(ComponentUtils.createStreamComponent("0",
                    "rtsdp_prescore", "rtsdp", parameters));
            return new Components(streamComponentList);
        }
        
        private ContainerChannel createContainerChannel(final ReadableContainer container) {
            // Anonymous channel whose iterators each yield only the one container captured here.
            return new ContainerChannel() {

                public String getName() {
                    return "preScoreInputConatainerChannel";
                }

                // Each call builds a fresh one-element list, so every iterator returns the same
                // container once and the channel can be iterated repeatedly.
                public ContainerIterator getContainerIterator() {
                    List<ReadableContainer> contanerList = new ArrayList<ReadableContainer>(1);
                    contanerList.add(container);

                    final Iterator<ReadableContainer> iter = contanerList.iterator();
                    return new ContainerIterator() {

                        public boolean hasNext() {
                            return iter.hasNext();
                        }

                        public ReadableContainer next() {
                            return iter.next();
                        }

                        // Progress is fixed at 0 rather than tracked.
                        public float getProgress() {
                            return 0;
                        }
                    };
                }
            };
        }
}
