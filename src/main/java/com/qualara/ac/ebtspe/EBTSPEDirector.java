/*
 * Drives an iterative EBTSPE run. init stores the parameters and context, and setDataModel
 * supplies the model. The first getExecutionPlan call combines all three into a Controller, which
 * then hands out one execution plan per iteration. After each iteration postAnalyze feeds the
 * records of the first result back to the controller. Once the controller reports it is finished,
 * its output is exported into outputContainer and the state becomes Finished, which finished() and
 * getContainerChannel both check. timeLog records the timing of each job and each controller step
 * along the way.
 */
package com.qualara.ac.ebtspe;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.OutputContainerChannel;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.ebtspe.base.Controller;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspe.setting.SupportedParameter;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class EBTSPEDirector implements IterativeExecutionDirector,
		DataModelConsumer, ContainerProducerDirector {
	private static final Logger log = Logger.getLogger(EBTSPEDirector.class);

	private Parameters parameters = null;
	private DataModel dataModel = null;
	private DirectorContext context = null;

	/**
	 * The state moves Loaded, then Initialized in init, then Running on the first plan request,
	 * and ends at Finished or Failed in postAnalyze.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	private ACMRJobsLog timeLog = new ACMRJobsLog();
	/**
	 * This list stays empty until the controller finishes and exports into it. getContainerChannel
	 * then wraps it in a single output channel.
	 */
	private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();

	private Controller controller = null;

	@Override
	public DirectorDescriptor getDescriptor() {
		log.debug("Enter EBTS director");
		return new ACDirectorDescriptor("ebtspe", "ebtspe",
				"director component of EBTSPE engine",
				SupportedParameter.getSupportedParameters());
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		log.trace("+");
		this.parameters = parameters;
		this.context = context;

		state = ACConstants.State.Initialized;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		log.trace("+");
		// The Controller is built only on the first call after init, and later iterations reuse
		// it. setDataModel must therefore have run before this call, because dataModel is captured
		// here and never passed again.
		if (state == ACConstants.State.Initialized) {
			controller = new Controller(parameters, dataModel, context);
			state = ACConstants.State.Running;
		}

		// Timing for the current job starts before its plan is handed out. postAnalyze closes it
		// with endOfMRComputation and endOfContoller.
		this.timeLog.startMRJob(controller.getCurrentJob().toString());
		return controller.getExecutionPlan();
	}

	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults previousResults) {
		log.trace("+");
		// In any state other than Running, nothing is analysed and null is returned.
		if (state == ACConstants.State.Running) {
			this.timeLog.endOfMRComputation();
			RecordIterator jobResult = null;
			DirectorExecutionResults.Result result = null;
			Iterator<DirectorExecutionResults.Result> it = previousResults
					.iterator();
			// Only the first result is read; any further results are ignored. If there is no
			// result, or its record iterator is null or empty, the director moves to Failed and
			// throws.
			if ((it != null) && it.hasNext()) {
				result = it.next();
				log.debug("result: " + result.getLocation());
				jobResult = result.asRecordChannel().getRecordIterator();
				if ((jobResult != null) && (jobResult.hasNext())) {
					controller.postAnalyze(jobResult);
					this.timeLog.endOfContoller();
					if (controller.isFinished()) {
						controller.export(this.outputContainer);
						this.state = ACConstants.State.Finished;
						// When the final job is a data-output job, the returned results are
						// narrowed to just the first result. Otherwise the incoming results are
						// returned unchanged.
						if(controller.getCurrentJob().isDataOutputJob()){
							previousResults = new DirectorExecutionResults(
						         result);
						}
						this.timeLog.dumpLogInfo();
						log.debug("ebtspe_finished");
					}
					log.trace("-");
					return previousResults;
				} else {
					this.state = ACConstants.State.Failed;
					throw new ACException(
							"no reducer result in postAnalyze()",
							Messages.NO_ENOUGH_VALID_RECORD);
				}
			} else {
				this.state = ACConstants.State.Failed;
				throw new ACException("no reducer result in postAnalyze()",
						Messages.NO_ENOUGH_VALID_RECORD);
			}
		}
		log.trace("-");
		return null;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		log.trace("+");
		// Before the run finishes, and also after a failure, this returns null instead of a
		// channel.
		if (ACConstants.State.Finished == this.state) {
			log.trace("-");
			return new OutputContainerChannel(
					"EBTSPE_OutputContainerChannel", this.outputContainer);
		} else {
			return null;
		}
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		log.trace("+");
		this.dataModel = dataModel;	
	}

	@Override
	public boolean finished() {
		return (this.state == ACConstants.State.Finished);
	}

	@Override
	public int getNumIterationsHint() {
		// The default of 5 applies until the first getExecutionPlan call creates the controller;
		// after that the controller supplies the hint.
		int n = 5;
		if (this.controller != null) {
			n = this.controller.getNumIterationsHint();
		}
		return n;
	}	
}
