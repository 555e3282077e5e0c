/*
 * Runs the analysis as a sequence of MapReduce jobs: time-interval discretization when needed,
 * event-value discretization when needed, repeated pattern-mining passes, and an optional data
 * output job. A driver asks for an execution plan, runs it, hands the reducer records to
 * postAnalyze, and polls isFinished; export then writes the model and statistics. The current job
 * is stored in Setting, and updateJob advances it after the constructor and after each
 * postAnalyze. Results flow forward through the VarList encoders and through two JobShareData
 * objects, one for mappers and one for reducers, that are mostly updated in step.
 */
package com.qualara.ac.ebtspe.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.EBTSLogger;
import com.qualara.ac.ebtspe.algorithm.PatternMining;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspe.mr.reducer.ReducerResult;
import com.qualara.ac.ebtspe.mr.reducer.patternmining.PatternMiningResult;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.BestTransformation;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.TimeDiscretResult;
import com.qualara.ac.ebtspe.mr.reducer.valuediscret.EventValueDiscretResult;
import com.qualara.ac.ebtspe.output.ModelXMLExporter;
import com.qualara.ac.ebtspe.output.OutputStats;
import com.qualara.ac.ebtspe.output.StatXMLExporter;
import com.qualara.ac.ebtspe.setting.ParameterParser;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;
import com.qualara.utilities.mimetype.MimeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is a controller (a command center) for the MapReduce-based computation. 
 * It provides three main functions: 1) update and maintain the new states from MapReduce job results, 
 * 2) decide what are the next jobs for the computation and pass them on as execution plans. 
 * Once all the computation jobs are completed, 3) Controller will generate the output.  
 */
public class Controller
{
	private static final Logger log = Logger.getLogger(Controller.class);

	private MutableParameters parameters = null;
	private DataModel dataModel = null;
	private DirectorContext context = null;
	private Setting setting = new Setting();
	private MapReduceJob currentJob = MapReduceJob.UNKNOW;
	private VarList varList = null;

	private boolean isFinished = false;
	/**
	 * Passed unchanged into every ExecPlan.
	 */
	private List<Integer> maxReducerCapability = new ArrayList<Integer>();

	/**
	 * Mapper-side and reducer-side shared state. Most setters are applied to both; the invalid
	 * event-type list goes only to the mapper, and the pattern forest and min/max-time flag go
	 * only to the reducer.
	 */
	private JobShareData jobShareDataMapper = new JobShareData();
	private JobShareData jobShareDataReducer = new JobShareData();

	private PatternMining patternMining = null;
	private boolean needEventValueDiscretJob = true;
	/**
	 * True until the first pattern-mining result has been read, so minTime and maxTime come from
	 * that first pass only.
	 */
	private boolean computeMinMaxTime = true;
	private double minTime = 0.0d;
	private double maxTime = 0.0d;

	/**
	 * Order matters: the message service must be set before parsing can report, and the parsed
	 * setting decides which discretization jobs are needed. With fixed time cut points no
	 * time-discretization result supplies a rule, so one is built here. User value cut points
	 * install a binning encoder on the event-value variable. The final updateJob call picks the
	 * first job.
	 */
	public Controller(Parameters parameters, DataModel dataModel, DirectorContext context)
	{
		this.parameters = new MutableParameters(parameters);

		this.dataModel = dataModel;
		this.context = context;
		if(context != null)
		{
			this.setting.setMessageService(new ACMessageService(context.getMessageService()));
		}

		this.varList = VarListHelper.createVarList(dataModel, parameters);
		
		ParameterParser parameterParser = new ParameterParser(setting, parameters, varList);
		parameterParser.parse();

		needEventValueDiscretJob = setting.isEventValuePersist();
		
		jobShareDataReducer.setCheckUserMissing(this.setting);
		jobShareDataMapper.setCheckUserMissing(this.setting);

		if(!setting.isTimeIntervalPersist())
		{
			double[] cutPoints = setting.getTimeIntervalValueCutPoints();
			jobShareDataReducer.setTimeIntervlDiscreteRule(new DiscreteRule(cutPoints));
			jobShareDataMapper.setTimeIntervlDiscreteRule(new DiscreteRule(cutPoints));
		}
		
		jobShareDataReducer.setTimeIntervalTransMethod(setting.getTimeIntervalTransMethod());
		jobShareDataMapper.setTimeIntervalTransMethod(setting.getTimeIntervalTransMethod());

		if(setting.isEventValueUseUserCutPoints())
		{
			Encoder encoder = new BinningEncoder (setting.getEventValueCutPoints());
			updateEventValueVarEncoder(encoder);
		}

		jobShareDataReducer.setVarList(varList);
		jobShareDataMapper.setVarList(varList);
		
		updateJob();
	}

	public ExecutionPlan getExecutionPlan()
	{
		// Writes the current job's name into the internal parameter set that is handed to the
		// plan, so each run is tagged with the job it belongs to.
		parameters.setParameter(Parameter.makeStringParam("__internalCurrentJob", setting.getCurrentJob().toString()));
		log.debug("getExecutionPlan_job:" + currentJob);
		return new ExecPlan(parameters, setting, varList, 
		                    jobShareDataMapper, jobShareDataReducer, maxReducerCapability);
	}

	/**
	 * Parses the output of the job that just ran, then advances to the next job before reporting
	 * that job's messages. A data output job produces nothing to parse, so no message is reported.
	 */
	public void postAnalyze(RecordIterator reducerResultIterator)
	{
		log.debug("postAnalyze_job:" + currentJob);
		
		ReducerResult result = null;
		if (currentJob.isTimeDiscretJob())
		{
			result = parseTimeDiscretResult(reducerResultIterator);
		}
		else if (currentJob.isValueDiscretJob())
		{
			result = parseEventValueDiscretResult(reducerResultIterator);
		}
		else if (currentJob.isPatternMiningJob())
		{
			result = parsePatternMiningResult(reducerResultIterator);
		}
		else if (currentJob.isDataOutputJob())
		{
		}

		updateJob();

		if(result != null)
		{
			reportMessage(result.getMessage());
		}
	}

	/**
	 * Reads only the first reducer record, so this job yields a single result object. Each part is
	 * optional and applied only when present.
	 */
	private ReducerResult parseTimeDiscretResult(RecordIterator reducerResultIterator)
	{
		TimeDiscretResult result = ACSerializationUtils
						.readObject(TimeDiscretResult.class, reducerResultIterator.next());

		DiscreteRule rule = result.getDiscreteRule();
		if (rule != null)
		{
			jobShareDataReducer.setTimeIntervlDiscreteRule(rule);
			jobShareDataMapper.setTimeIntervlDiscreteRule(rule);
			log.debug("--MRJOBINFO-- TimeInterval Dis Number:"+rule.getNumberOfCats());
		}

		Encoder encoder = result.getEntityIDVarEncoder();
		if (encoder != null)
		{
			updateEntityIDVarEncoder(encoder);
			log.debug("--MRJOBINFO-- EntityID Number:"+encoder.getNumOfCategories());
		}

		encoder = result.getEventTypeVarEncoder();
		if (encoder != null)
		{
			updateEventTypeVarEncoder(encoder);
			log.debug("--MRJOBINFO-- EventType Number:"+encoder.getNumOfCategories());
			
			// Runs after the new event-type encoder is installed, because the check reads category
			// counts from varList.
			ParameterParser.checkEventValueNumberOfStateEachType(varList, setting);		
		}
		
		encoder = result.getEventValueVarEncoder();
		if (encoder != null)
		{
			updateEventValueVarEncoder(encoder);
			log.debug("--MRJOBINFO-- EventValue Number:"+encoder.getNumOfCategories());
		}
		
		BestTransformation transform = result.getBestTransform();
		if (transform != null)
		{
			jobShareDataReducer.setTimeIntervalTransMethod(transform.getTransMethod());
			jobShareDataMapper.setTimeIntervalTransMethod(transform.getTransMethod());
			log.debug("--MRJOBINFO-- BestTransformation:"+transform.getTransMethod().toString());
		}
		
		return result;
	}

	/**
	 * Every reducer record holds a partial result; all are merged before validation.
	 */
	private ReducerResult parseEventValueDiscretResult(RecordIterator reducerResultIterator)
	{
		 EventValueDiscretResult result = new EventValueDiscretResult();

		 while (reducerResultIterator.hasNext())
		 {
			 EventValueDiscretResult r = ACSerializationUtils
		             .readObject(EventValueDiscretResult.class, reducerResultIterator.next());
			 result.merge(r);
		 }

		 result.validate();

		 jobShareDataReducer.setEventValueDiscreteRules(result.getDiscreteRules());
		 jobShareDataMapper.setEventValueDiscreteRules(result.getDiscreteRules());
		 jobShareDataMapper.setInvalidEventTypeList(result.getInvalidEventType());
		 
		 // log
		 if (varList.getVar(setting.getEventTypeVarIdx()).getEncoder() != null && jobShareDataReducer.getEventValueDiscreteRules() != null)
		 {
			 // The rules map is keyed by event-type category index. A category without a rule is
			 // logged with 0 value categories.
			 int[] num = new int[varList.getVar(setting.getEventTypeVarIdx()).getEncoder().getNumOfCategories()];
			 for(int i = 0; i < num.length; i++)
			 {
				 DiscreteRule tmpRule = jobShareDataReducer.getEventValueDiscreteRules().get(i);
				 if(tmpRule != null)
				 {
					 num[i] = tmpRule.getNumberOfCats();
				 }
			 }
			 log.debug("--MRJOBINFO-- EventValue dis Number:"+Arrays.toString(num));
		 }

		 return result;
	}

	private ReducerResult parsePatternMiningResult(RecordIterator reducerResultIterator)
	{
		PatternMiningResult result = new PatternMiningResult();

		while (reducerResultIterator.hasNext())
		{
			PatternMiningResult r = ACSerializationUtils.readObject(PatternMiningResult.class, reducerResultIterator.next());
			result.merge(r);
		}
		
		// Merged matches from all reducers drive one mining level; mining decides whether more
		// passes are needed.
		patternMining.updateMatchedPattern(result.getPatternMatchInfo(), result.getInactiveEntityID());
		
		if(computeMinMaxTime)
		{
			minTime = result.getMinTime();
			maxTime = result.getMaxTime();
		}
		
		return result;
	}

	/**
	 * Each call made after finishing logs the final result again.
	 */
	public boolean isFinished()
	{
		if (isFinished)
		{
			EBTSLogger.logFinalResult(jobShareDataReducer, patternMining);
		}
		return isFinished;
	}

	/**
	 * Estimates the number of jobs. Example: export on, value discretization needed, fixed level 3
	 * gives 1+1+1+3 = 6. Auto level adds a flat 20 instead of the level count.
	 */
	public int getNumIterationsHint()
	{
		int n = 1;// for time interval discretization job

		if (setting.isExportDiscretData())
		{
			n++; // for data output
		}

		if (needEventValueDiscretJob)
		{
			n++;
		}
		
		if (setting.isPatternLevelAuto())
		{
			n += 20;//for estimation
		}
		else
		{
			n += setting.getMaxPatternLevel();
		}
		
		return n;
	}

	/**
	 * Output containers are added only when a director context exists.
	 */
	public void export(List<ReadableContainer> outputContainer)
	{
		OutputStats outputStats = getOutputStats();
		if(context != null)
		{
			outputContainer.add(XMLHelper.writeXML2Container(
				context.getContainerService(), new ModelXMLExporter(outputStats),
				"PatternXML", "PatternXML.xml",
				MimeType.APPLICATION_VND_SPSS_PMML_XML));
	
			outputContainer.add(XMLHelper.writeStatXML2Container(
				context.getContainerService(), new StatXMLExporter(dataModel, parameters, outputStats)));
		}
	}

	/**
	 * State machine: the job held in setting is the one just finished, and this method picks the
	 * next one. Unknown (first call) goes to time discretization or skips ahead; time
	 * discretization goes to value discretization; value discretization goes to pattern mining;
	 * pattern mining repeats until mining finishes; data output ends the run.
	 */
	private void updateJob()
	{
		currentJob = setting.getCurrentJob();
		jobShareDataReducer.setComputeMinMaxTime(computeMinMaxTime);

		if (currentJob.isUnknownJob())
		{
			if (setting.needTimeIntervalDiscretJob())
			{
				currentJob = MapReduceJob.TIME_DISCRET;
			}
			else
			{
				switchToValueDiscretJob();
			}
		}
		else if (currentJob.isTimeDiscretJob())
		{
			switchToValueDiscretJob();
		}
		else if (currentJob.isValueDiscretJob())
		{
			switchToPatternMiningJob();
		}
		else if (currentJob.isPatternMiningJob())
		{
			computeMinMaxTime = false;
			jobShareDataReducer.setComputeMinMaxTime(computeMinMaxTime);
			if (patternMining.isFinished())
			{
				currentJob = MapReduceJob.DATA_OUTPUT;

				// Without discretized-data export, the run ends right after mining and the data
				// output job is never executed.
				if (!setting.isExportDiscretData())
				{
					isFinished = true;
				}
				// Clears the forest from the reducer data once mining ends.
				jobShareDataReducer.setPatternForest(null);
			}
		}
		else if (currentJob.isDataOutputJob())
		{
			isFinished = true;
		}
		
		setting.setCurrentJob(currentJob);
		log.debug("current_job:" + currentJob.toString());
	}

	/**
	 * Falls through to pattern mining when event values need no discretization, so that job is
	 * skipped entirely.
	 */
	private void switchToValueDiscretJob()
	{
		currentJob = MapReduceJob.VALUE_DISCRET;
		if (!needEventValueDiscretJob)
		{
			switchToPatternMiningJob();
		}
	}

	public MapReduceJob getCurrentJob()
	{
		return setting.getCurrentJob();
	}

	public JobShareData getJobShareData()
	{
		return jobShareDataReducer;
	}

	/**
	 * Relies on patternMining having been created by switchToPatternMiningJob.
	 */
	public OutputStats getOutputStats()
	{
		OutputStats outputStats = new OutputStats(setting, varList);
		outputStats.setPatternForest(patternMining.getPatternForest());
		outputStats.setTimeDiscreteRule(jobShareDataReducer.getTimeIntervlDiscreteRule());
		outputStats.setMaxTime(maxTime);
		outputStats.setMinTime(minTime);

		if(setting.isEventValueUseUserCutPoints())
		{
			double[] cutPoints = setting.getEventValueCutPoints();
			Map<Integer, DiscreteRule> valueDiscreteRules = new HashMap<Integer,DiscreteRule>();
			// With user cut points every event-type category gets a rule from the same cut points,
			// tagged with its category index.
			for (int i = 0; i < getNumberOfCats(setting.getEventTypeVarIdx()); i++)
			{
				valueDiscreteRules.put(i, new DiscreteRule (cutPoints, i));
			}
			outputStats.setValueDiscreteRules(valueDiscreteRules);
		}
		else
		{
			outputStats.setValueDiscreteRules(jobShareDataReducer.getEventValueDiscreteRules());
		}

		
		outputStats.setTransMethod(jobShareDataReducer.getTimeIntervalTransMethod());

		return outputStats;
	}

	/**
	 * Needs the entity-ID and event-type encoders and the time-interval rule to be already set,
	 * from the discretization results or the constructor. The new forest is published to the
	 * reducers right away.
	 */
	private void switchToPatternMiningJob()
	{
		currentJob = MapReduceJob.PATTERN_MINING;

		int eventTypeNumCats = getNumberOfCats(setting.getEventTypeVarIdx());
		boolean hasEventValue = setting.hasEventValueField();
		Map<Integer,Integer> eventTypeEventValueCats = getEventValueCatsOfEventType(eventTypeNumCats, hasEventValue);
		
		int numberOfEntity = getNumberOfCats(setting.getEntityIDVarIdx());
		int numberOfTimeInteval = jobShareDataReducer.getTimeIntervlDiscreteRule().getNumberOfCats();
		
		patternMining = new PatternMining(setting, numberOfEntity, numberOfTimeInteval, 
		                                  hasEventValue, eventTypeEventValueCats);

		jobShareDataReducer.setPatternForest(patternMining.getPatternForest());
	}

	private void updateEventValueVarEncoder(Encoder encoder)
	{
		varList.getVar(setting.getEventValueVarIdx()).setEncoder(encoder);
	}

	private void updateEventTypeVarEncoder(Encoder encoder)
	{
		varList.getVar(setting.getEventTypeVarIdx()).setEncoder(encoder);
	}

	private void updateEntityIDVarEncoder(Encoder encoder)
	{
		varList.getVar(setting.getEntityIDVarIdx()).setEncoder(encoder);
	}

	private int getNumberOfCats(int varIndex)
	{
		return varList.getVar(varIndex).getEncoder().getNumOfCategories();
	}
	
	private void reportMessage(MessageCollector msg)
	{
		msg.report(setting.getMessageService());
	}
	
	/**
	 * Maps event-type code to its number of value categories, restricted to the failure types.
	 * Example: 3 event types, no value field and failure list [2] give {2:0}; an empty failure
	 * list gives {0:0, 1:0, 2:0}.
	 */
	private Map<Integer,Integer> getEventValueCatsOfEventType(int eventTypeNumCats, boolean hasEventValue)
	{
		List<Integer> failureType = getFailureType();
		
		Map<Integer,Integer> eventTypeEventValueCats = new HashMap<Integer,Integer>();
		int et, ev;
		if (hasEventValue)
		{
			if (needEventValueDiscretJob)
			{
				// Here types come from the discretization rules, so types without a rule are left
				// out.
				for (DiscreteRule rule : jobShareDataReducer.getEventValueDiscreteRules().values())
				{
					et = rule.getTypeOfValue();
					if(isInFailureType(et, failureType))
					{
						eventTypeEventValueCats.put(et, rule.getNumberOfCats());
					}
				}
			}
			else
			{
				// Without discretization every type shares the value encoder's category count.
				ev = getNumberOfCats(setting.getEventValueVarIdx());
				for (et = 0 ; et < eventTypeNumCats; et++)
				{
					if (isInFailureType(et,failureType))
					{
						eventTypeEventValueCats.put(et, ev);
					}
				}
			}
		}
		else
		{
			for (et = 0 ; et < eventTypeNumCats; et++)
			{
				if (isInFailureType(et,failureType))
				{
					eventTypeEventValueCats.put(et, 0);
				}
			}
		}
		
		return eventTypeEventValueCats;
	}

	//If there is no any type in failure type list, we return an empty list, and it indicate all types.
	private List<Integer> getFailureType()
	{
		Encoder encoder = varList.getVar(setting.getEventTypeVarIdx()).getEncoder();
		VariableStorage storage = varList.getVar(setting.getEventTypeVarIdx()).getStorage();
		List<Integer> failureType = new ArrayList<Integer>();
		
		List<String> failureTypeStr = setting.getFailureTypeList();
		if (failureTypeStr != null)
		{
			ACMessageService msg = setting.getMessageService();
			for (String f : failureTypeStr)
			{
				double t = encoder.encodeConst(VarListHelper.toDataVal(f, storage));
				if (!MissingValue.isMissing(t))
				{
					if (!failureType.contains((int)t))
					{
						failureType.add((int)t);
					}
					else
					{
						Utility.sendWarningMessage(msg, Messages.DUPLICATE_FAILURE_TYPE_VALUE, f);
					}
				}
				else
				{
					Utility.sendWarningMessage(msg, Messages.INVALID_FAILURE_TYPE_VALUE, f);
				}
			}
			if (failureType.size() == 0)
			{
				throw new ACException(Messages.INVALID_FAILURE_TYPE_LIST);
			}
		}
		
		return failureType;
	}
	
	/**
	 * An empty list means every type qualifies.
	 */
	private boolean isInFailureType(int type, List<Integer> failureType)
	{
		boolean ret = true;
		if (failureType.size() > 0)
		{
			ret = failureType.contains(type);
		}
		return ret;
	}
}
