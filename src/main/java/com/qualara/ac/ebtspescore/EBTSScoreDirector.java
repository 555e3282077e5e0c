/*
 * Directs one iteration of the scoring job. The framework supplies the data model, from which
 * `setDataModel` builds a `VarList`, and the container channel, whose first container
 * `setContainers` keeps. `init` parses the pattern XML from that container and derives the
 * `Setting`. `getExecutionPlan` marks the state `Running` and returns an `ExecPlan` carrying the
 * parameters, setting, variables, input container and a `RedSharedData` wrapping the `VarList`.
 * `postAnalyze` moves the state to `Finished` when at least one result exists, or to `Failed` with
 * an exception otherwise, and `finished` reports that state.
 */
package com.qualara.ac.ebtspescore;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspescore.base.ExecPlan;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.mr.RedSharedData;
import com.qualara.ac.ebtspescore.setting.ParamParser;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.ac.ebtspescore.setting.SupportedParameter;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class EBTSScoreDirector 
implements IterativeExecutionDirector,DataModelConsumer,ContainerConsumerDirector{
private final static Logger log = Logger.getLogger (EBTSScoreDirector.class);
	
	private Parameters parameters = null;
	private Setting setting = null;
	private DataModel dataModel = null;
	private DirectorContext context = null;
	private ContainerChannel inputContainer = null;
	
	ReadableContainer readCont=null;
	private VarList varList=null;
	
	PatternXMLParse parser=null;
	
	/**
	 * State goes `Initialized` to `Running` in `getExecutionPlan`, then to `Finished` or `Failed`
	 * in `postAnalyze`.
	 */
	private ACConstants.State state = ACConstants.State.Initialized;

	@Override
	public DirectorDescriptor getDescriptor() {
		log.debug("Enter EBTS Score director");
		return new ACDirectorDescriptor("ebtspe", "score",
				 "director component of EBTSPE score engine",
				 SupportedParameter.getSupportedParameters());
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		log.trace("director init");
		this.parameters = parameters;
		this.context = context;
		
		// The parser uses whatever `readCont` and `varList` hold at this moment, so it only sees
		// calls to `setContainers` and `setDataModel` made before `init`.
		parser=new PatternXMLParse(readCont,varList,false,true);
		
		ParamParser paramParser = new ParamParser(parameters);
		setting = paramParser.parse(parser);
		
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		log.debug("get Execution plan");
		state = ACConstants.State.Running;
		// The `RedSharedData` built from `varList` is what carries the variables to the reduce
		// side.
		return new ExecPlan(parameters,setting,varList,inputContainer,
				new RedSharedData(varList));
	}
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
		log.debug("postAnalyze");
		// Only a `Running` director analyses results; in any other state, including after
		// `Finished`, `null` is returned.
		if(state == ACConstants.State.Running){
			 DirectorExecutionResults.Result result = null;
		        Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
		        if(it != null && it.hasNext()) {
		            // Only the first result is inspected, and only for logging; the whole
		            // `previousResults` is returned unchanged.
		            result = it.next();
		            log.debug("result: "+result.getLocation());
		            state = ACConstants.State.Finished;
		            return previousResults;
		        }
		        // An empty or null result iterator means nothing was produced, so the state
		        // becomes `Failed` before the exception is thrown.
		        state = ACConstants.State.Failed;
		        throw new ACException("no reducer result in postAnalyze()",Messages.NO_ENOUGH_VALID_RECORD);
		    }
		    return null;
	}
	@Override
	public void setDataModel(DataModel dataModel) {
		log.trace("setDataModel");
		this.dataModel = dataModel;
		varList=VarListHelper.createVarList(dataModel);
	}
	@Override
	public boolean finished() {
		return state == ACConstants.State.Finished;
	}
	@Override
	public int getNumIterationsHint() {
		// One iteration is expected; `finished` turns true after the first successful
		// `postAnalyze`.
		return 1;
	}
	@Override
	public void setContainers(ContainerChannel containerChannel) {
		// The channel itself goes into the execution plan, while its first container is kept
		// separately for XML parsing in `init`.
		inputContainer=containerChannel;
		ContainerIterator it=containerChannel.getContainerIterator();
		if (it.hasNext()){
			readCont=it.next();
		}
		
	}
	
}
