/*
 * Directs a Parametric Distribution Fitting run over repeated execution iterations. init parses
 * the parameters against a variable list built from the data model and creates a PDFController.
 * That controller supplies the execution plan, consumes each iteration's reducer output and
 * exports once it reports Finished. setDataModel has to come before init, because init reads
 * dataModel to build the variable list and hands it to the controller. The output container list
 * is created here, shared with the controller and served by getContainerChannel. finished()
 * reflects the state copied from the controller after each postAnalyze.
 */
package com.qualara.ac.paramdistfit;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.paramdistfit.mr.PDFController;
import com.qualara.ac.paramdistfit.settings.PDFParameterParser;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.ac.paramdistfit.settings.SupportedParameters;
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
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PDFDirector implements IterativeExecutionDirector,
		DataModelConsumer, ContainerProducerDirector {
	private static final Logger log = Logger.getLogger(PDFDirector.class);

	private Parameters parameters = null;
	private DataModel dataModel = null;
	private DirectorContext context = null;
	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * Filled in by the parser during init, then passed on to the controller.
	 */
	private PDFSettings settings = new PDFSettings();
	private PDFController controller = null;
	/**
	 * The same list instance goes to the controller and is iterated by getContainerChannel, so
	 * consumers see whatever containers have been added to it.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<>();

	/*
	 * Returns the director description and its parameters.
	 * 
	 * @see
	 * com.qualara.analyticframework.directorapi#getDescriptor()
	 */
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("lta",
				"pdf", "Director component of Parametric Distribution Fitting engine",
				SupportedParameters.getSupportedParameters());
	}

	/*
	 * Returns the execution plan built by the controller.
	 * 
	 * @see
	 * com.qualara.analyticframework.directorapi#getExecutionPlan()
	 */
	@Override
	public ExecutionPlan getExecutionPlan() {
		// Needs init to have created the controller first.
		return controller.getExecutionPlan();
	}

	/*
	 * Called by the Architecture to initialize the director: parses the
	 * parameters and creates the controller.
	 * 
	 * @see
	 * com.qualara.analyticframework.directorapi#init(com.qualara.analyticframework
	 * .api.parameters.Parameters,
	 * com.qualara.analyticframework.directorapi.DirectorContext)
	 */
	@Override
	public void init(Parameters parametersInput, DirectorContext context) {
		log.info("init");
		this.context = context;
		// The parser and the controller both receive this MutableParameters wrapper rather than
		// the raw input.
		MutableParameters parameters = new MutableParameters(parametersInput);
		try {
			SingletonMessageService.getInstance().setMessageService(
					context.getMessageService());
			VarList varList = VarListHelper.createVarList(dataModel, parameters);
			PDFParameterParser parser = new PDFParameterParser();
			parser.parsePDF(settings, parameters, varList);
			this.controller = new PDFController(context.getContainerService(),
					context.getMessageService(), this.outputContainers,
					context.getApplicationInfo(), this.dataModel, settings,
					varList, parameters);
			// The state becomes Initialized only after the controller exists; postAnalyze does
			// nothing in any other state.
			state = ACConstants.State.Initialized;
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			throw e;
		} catch (Exception ex) {
			state = ACConstants.State.Failed;
			// Non-AC exceptions are wrapped as INTERNAL_ERROR here, while postAnalyze wraps them
			// as UNKNOWN_ERROR.
			throw new ACException(ex, ACMessages.INTERNAL_ERROR);
		}

	}

	/*
	 * Called by the Architecture after one iteration finishes.
	 * 
	 * @see
	 * com.qualara.analyticframework.directorapi#postAnalyze(com.qualara.analyticframework
	 * .directorapi.DirectorExecutionResults)
	 */
	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults previousResults) {
		try {
			// Once the state is Finished or Failed, postAnalyze just returns previousResults.
			if (state == ACConstants.State.Initialized) {
				RecordIterator reducerResultIterator = null;
				Iterator<DirectorExecutionResults.Result> it = previousResults
						.iterator();
				// An empty result set means no reducer output reached the director, and it is
				// treated as a failure.
				if (!it.hasNext()) {
					state = ACConstants.State.Failed;
					log.error("no reducer result in postAnalyze()");
					throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
				}

				// Only the first result is read; any further results are ignored.
				DirectorExecutionResults.Result result = it.next();
				reducerResultIterator = RecordChannelHelper
						.filterOutCustomRecordIteratorMultiChunks(result
								.asRecordChannel().getRecordIterator());

				controller.consumeReducerResults(reducerResultIterator);
				// The state mirrors the controller, so the controller decides when the iterations
				// end; while it reports anything other than Finished, finished() stays false.
				state = controller.getState();
				if (state == ACConstants.State.Finished) {
					// Export happens only in the postAnalyze call where the controller first
					// reports Finished, since later calls skip this block.
					controller.export();
				}
			}
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

		// Results are passed through unchanged.
		return previousResults;
	}

	/*
	 * Return containers produced by this director
	 * 
	 * @see
	 * com.qualara.analyticframework.directorapi.ContainerProducerDirector#getContainerChannel
	 * ()
	 */
	@Override
	public ContainerChannel getContainerChannel() {
		return new ContainerChannel() {

			@Override
			public ContainerIterator getContainerIterator() {

				return new ContainerIterator() {

					// A fresh iterator is created on each getContainerIterator call, so each call
					// starts again from the first container.
					private Iterator<ReadableContainer> iter = outputContainers
							.iterator();
					private int contIterCount = 0;

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						contIterCount++;
						return iter.next();
					}

					@Override
					public float getProgress() {
						// Progress is coarse: 0 before any container is taken, 0.10 after the
						// first, and 1.0 after two or more. For example, with three containers,
						// progress reads 1.0 once the second has been returned.
						switch (contIterCount) {
						case 0:
							return 0.0f;
						case 1:
							return 0.10f;
						default:
							return 1.0f;
						}
					}
				};
			}

			@Override
			public String getName() {
				return "pdfOutputContainerChannel";
			}

		};
	}

	/*
	 * Passes the object that represents the data and metadata to the director.
	 * 
	 * @see
	 * com.qualara.analyticframework.directorapi.DataModelConsumer#setDataModel
	 * (com.qualara.datamodel.DataModel)
	 */
	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
		// A null data model is only logged; init still passes it on to VarListHelper and the
		// controller.
		if (this.dataModel == null)
			log.info("Input datamodel object is null");

	}

	/*
	 * Called by the Architecture to determine whether the iterative execution
	 * has finished.
	 * 
	 * @see com.qualara.analyticframework.directorapi.IterativeExecutionDirector
	 * #finished()
	 */
	@Override
	public boolean finished() {
		return state == ACConstants.State.Finished;
	}

	/*
	 * Called by the Architecture to determine the number of iterations
	 * expected.
	 * 
	 * @see com.qualara.analyticframework.directorapi.IterativeExecutionDirector
	 * #getNumIterationsHint()
	 */
	@Override
	public int getNumIterationsHint() {
		// A fixed hint of two iterations; the actual loop end is governed by finished().
		return 2;
	}
}
