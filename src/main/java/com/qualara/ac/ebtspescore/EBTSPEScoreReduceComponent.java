/*
 * Produces the reduce-side scoring output as a single record channel. `setInputData` splits the
 * incoming channels into two kinds. From `redSharedDataChannel` it deserializes a `RedSharedData`
 * object and takes its `VarList`; any other channel becomes the record channel to score.
 * `setInputContainers` keeps the first container, from which `getRecordChannels` parses the
 * pattern XML and builds the `Setting`. The parser itself is passed on to `OutputFactory` along
 * with the setting, channel and variables. `init` and both setters must run before
 * `getRecordChannels`.
 */
package com.qualara.ac.ebtspescore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.mr.OutputFactory;
import com.qualara.ac.ebtspescore.mr.RedSharedData;
import com.qualara.ac.ebtspescore.setting.ParamParser;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.ac.ebtspescore.setting.SupportedParameter;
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

import org.apache.log4j.Logger;

public class EBTSPEScoreReduceComponent implements
		AnalyticComponent,Progressable,RecordProducer{

	private final static Logger log = Logger.getLogger (EBTSPEScoreReduceComponent.class);
	
	private Parameters parameters=null;
	private VarList varList=null;
	private Setting setting=new Setting();
	private boolean isNoDataMode=false;
	
	private ReadableContainer readCont=null;
	
	private PatternXMLParse xmlParser=null;
	
	private RecordChannel recordChannel = null;
	private RedSharedData redsd = null;
	
	@Override
	public void cancel() {
		
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("get_reducer_output");
		// In no-data mode an empty channel iterator is returned and none of the inputs are
		// touched.
		if(isNoDataMode) {
			 return ComponentUtils.getEmptyChannelIter();
		}
		// `varList` here comes only from the shared-data channel, not from the record channel's
		// data model, so that channel must have been delivered in `setInputData` beforehand.
		xmlParser=new PatternXMLParse(readCont,varList);
		ParamParser parser=new ParamParser(parameters);
		setting=parser.parse(xmlParser);
		// Unlike the mapper, the reducer passes the XML parser itself to the output, so the parsed
		// patterns travel with it.
		return AFUtils.toTraversable(new RecordChannel[]{OutputFactory.buildReducerOutput(setting,recordChannel,
				varList,xmlParser)});
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		ACComponentDescriptor descript=new ACComponentDescriptor("ebtspe","score_reducer",
				"EBTSPE score reducer component",SupportedParameter.getSupportedParameters());
		return descript;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.debug("init");
		isNoDataMode=context.isNoDataMode();
		this.parameters=parameters;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		log.debug("setInputContainers");
		Traversable<ContainerChannel> iter=inputContainers.build();
		// Only the first container of the first channel is read; if there is none, `readCont`
		// remains null.
		if (iter.hasNext()) {
			ContainerIterator it=iter.next().getContainerIterator();
			if (it.hasNext()) {
				readCont=it.next();
			}
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("setInputData");
		Traversable<RecordChannel> iter=inputData.build();
		while(iter.hasNext()){
			RecordChannel ch=iter.next();
			String name=ch.getName();
			
			log.trace("channelName: " + name);
			if(name.equals("redSharedDataChannel")) {
				// Only the first record of the shared-data channel is read, and it holds one
				// serialized `RedSharedData`; an empty channel would make `next()` fail here.
				redsd=ACSerializationUtils.readObject(RedSharedData.class, ch.getRecordIterator().next());
				varList=redsd.getVarList();
			} else {			
				// Each non-shared channel replaces the previous one, so the last such channel is
				// the one scored.
				this.recordChannel = ch;
			}
		}
	}

	@Override
	public void release() {
		
	}
	
	public float getProgress() {
        return 0.1f;
    }
}
