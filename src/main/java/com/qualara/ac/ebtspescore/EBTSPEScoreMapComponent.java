/*
 * Produces the map-side scoring output as a single record channel. `init` stores the parameters
 * and the no-data flag. `setInputContainers` takes the first container of the first container
 * channel. `setInputData` keeps the data channel and builds a `VarList` from its data model.
 * `getRecordChannels` then parses the pattern XML from that container, turns the parameters into a
 * `Setting`, and hands the input channel, variables and setting to `OutputFactory`. All three
 * setters must have run before `getRecordChannels`, because it reads the fields they fill.
 */
package com.qualara.ac.ebtspescore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.mr.OutputFactory;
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

public class EBTSPEScoreMapComponent
		implements AnalyticComponent, Progressable, RecordProducer {
	
	private VarList varList=null;
	private Parameters parameters=null;
	private Setting setting=new Setting();
	private RecordChannel inputRecordChannel = null;
	private ReadableContainer readCont=null;
	
	private PatternXMLParse xmlParser=null;
	
	private boolean isNoDataMode=false;
	
	
	@Override
	public void cancel() {
		
	}
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// In no-data mode this returns before any parsing, so `readCont` and `varList` may still
		// be null here without harm.
		if (isNoDataMode){
            return ComponentUtils.getEmptyChannelIter();
        }
		
		// The `Setting` is derived from the parsed XML, so the parser has to be built before
		// `ParamParser.parse` is called.
		xmlParser=new PatternXMLParse(readCont,varList,true);
		ParamParser parser=new ParamParser(parameters);
		setting=parser.parse(xmlParser);
		return AFUtils.toTraversable(new RecordChannel[]{OutputFactory.buildMapperOutput(inputRecordChannel,
				varList,setting)});
	}
	
	/**
	 * Progress is a fixed 0.1 whatever the work done.
	 */
	public float getProgress() {
        return 0.1f;
    }

	@Override
	public ComponentDescriptor getDescriptor() {
		ACComponentDescriptor descript=new ACComponentDescriptor("ebtspe","score_mapper",
				"EBTSPE score mapper component",SupportedParameter.getSupportedParameters());
		return descript;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters=parameters;
		this.isNoDataMode = context.isNoDataMode();
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> iter=inputContainers.build();
		// Only the first container of the first channel is used; with no channel or no container,
		// `readCont` stays null.
		if (iter.hasNext()) {
			ContainerIterator it=iter.next().getContainerIterator();
			if (it.hasNext()) {
				readCont=it.next();
			}
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		Traversable<RecordChannel> iter=inputData.build();
		while(iter.hasNext()){
			RecordChannel ch=iter.next();
			String name=ch.getName();
			// The shared-data channel is skipped. Every other channel overwrites the previous one,
			// so with several data channels the last one wins and `varList` always matches it.
			if(name.equals("mapSharedDataChannel"))
				continue;
			inputRecordChannel=ch;
			varList=VarListHelper.createVarList(ch.getDataModel());
		}
	}

	@Override
	public void release() {
		
	}

	
}
