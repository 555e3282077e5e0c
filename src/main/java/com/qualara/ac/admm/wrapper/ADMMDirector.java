/*
 * Drives the outer loop of an ADMM optimisation as an iterative director. init parses the settings
 * and builds the starting state: global parameters, per-parameter redundancy bits and zero
 * Lagrange multipliers, packed into a one-entry data stream. Each getExecutionPlan serialises the
 * current stream and global parameters as shared data for a new ADMMPlan. postAnalyze reads the
 * reduce output back, and consumeMRResults replaces the stream, logs history, optionally applies
 * fast-ADMM extrapolation and rho rescaling, and decides whether to stop. Once finished,
 * getContainerChannel writes the history as JSON into a new container and exposes it as a
 * one-container channel.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.base.ADMMMessageService;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.ac.admm.mr.ADMMDataStream;
import com.qualara.ac.admm.mr.ADMMReduceResults;
import com.qualara.ac.admm.output.JsonExporter;
import com.qualara.ac.admm.output.OptimHistoryItem;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.setting.ParametersParser;
import com.qualara.ac.admm.setting.SupportedParameters;
import com.qualara.ac.admm.utils.ADMMUtils;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.json.JsonWriter;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ADMMDirector implements IterativeExecutionDirector, ContainerConsumerDirector, ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(ADMMDirector.class);

	/**
	 * Count of estimated parameters, set from the settings in init; it sizes the global
	 * parameters, multipliers and cached multiplier arrays.
	 */
	private int nEstParams = 0;
	private MutableParameters parameters = null;
	private DataParallelPlan admmPlan = null;
	private String compSharedDataName;
	/**
	 * Opaque copy of the first non-null entry stream found in an input container; it stays null
	 * when setContainers found none, and is passed to the plan with its channel name either way.
	 */
	private OpaqueVal compSharedData = null;
	/**
	 * One tuple per block: offset, local parameters xi, redundancy bits and multipliers ui; it is
	 * replaced wholesale by each reduce result.
	 */
	private List<Tuple4<Integer, double[], CCBitSet, double[]>> dataStream;
	// global parameters (beta in the document of admm)
	private double[] globalParams;
	/**
	 * Moves Loaded to Initialized in init and to Finished in consumeMRResults; postAnalyze throws
	 * unless Initialized, and getContainerChannel returns null unless Finished.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private List<OptimHistoryItem> optimHistory;
	private ContainerService containerService;
	private OptimSettings settings;
	/**
	 * Copied from every reduce result and handed to the JSON exporter.
	 */
	private boolean isInternalError = false;
	/**
	 * Counts consumed reduce results; compared with the maximum number of outer iterations.
	 */
	private int nIter = 0;
	private ReadableContainer readableContainer = null;
	private boolean isQuad = false;
	private boolean isFastADMM = true;
	// these variables are used for local convergence check of ADMM
	private double[] lhsPrimalConvSaved = new double[1];
	private double[] lhsDualConvSaved = new double[1];
	/**
	 * Acceleration coefficient for fast ADMM; it starts at 1.0, so the first accepted step only
	 * caches values and does not extrapolate.
	 */
	private double alphaFast = 1.0;
	private double paramRho = 1.0;
	// cache the lagrange multipliers of last iteration of each block for faster fast ADMM
	private List<double[]> lagMulsListPrev = null;
	private ADMMMessageService messageServ = ADMMMessageService.getIntance();
	// if covariance matrix is available
	private boolean isCov = false;
	
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("admm", "admm",
				"Director of admm", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		this.parameters = new MutableParameters(parameters);
		this.containerService = context.getContainerService();
		// Registers the framework message service with the singleton before any warning below is
		// sent.
		ADMMMessageService.getIntance().setMessageService(context.getMessageService());
		ParamParser paramParser = ParamParser.getParser(parameters);
		// for the case that objective function is Quadratic, we just need to do once-outer-iteration
		isQuad = paramParser.getString("objectiveFunction").equals("Quadratic");
		this.settings = new OptimSettings();
		ParametersParser psr = new ParametersParser(this.parameters);
		// Fills settings from the mutable parameters; nEstParams and rho are read from the result.
		psr.parse(this.settings);
		// warning message for the case that quadratic objective function is selected with optimization method not equal to Automatic
		if (isQuad && settings.getOptimizationMethod() != OptimSettings.OptimizationMethod.Automatic) {
			messageServ.sendWarningMessage(Messages.WARNING_SETTING_IGNORE_OPTIM_METHOD_FOR_QUADRATIC);
		}
		nEstParams = settings.getNumberOfParameters();
		// beta in the document of admm
		ArrayList<Double> initParams = new ArrayList<>();
		// Redundancy info
		// For simple liner regression model, every coefficient is an estimated parameter, so the redundancy info is always true
		// For NNHurdle model, the redundancy info must be shared among mapper instances
		// Scenario 1: this is a trial, mapper side need to aggregate it to extract the redundancy info of coefficients from the data stream. 
		// Scenario 2: this is an iteration after the initialization, redundancy info is obtained from an encoded data stream.  
		CCBitSet initRedInfo = new CCBitSet();
	    // obtain the Initial parameters of ADMM
		if (!psr.parseInitialParameters(initParams)) {
			for (int i = 0; i < nEstParams; i++) {
				initParams.add(0.0);
			}
		} else if (initParams.size() != nEstParams) {
				// The length of input is not equal to the length of estimated parameters
				throw new ACException(Messages.ERR_SETTING_INITIAL_PARAM_INVALID);
		}
		else if (isQuad){
			messageServ.sendWarningMessage(Messages.WARNING_SETTING_IGNORE_INITIAL_VALUE_FOR_QUADRATIC);
		}
	    // obtain the Initial redundancy info of ADMM
		if (!psr.parseInitialRedundancyInfo(initRedInfo)) {
			for (int i = 0; i < nEstParams; i++) {
				initRedInfo.append(true);
			}
		} else if (initRedInfo.size()< nEstParams) {
				// The length of input is less than the length of estimated parameters
				throw new ACException(Messages.ERR_SETTING_REDUN_INFO_INVALID);
		}
		double[] lagMuls = new double[nEstParams];
		for (int i = 0; i < nEstParams; i++) {
			// u in the document of admm
			lagMuls[i] = 0.0;
		}
		globalParams = new double[nEstParams];
		for (int i = 0; i < nEstParams; i++) {
			globalParams[i] = initParams.get(i);
		}
		isFastADMM = settings.getFastADMM();
		// -1 means no previous residual, so the first fast-ADMM comparison treats the saved values
		// as zero.
		lhsPrimalConvSaved[0] = -1.0;
		lhsDualConvSaved[0] = -1.0;
		alphaFast = 1.0;
		paramRho = settings.getRho();
		Integer mapperOffset = Integer.MIN_VALUE;
		dataStream = new ArrayList<Tuple4<Integer, double[], CCBitSet, double[]>>();
		// The starting stream holds a single tuple with offset Integer.MIN_VALUE, the initial
		// parameters, the redundancy bits and zero multipliers.
		dataStream.add(new Tuple4<Integer, double[], CCBitSet, double[]>(mapperOffset, ACUtils.toDArray(initParams), 
				initRedInfo, lagMuls));
		optimHistory = new ArrayList<OptimHistoryItem>();
		state = ACConstants.State.Initialized;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		log.debug("[admm director] getExecutionPlan() Enter");
		// Format of admmDataStream :
		// Tuple4<Integer, double[], CCBitSet, double[]>: <offset, xi[], redundancy info, ui[]>
		// details about symbols of xi, ui, please see the document of admm
		admmPlan = new ADMMPlan(parameters, generateMapSharedData(), new Tuple2<>(compSharedDataName, compSharedData));
		log.debug("[admm director] getExecutionPlan() Exit");
		return admmPlan;
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults reduceResults) {
		// Only the first result is read; the loop breaks after consuming it.
		if (state == ACConstants.State.Initialized) {
			for(DirectorExecutionResults.Result result : reduceResults){
				// Custom chunk records are filtered out, and the first remaining record is
				// deserialised as the reduce output.
				RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(result.asRecordChannel().getRecordIterator());
				ADMMReduceResults redResults = null;
				if(iter.hasNext()){
					redResults = ACSerializationUtils.readObject(ADMMReduceResults.class, iter.next());
				}
				consumeMRResults(redResults);
				break;
			}
		} else {
			log.error("state != Initialized");
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		// The results pass through unchanged; this director only reads them.
		return reduceResults;
	}

	@Override
	public boolean finished() {
		if (state == ACConstants.State.Finished) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getNumIterationsHint() {
		return 0;
	}

	@Override
	public void setContainers(ContainerChannel containerChannel) {
		// A null channel leaves the shared data unset.
		if(containerChannel != null){
			try {
				Traversable<ReadableContainer> iter = containerChannel.getContainerIterator();
				if(iter.hasNext()){
					// The loop stops at the first container whose entry set is non-null, whether
					// or not an entry yielded a stream; containers with a null entry set are
					// closed and skipped, while the container that supplied data is left open
					// behind its stream.
					while(iter.hasNext()){
						// get the only readable container
						ReadableContainer inputContainer = iter.next();
						inputContainer.open();
						// Get the only entry
						Set<String> entries = inputContainer.getEntriesSet();
						if(entries != null){
							for(String key : entries){
								InputStream is = inputContainer.getEntry(key).getData();
								if(is != null){
									this.compSharedDataName = containerChannel.getName();
									compSharedData = new OpaqueVal(is);
									break;
								}
							}
							break;
						}
						else{
							IOUtils.close(inputContainer);
						}
					}
				}
			}
			catch(ACException e){
				// ACExceptions propagate unchanged; any other failure is logged and turned into an
				// internal error.
				throw e;
			}
			catch(Exception e){
				log.error("[admm director] reading the input container failed", e);
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
		}
	}

	private Tuple2<String, InputStream> generateMapSharedData() {
		// The current stream and global parameters travel to the mappers as one serialised
		// ADMMDataStream under this fixed name.
		return new Tuple2<String, InputStream>("admmMapperSharedData", 
				ComponentUtils.asInputStream(new ADMMDataStream(this.dataStream, this.globalParams)));
	}

	@Override
	public ContainerChannel getContainerChannel() {
		if(state == ACConstants.State.Finished){
			// Each call made after finishing builds and fills a fresh container.
			export();
			return new ContainerChannel() {
				
				@Override
				public ContainerIterator getContainerIterator() {
					return new ContainerIterator() {
						// Yields the exported container exactly once, then reports no more.
						boolean hasNext = true;
						
						@Override
						public boolean hasNext() {
							return hasNext;
						}
						
						@Override
						public ReadableContainer next() {
							hasNext = false;
							return readableContainer;
						}
						
						@Override
						public float getProgress() {
							return 0;
						}
					};
				}
				
				@Override
				public String getName() {
					return "admmOutputContainerChannel";
				}
			};
		}
		else{
			return null;
		}
	}
	
	private void export() {
		// The same binary mime-type metadata tags both the container and its single JSON entry.
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
		WritableContainer writableContainer = containerService.buildContainer(this.settings.getContainerEntryName(), meta);
		OutputStream os = null;
		Writer writer = null;
		boolean exported = false;
		try {
			writableContainer.open();
			os = writableContainer.createEntry(new ContainerEntry("admmOutput.json", meta));
			writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter jsonWriter = new JsonWriter(writer, false);
			JsonExporter exporter = new JsonExporter(optimHistory, isCov, this.settings.getFlagOfExportIterHistory(), isInternalError);
			exporter.export(jsonWriter);
			writer.flush();
			// Writer, stream and container are closed in that order before the container is
			// reopened as readable; the finally block closes them only when this path was not
			// reached.
			writer.close();
			os.flush();
			os.close();
			writableContainer.close();
			readableContainer = writableContainer.asReadableContainer();
			exported = true;
		} catch (IOException e) {
			log.error("[admm director] export failed", e);
			throw new ACException(ACMessages.INTERNAL_ERROR);
		} finally {
			if (!exported) {
				IOUtils.close(writer, os, writableContainer);
			}
		}

	}

	private void consumeMRResults(ADMMReduceResults redResults) {
		// Counted before the limit check, so with a limit of 1 the first result already finishes
		// the run.
		nIter++;
		dataStream = redResults.getDataStream().getList();
		globalParams = redResults.getDataStream().getGlobalParams();
		isInternalError = redResults.isInternalError();
		int nBlocks = redResults.getNBlocks();
		double[] globalParamsPrev = redResults.getGlobalParamsPrev();
		if (lagMulsListPrev == null) {
			lagMulsListPrev = new ArrayList<double[]>();
			// Sized from the stream returned by the first reduce, with zero-filled arrays of
			// nEstParams entries.
			for (int i = 0; i < dataStream.size(); i++) {
				lagMulsListPrev.add(new double[nEstParams]);
			}
		}
		// Records this iteration's global parameters, objective and penalty values, averages,
		// current rho and record count for the export.
		optimHistory.add(new OptimHistoryItem(globalParams, redResults.getObjFun(), redResults.getPenFun(), 
				redResults.getParamAverage(), redResults.getLagrMultiplierAverage(), paramRho, redResults.getDataStream().getNumRecords()));
		// log information
		log.debug(ACUtils.displayDArray(globalParams, "globalParams"));
		log.debug("objFun:" + redResults.getObjFun());
		log.debug("penFun:" + redResults.getPenFun());
		log.debug("internal error happens :" + isInternalError);
		log.debug(ACUtils.displayDArray(redResults.getParamAverage(), "paramAverage"));
		log.debug(ACUtils.displayDArray(redResults.getLagrMultiplierAverage(), "lagrMultiplierAverage"));
		log.debug("paramRho:" + paramRho);
		// a quadratic objective without penalty or with L2 regularization finishes after one outer iteration
		if (((this.settings.getPenaltyType() != OptimSettings.PenaltyType.NoPenalty) && 
				(this.settings.getPenaltyType() != OptimSettings.PenaltyType.L2Regularization)) || (!this.isQuad)) {
			// The limit is tested before convergence, so reaching it ends the run with isCov false
			// even if the last step had converged.
			if (nIter >= this.settings.getMaxNumOfOuterIters()) {
				messageServ.sendWarningMessage(Messages.WARNING_MAX_ITER_REACHED_OUTER_OPTIM);
				state = ACConstants.State.Finished;
				this.isCov = false; 
			} else {
				// Runs before the check because it may shift globalParams and the stream and
				// refreshes the saved residuals that the check also receives.
				transformForFastADMM(nBlocks, globalParamsPrev);
				if (checkConvergence(nBlocks, globalParamsPrev)) {
					state = ACConstants.State.Finished;				
					this.isCov = true;
				} else {
					if (!settings.getIsRhoFixed()) {
				// update of varying_rho
						updateVaryingRho();
					} else {
						// When the value of rho is fixed, there is actually reducing workload for the outer iteration of ADMM
						// dataStream transform here for the next iteration is not necessary
					}
				}
			}			
		} else {
			state = ACConstants.State.Finished;
			this.isCov = true;
		}
	}

	private void transformForFastADMM(int nBlocks, double[] globalParamsPrev) {
		if (isFastADMM) {
			double lhsPrimalConv = ADMMUtils.lhsPrimalConv(nBlocks, nEstParams, dataStream, globalParams);
			double lhsDualConv = ADMMUtils.lhsDualConv(nBlocks, nEstParams, paramRho, globalParams, globalParamsPrev);
			// Previous largest residual, with a negative saved value treated as zero, minus the
			// current largest; a positive value means the residuals shrank.
			double critE = Math.max(Math.max(0.0, lhsPrimalConvSaved[0]), Math.max(0.0, lhsDualConvSaved[0])) - Math.max(lhsPrimalConv,
					lhsDualConv);
			lhsPrimalConvSaved[0] = lhsPrimalConv;
			lhsDualConvSaved[0] = lhsDualConv;
			if (critE > 0) {
				// From alpha 1.0 this gives (1 + sqrt 2) / 2, about 1.207; from 1.207 it gives
				// about 1.243, so coef is about 0.207 / 1.243, or 0.167.
				double newAlpha = (1 + Math.sqrt(1 + alphaFast)) * 0.5;
				// With alpha still 1.0 the coefficient would be zero, so the extrapolation is
				// skipped.
				if (alphaFast != 1.0) {
					double coef = (alphaFast - 1) / newAlpha;
					ADMMUtils.incrByDiff(globalParams, globalParamsPrev, coef);
					ADMMUtils.incr4Tuple4ByDiff(dataStream, lagMulsListPrev, coef);
				}
				alphaFast = newAlpha;
			// cache new xi and ui
				ADMMUtils.copy4FromTuple4(dataStream, lagMulsListPrev);
			}
		}
	}

	private boolean checkConvergence(int nBlocks, double[] globalParamsPrev) {
		boolean conv = false;
		OptimSettings.OuterOptimConvergenceType convType = settings.getOuterOptimConvergenceType();
		// Both requires primal and dual checks to pass; any type not handled here leaves conv
		// false, so only the iteration limit can end the run.
		if (convType == OptimSettings.OuterOptimConvergenceType.Both) {
			conv = ADMMUtils.checkPrimalConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(), dataStream,
					globalParams, globalParamsPrev, lhsPrimalConvSaved)
					&& ADMMUtils.checkDualConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(), paramRho,
							dataStream, globalParams, globalParamsPrev, lhsDualConvSaved);
		} else if (convType == OptimSettings.OuterOptimConvergenceType.PrimalResidual) {
			conv = ADMMUtils.checkPrimalConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(), dataStream,
					globalParams, globalParamsPrev, lhsPrimalConvSaved);
		} else if (convType == OptimSettings.OuterOptimConvergenceType.DualResidual) {
			conv = ADMMUtils.checkDualConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(), paramRho,
					dataStream, globalParams, globalParamsPrev, lhsDualConvSaved);
		}
		return conv;
	}

	private void updateVaryingRho() {
		double paramMu = settings.getParamMu();
		double tauIncr = settings.getTauIncr();
		double tauDecr = settings.getTauDecr();
		boolean rhoChanged = true;
		double paramRhoOld = paramRho;
		// Rho grows when the primal residual exceeds mu times the dual, and shrinks when the dual
		// exceeds mu times the primal; with mu 10, tauIncr 2, primal 5 and dual 0.1, rho goes from
		// 1 to 2.
		if (lhsPrimalConvSaved[0] > paramMu * lhsDualConvSaved[0]) {
			paramRho *= tauIncr;
		} else if (lhsDualConvSaved[0] > paramMu * lhsPrimalConvSaved[0]) {
			paramRho /= tauDecr;
		} else {
			rhoChanged = false;
		}
		if (rhoChanged) {
			// The new rho is stored in the settings as well as in the field.
			settings.setRho(paramRho);
			double coef = paramRhoOld / paramRho;
			// Scales each u by oldRho / newRho, 0.5 in the example above, so rho times u keeps its
			// value across the change.
			ADMMUtils.scaleU(coef, dataStream);
		}
	}

}
