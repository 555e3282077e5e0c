/*
 * Runs the KM analysis as an iterative map-reduce director. init parses the parameters into
 * settings and builds a Controller that shares the outputContainers list. On each pass the
 * controller supplies the execution plan, and postAnalyze feeds the first result's records back to
 * it, adopts its state and exports once that state is Finished. setDataModel must be called before
 * init, because init builds the variable list from dataModel.
 */
package com.qualara.ac.km;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.km.enums.MapReduceJob;
import com.qualara.ac.km.mr.Controller;
import com.qualara.ac.km.settings.SettingParser;
import com.qualara.ac.km.settings.Settings;
import com.qualara.ac.km.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class KMDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector
{
	private static final Logger log = Logger.getLogger(KMDirector.class);

	/**
	 * Times the map-reduce jobs: a job starts in getExecutionPlan, its computation ends at the top
	 * of postAnalyze, and the log is dumped once finished sees the Finished state.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();

	private DataModel dataModel = null;
	private VarList varList = null;
	private DirectorContext context = null;
	private State state = State.Loaded;
	private Settings settings = new Settings();
	private Controller controller = null;
	/**
	 * Filled by the Controller, which receives this same list in init, and read later through
	 * getContainerChannel.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	private ReadableContainer inputContainer = null;
	private MapReduceJob mrJob = MapReduceJob.LIFE_TABLE;

	@Override
	public ExecutionPlan getExecutionPlan()
	{
		// controller is null until init succeeds, so calling this first throws
		// NullPointerException; the job logged is whichever one the controller reports after
		// building the plan.
		ExecutionPlan plan = controller.getExecutionPlan();
		acLog.startMRJob(controller.getMrJob().name());

		return plan;
	}

	@Override
	public void init(Parameters parametersInput, DirectorContext context)
	{

		this.context = context;
		MutableParameters parameters = new MutableParameters(parametersInput);

		try
		{
			// Registers this context's message service in the process-wide singleton before any
			// parsing starts.
			SingletonMessageService.getInstance().setMessageService(context.getMessageService());

			// This local variable, not the field of the same name, is what the settings parser and
			// the Controller receive.
			VarList varList = VarListHelper.createVarList(dataModel, parameters);
			SettingParser.parse(settings, parameters, varList);

			controller = new Controller(
					context.getContainerService(),
					context.getMessageService(),
					outputContainers,
					context.getApplicationInfo(),
					dataModel,
					settings,
					varList,
					parameters);

			state = State.Initialized;
		} catch (ACException e)
		{
			state = State.Failed;
			throw e;
		} catch (Exception e)
		{
			state = State.Failed;
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}

	@Override
	public DirectorDescriptor getDescriptor()
	{

		return new ACDirectorDescriptor("lta", "npdf",
				"KM director engine", SupportedParameters.getSupportedParameters());
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults)
	{
		try
		{
			acLog.endOfMRComputation();

			// When the state is not Initialized, for example after a failure, no result is read
			// and the previous results are returned as they are.
			if (state == State.Initialized)
			{
				// load bucket results.
				RecordIterator reducerResultIterator = null;
				Iterator<Result> it = previousResults.iterator();
				// An empty result set is an error; only the first Result is used and any further
				// ones are ignored.
				if (!it.hasNext())
				{
					state = State.Failed;
					log.error("no reducer result in postAnalyze()");
					throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
				}

				Result result = it.next();

				reducerResultIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(result.asRecordChannel().getRecordIterator());
				controller.consumeReducerResults(reducerResultIterator);
				// The controller decides the next state, and export runs only in the pass where it
				// reports Finished; later passes no longer see Initialized, so they neither
				// consume nor export again.
				state = controller.getState();

				if (state == State.Finished)
				{
					controller.export();
				}

			}
			acLog.endOfContoller();
			return previousResults;
		} catch (ACException e)
		{
			state = State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e)
		{
			state = State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public ContainerChannel getContainerChannel()
	{
		return new ContainerChannel()
		{

			@Override
			public ContainerIterator getContainerIterator()
			{

				return new ContainerIterator()
				{
					// Each call gets a fresh iterator over the shared list, starting at its first
					// container.
					private Iterator<ReadableContainer> iter = outputContainers.iterator();
					private int contIterCount = 0;

					@Override
					public boolean hasNext()
					{
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next()
					{
						contIterCount++;
						return iter.next();
					}

					@Override
					public float getProgress()
					{
						// Progress is 0 before any container is returned, 0.1 after the first and
						// 1 after the second or later, whatever the length of the list.
						switch (contIterCount)
						{
						case 0:
							return 0;
						case 1:
							return 0.1f;
						default:
							return 1;
						}
					}

				};
			}

			@Override
			public String getName()
			{
				return "outputContainerChannel";
			}

		};
	}

	@Override
	public void setDataModel(DataModel dataModel)
	{
		this.dataModel = dataModel;

		if (this.dataModel == null)
		{
		}
	}

	@Override
	public boolean finished()
	{
		// Dumps the job log on every call made while the state is Finished.
		if (state == State.Finished)
			acLog.dumpLogInfo();

		return state == State.Finished;
	}

	@Override
	public int getNumIterationsHint()
	{

		return 1; // single pass
	}
}
