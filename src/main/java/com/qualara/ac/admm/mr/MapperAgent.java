package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.componentapi.ComponentContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs one client mapper component, "c1", as its own stream and exposes its result and cache
 * record channels. The components are set up once per instance; each run hands in its own input.
 */
public class MapperAgent {
	private static final Logger log = Logger.getLogger(MapperAgent.class);
	private ComponentContext context = null;
	private Parameters clientInputParameters = null;
	private TraversableBuilder<RecordChannel> clientInputData = null;

	private Traversable<RecordChannel> clientOutputRecordChannels = null;
	private RecordChannel clientOutputResultChannel = null;
	private RecordChannel clientOutputCacheChannel = null;
	private String clientModuleId = null;
	private String clientMapComponentId = null;
	private ExecutionStream.Builder builder = new ExecutionStream.Builder();
	private Components components = null;

	public MapperAgent(ComponentContext context, Parameters clientInputParameters) {
		this.context = context;
		this.clientInputParameters = clientInputParameters;
		ParamParser parser = ParamParser.getParser(this.clientInputParameters);
		clientModuleId = parser.getString("clientModuleID");
		clientMapComponentId = parser.getString("clientMapperComponentID");
		// Both ids default to the empty string, so an empty value means the caller left the
		// setting out. Failing here stops a stream from being built with no component to run.
		if (clientModuleId.equals("")) {
			throw new ACException(Messages.ERR_SETTING_MISSING_REQUIRED_PARAM, "clientModuleID");
		}
		if (clientMapComponentId.equals("")) {
			throw new ACException(Messages.ERR_SETTING_MISSING_REQUIRED_PARAM, "clientMapperComponentID");
		}
	}

	/**
	 * The input is stored before the stream is built. This is because the mapping created in
	 * buildExecutionStream reads this field on each build.
	 */
	public void execute(TraversableBuilder<RecordChannel> clientInputData) {
		log.debug("[admm mapperagent] execute() Enter");
		this.clientInputData = clientInputData;
		getOutputRecordChannel();
		log.debug("[admm mapperagent] execute() Exit");
	}

	private ExecutionStream buildExecutionStream() {
		// Components and connections are set up only on the first call. Later calls rebuild from
		// the same builder, so the client parameters of that first call stay in force.
		if (components == null) {
			// The cast holds because "clientParameter" is declared as a required struct parameter.
			// Its members become the client component's own parameter set.
			StructParamValue clientMapperParameterValue = (StructParamValue) clientInputParameters.getParameter("clientParameter").getValue();
			Iterator<Parameter> iter = clientMapperParameterValue.iterator();
			List<Parameter> list = new ArrayList<Parameter>();
			while (iter.hasNext()) {
				list.add(iter.next());
			}
			components = new Components(ComponentUtils.createStreamComponent("c1", clientMapComponentId, clientModuleId, new Parameters(list)));
			builder.setComponents(components);
			// The output of "c1" is wired to the application, so it shows up in the outputs of the
			// executor.
			builder.setDataConnections(new DataConnections().connect("c1", "application"));
			builder.setContainerConnections(new ContainerConnections());
		}
		IdMapping<TraversableBuilder<RecordChannel>> sharedData = new IdMapping<TraversableBuilder<RecordChannel>>() {
			{
				// The field is read when the mapping is created, on each build.
				mapId("c1", MapperAgent.this.clientInputData);
			}
		};
		builder.setApplicationInputData(sharedData);
		return builder.build();
	}

	private StreamExecutor newStreamExecutor() {
		return context.getStreamExecutorService().build(buildExecutionStream());
	}

	/**
	 * Each call starts a new executor over the stream. A channel missing from the outputs leaves
	 * its field at the value from an earlier call, or null.
	 */
	public void getOutputRecordChannel() {
		IdMapping<ComponentOutput> idMapping = newStreamExecutor().getOutputs();
		clientOutputRecordChannels = idMapping.getItem("c1").getRecordChannels();
		while(clientOutputRecordChannels.hasNext()){
			RecordChannel channel = clientOutputRecordChannels.next();
			if(channel != null)
			{
				// If two channels share a name, the last one seen wins.
				if (channel.getName().equals("ToADMMRecordChannel"))
				{
					this.clientOutputResultChannel = channel;
				}
				else if ("cacheChannel".equals(channel.getName()))
				{
					this.clientOutputCacheChannel = channel;
				}
			}			
		}
	}
	
	public RecordChannel getClientOutputCacheChannel(){
		return this.clientOutputCacheChannel;
	}
	
	public RecordChannel getClientOutputResultChannel(){
		return this.clientOutputResultChannel;
	}
}
