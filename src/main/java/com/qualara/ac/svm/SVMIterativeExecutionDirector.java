/*
 * Drives iterative SVM training as a state machine over a sequence of map-reduce jobs.
 * setDataModel must be called before init. init builds the variable list from that model, parses
 * the settings, records whether the dependent variable is continuous and creates the controller.
 * In each round, getExecutionPlan asks the controller for the plan of the current jobType.
 * postAnalyze then passes the reducer results to the controller and advances jobType: initial
 * value, estimation, first post-estimation, and a second post-estimation only for continuous
 * targets the controller has not finished. Once the state is Finished, finished() returns true and
 * getContainerChannel exports and serves the output containers.
 */
package com.qualara.ac.svm;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMDataModelHelper;
import com.qualara.ac.svm.base.SVMMessageService;
import com.qualara.ac.svm.mr.SVMController;
import com.qualara.ac.svm.settings.SVMSettingParser;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.ac.svm.settings.SVMSupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SVM Execution Director
 */

public class SVMIterativeExecutionDirector implements
		IterativeExecutionDirector, ContainerProducerDirector, DataModelConsumer {

	/**
	 * Timing log. Each plan request opens a job entry, and postAnalyze marks the end of the
	 * map-reduce computation and of the controller step.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();

	SVMSettings settings = null;
	VarList varList = null;
	/**
	 * Loaded until init succeeds, Initialized while iterating, then Finished, or Failed after an
	 * error in postAnalyze.
	 */
	ACConstants.State state = ACConstants.State.Loaded;
	private static final Logger log = Logger
			.getLogger(SVMIterativeExecutionDirector.class);

	private DataModel dataModel = null;

	private MutableParameters parameters = null;
	/**
	 * The same list instance is handed to the controller in init and iterated by the channel
	 * returned from getContainerChannel.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	/**
	 * Starts at the initial-value job; only postAnalyze advances it.
	 */
	private MapReduceJob jobType = MapReduceJob.COMPUTE_INITIAL_VALUE;
	private SVMController controller = null;

	/**
	 * Set in init from the dependent variable. It allows the second post-estimation job and adds
	 * one to the iteration hint.
	 */
	private boolean isContTarget = false;

	public SVMIterativeExecutionDirector() {
	}

	@Override
	public DirectorDescriptor getDescriptor() {
		log.debug("Enter getDescriptor");
		return new ACDirectorDescriptor(
				"svm",
				"svm",
				"iterative director component of linear support vector machine engine",
				SVMSupportedParameters.getSupportedParameters());
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		acLog.startMRJob(jobType.toString());

		log.debug("Enter ExecutionPlan");
		// controller is null until init succeeds, so init must come before this call.
		ExecutionPlan e = controller.getExecutionPlan(jobType);

		return e;
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		log.debug("Enter init");

		this.parameters = new MutableParameters(parameters);
		SVMMessageService.getIntance().setMessageService(
				context.getMessageService());
		try {
			// dataModel comes from setDataModel, which therefore has to run before init.
			varList = VarListHelper.createVarList(dataModel, this.parameters);

			SVMSettingParser parser = new SVMSettingParser(varList,
					this.parameters);
			settings = parser.parse();

			// The dependent variable named in the regression settings decides whether the target
			// is continuous.
			Variable targVar = varList.getVar(settings.getRegSettings()
					.getDependent());
			isContTarget = targVar.isContinuous();

			SVMDataModelHelper dataModelHelper = new SVMDataModelHelper(settings);
			dataModelHelper.adjustEncodersForVarList(varList);

			controller = new SVMController(context.getContainerService(),
					outputContainers, context.getApplicationInfo(), dataModel,
					settings, varList, this.parameters);
			state = ACConstants.State.Initialized;
		} catch (ACException e) {
			log.error("Error occurred:" + e);
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults previousResults) {
		log.debug("LSVM Director: Enter postAnalyze");

		try {

			// Returns null instead of the results once the director is not Initialized, which
			// covers a failed init and a finished or failed run.
			if (state != ACConstants.State.Initialized) {
				return null;
			}

			// The log marks computation end before the controller consumes results and controller
			// end after, so the controller's time is measured on its own.
			acLog.endOfMRComputation();

			controller.consumeReducerResults(jobType, previousResults);

			acLog.endOfContoller();

			switch (jobType) {
			case COMPUTE_INITIAL_VALUE:
				jobType = MapReduceJob.ESTIMATION;
				break;
			case ESTIMATION: {

				jobType = MapReduceJob.POST_ESTIMATION_FIRST;
			}
				break;
			case POST_ESTIMATION_FIRST:
				// A categorical target, or a continuous one the controller reports as done,
				// finishes after the first post-estimation job; otherwise one more job runs.
				if (!isContTarget || controller.isFinished()) {
					state = ACConstants.State.Finished;
				} else {
					jobType = MapReduceJob.POST_ESTIMATION_SECOND;
				}
				break;
			case POST_ESTIMATION_SECOND:
				state = ACConstants.State.Finished;
				break;
			default:
				break;

			}

			return previousResults;
		} catch (ACException e) {
			// Marking Failed makes later postAnalyze calls return null and keeps finished() false.
			state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public void setDataModel(DataModel model) {
		log.debug("Enter setDataModel");
		this.dataModel = model;
		if (dataModel == null) {
			log.error("Input datamodel object is null");
		}
	}

	@Override
	public ContainerChannel getContainerChannel() {
		log.debug("Enter getContainerChannel");

		// Before Finished, no export happens and null is returned instead of a channel.
		if (state == ACConstants.State.Finished) {
			try {
				controller.export();
			} catch (IOException e) {
				log.error("SVM execution director: I/O error in export");
				throw new ACException(ACMessages.PMML_EXPORT_ERROR);
			}

			return new ContainerChannel() {
				@Override
				public ContainerIterator getContainerIterator() {
					return new ContainerIterator() {
						// Each getContainerIterator call creates a new iterator over the shared
						// output list, and its progress is always reported as complete.
						final Iterator<ReadableContainer> itc = outputContainers
								.iterator();

						@Override
						public float getProgress() {
							return 1f;
						}

						@Override
						public ReadableContainer next() {
							return itc.next();
						}

						@Override
						public boolean hasNext() {
							return itc.hasNext();
						}
					};
				}

				@Override
				public String getName() {
					return "SVM_OutputContainerChannel";
				}
			};
		}
		return null;
	}

	@Override
	public boolean finished() {
		boolean ret = false;
		if (state == ACConstants.State.Finished) {
			ret = true;
			// The log is dumped on every call made after finishing, not only on the first one.
			acLog.dumpLogInfo();
		}
		return ret;
	}

	@Override
	public int getNumIterationsHint() {
		// Fixed hint, raised by one for continuous targets to cover the extra post-estimation job.
		int result = 22;
		if (isContTarget) {
			++result;
		}
		return result;
	}
}
