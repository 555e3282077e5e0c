package com.qualara.ac.paramregresmodel.mr;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.estimation.ADMMDirectorHelper;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs parametric regression modeling for the director: one ESTIMATION job hands each
 * distribution to ADMM, which estimates the accelerated failure time model by running the map
 * step of the engine as its client; the log-likelihoods of the estimates pick the distribution by
 * the criterion distSelCriterion (AIC, AICC or BIC) over the records that the map step counted.
 */
public class PRMController {

	private static final Logger log = Logger.getLogger(PRMController.class);

	/** The estimates of one distribution. */
	public static class FitStats {
		public DistributionType distribution;
		public List<String> predictors;
		public List<String> paramNames = new ArrayList<String>();
		/** the intercept, the coefficients of the predictors, then the scale if any */
		public double[] estimates;
		public double logLik;
		public boolean converged;
		public boolean selected;
		/** the number of records whose log-likelihood the fit covers, their frequencies counted */
		public double numRecords;
		/** the name of the criterion that selects the distribution */
		public String criterionName = "AIC";

		public double aic() {
			return 2 * estimates.length - 2 * logLik;
		}

		/** @return AIC, AICC = AIC + 2k(k+1)/(n-k-1) or BIC = k ln n - 2 ln L, by criterionName */
		public double criterion() {
			int k = estimates.length;
			if ("BIC".equals(criterionName)) {
				return k * Math.log(numRecords) - 2 * logLik;
			}
			return "AICC".equals(criterionName) ? aic() + 2.0 * k * (k + 1) / (numRecords - k - 1) : aic();
		}
	}

	private final PRMSettings settings;
	private final VarList varList;
	private final MutableParameters parameters;
	private MapReduceJob mrJob = MapReduceJob.ESTIMATION;
	private int numberOfWorkerPlans = 0;
	private List<FitStats> outputStats = new ArrayList<FitStats>();

	public PRMController(PRMSettings settings, VarList varList, MutableParameters parameters,
			MessageService messageService) {
		this.settings = settings;
		this.varList = varList;
		this.parameters = parameters;
	}

	public MapReduceJob getMrJob() {
		return mrJob;
	}

	/** @return the number of ADMM plans of the job whose results are outstanding */
	public int getNumberOfWorkerPlans() {
		return numberOfWorkerPlans;
	}

	/**
	 * @return one ADMM plan a distribution, starting at 0 for the coefficients and 1 for the
	 *         variance of the log time
	 */
	public ExecutionPlan getExecutionPlan() {
		parameters.setParameter(Parameter.makeStringParam("jobName", mrJob.name()));
		int p = settings.getPredictorIndexes().length;
		List<Double> init = new ArrayList<Double>(Collections.nCopies(p + 1, 0.0));
		init.add(1.0);
		List<ModelEffect> effects = new ArrayList<ModelEffect>();
		effects.add(new ModelEffect(new int[0], new int[0]));
		for (int index : settings.getPredictorIndexes()) {
			effects.add(new ModelEffect(new int[] { index }, new int[] { 0 }));
		}
		LiteDesignMatrix design = new LiteDesignMatrix(effects, settings.getEndFieldIndex());
		List<MutableParameters> mulParams = ADMMDirectorHelper.generateMulParam(parameters, init, null, 1,
				settings.getDistributions(), design);
		numberOfWorkerPlans = mulParams.size();
		return ADMMDirectorHelper.getMulParalEstimatePlan(mulParams, true);
	}

	/**
	 * Takes the estimates of each distribution from the ADMM results; the runner hands them in
	 * parts, at once, one a parallel plan. When the last has come in, the distribution is selected
	 * over all of them.
	 *
	 * @return Initialized while results are outstanding, then Finished
	 * @throws ACException if no distribution was estimated
	 */
	public synchronized State processReducerResults(DirectorExecutionResults results) {
		if (numberOfWorkerPlans == 0) {
			return State.Finished;
		}
		List<Tuple3<String, ADMMOptimHistory, Boolean>> admmResults = ADMMDirectorHelper.extractResultFromADMM(results);
		numberOfWorkerPlans = Math.max(0, numberOfWorkerPlans - admmResults.size());
		List<String> predictors = new ArrayList<String>();
		for (int index : settings.getPredictorIndexes()) {
			predictors.add(varList.getVar(index).getName());
		}
		for (Tuple3<String, ADMMOptimHistory, Boolean> r : admmResults) {
			List<ADMMOptimHistory.Item> history = r.second.getIterHistory();
			if (history.isEmpty() || !r.third) {
				continue;
			}
			ADMMOptimHistory.Item last = history.get(history.size() - 1);
			FitStats fit = new FitStats();
			fit.distribution = distribution(r.first);
			fit.predictors = predictors;
			fit.estimates = last.getGlobalParams();
			if (fit.distribution == DistributionType.EXPONENTIAL && fit.estimates.length > predictors.size() + 1) {
				fit.estimates = Arrays.copyOf(fit.estimates, predictors.size() + 1);
			}
			fit.paramNames.add("(Intercept)");
			fit.paramNames.addAll(predictors);
			if (fit.estimates.length > predictors.size() + 1) {
				fit.paramNames.add("scale");
			}
			fit.logLik = -last.getObjFun();
			fit.numRecords = last.getNumRecords();
			fit.criterionName = settings.getDistSelCriterion();
			fit.converged = r.second.isConverged();
			outputStats.add(fit);
		}
		if (numberOfWorkerPlans > 0) {
			return State.Initialized;
		}
		FitStats best = null;
		for (FitStats fit : outputStats) {
			if (best == null || fit.criterion() < best.criterion()) {
				best = fit;
			}
		}
		if (best == null) {
			throw new ACException(ACMessages.MATH_COMPUTATION_ERROR);
		}
		best.selected = true;
		log.debug("selected " + best.distribution);
		return State.Finished;
	}

	/** @return the distribution of the ADMM container, whose name is admmOutput_DIST_AFT.json */
	private DistributionType distribution(String containerName) {
		for (DistributionType d : DistributionType.values()) {
			if (containerName != null && containerName.contains("_" + d.name() + "_")) {
				return d;
			}
		}
		return settings.getDistributions().get(0);
	}

	public List<FitStats> getOutputStats() {
		return outputStats;
	}
}
