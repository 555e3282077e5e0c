/*
 * Runs the generalized linear fit as a chain of map-reduce passes. setDataModel must come before
 * init, which builds the variable list and settings from the data model. Each round,
 * getExecutionPlan sends the pass named by job, together with the current design and coefficients.
 * postAnalyze then reads that pass's single result, advances job and carries beta, iterations and
 * converged into the next round. After post-estimation, the JSON report is kept and state becomes
 * Finished, which ends the loop and lets getContainerChannel write the report.
 */
package com.qualara.ac.generalizedlinear;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.base.GLEDataModelHelper;
import com.qualara.ac.generalizedlinear.base.GLEPlan;
import com.qualara.ac.generalizedlinear.base.GLEUtility;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.estimation.EstimationMRResult;
import com.qualara.ac.generalizedlinear.initialvalue.InitialValueMRResult;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.postestimation.PostEstimationResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
import com.qualara.ac.generalizedlinear.settings.ParamNames;
import com.qualara.ac.generalizedlinear.settings.SettingParser;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.json.JsonWriter;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Director of the generalized linear engine. Its map-reduce jobs, in turn: the model preparation
 * (record count and target range, checked against the distribution), the initial values, the
 * iteratively reweighted least-squares passes until the largest change of a coefficient is below
 * paramConverCrit or maxIter passes are done, and the pass at the final coefficients for their
 * covariance, the deviance and the Pearson chi-square. The model is written as a JSON container
 * entry.
 */
public class GLEIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer,
		ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(GLEIterativeExecutionDirector.class);

	private DataModel dataModel;
	private DirectorContext context;
	private MutableParameters parameters;
	private VarList varList;
	private GLESettings settings;
	private LiteDesignMatrix design;
	/**
	 * Labels of the design columns, in order; report pairs each label with the beta entry and the
	 * covariance diagonal at the same position.
	 */
	private List<String> paramNames = new ArrayList<String>();
	/**
	 * The pass that the next plan runs; postAnalyze moves it from preparation through initial
	 * values and estimation to post-estimation.
	 */
	private MapReduceJob job = MapReduceJob.MODEL_PREPARATION;
	/**
	 * Null until the initial-value pass returns, which is how postAnalyze tells that pass apart
	 * from estimation passes.
	 */
	private double[] beta = null;
	/**
	 * Counts estimation passes only; the initial-value pass does not add to it.
	 */
	private int iterations = 0;
	private boolean converged = false;
	private ACConstants.State state = ACConstants.State.Loaded;
	private String json;

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("generalizedLinear", "generalizedLinear",
				"iterative director component of generalized linear engine",
				GLESupportedParameters.getSupportedParameters());
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters params, DirectorContext context) {
		this.context = context;
		parameters = new MutableParameters(params);
		// Needs dataModel to be set already, since the variable list is built from it.
		varList = VarListHelper.createVarList(dataModel, parameters);
		settings = new SettingParser(varList, parameters, dataModel).parse();
		GLEUtility.checkModel(settings.getDistribution(), settings.getLinkFunction());
		// A Tweedie model needs tweedieParam; NaN marks it as not given.
		if (ParamNames.DIST_ENUM_TWEEDIE.equals(settings.getDistribution()) && Double.isNaN(settings.getTweedieParam())) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "tweedieParam");
		}
		state = ACConstants.State.Initialized;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		MutableParameters pars = new MutableParameters(parameters);
		pars.setParameter(Parameter.makeStringParam("jobType", job.name()));
		// The preparation pass gets no shared data. Later passes get the design, the current beta
		// (still null for the initial-value pass), the settings and varList.
		ACSerializable shared = job == MapReduceJob.MODEL_PREPARATION ? null
				: new EstimationMRResult(design, beta, settings, varList);
		return new GLEPlan(pars, varList, shared);
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		RecordIterator it = null;
		// Only the iterator of the last result is kept.
		for (DirectorExecutionResults.Result r : results) {
			it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(r.asRecordChannel().getRecordIterator());
		}
		// No result, or an empty one, stops the run with a no-record error.
		if (it == null || !it.hasNext()) {
			throw new ACException(ACMessages.RECORD_NO_RECORD);
		}
		switch (job) {
		case MODEL_PREPARATION:
			ModelPreMRResult prep = ACSerializationUtils.readObject(ModelPreMRResult.class, it.next());
			// varList now gets the categories found in the data. The settings are then parsed
			// again against it, before the encoders are adjusted and the design is built from
			// those categories.
			prep.setCategories(varList);
			settings = new SettingParser(varList, parameters, dataModel).parse();
			new GLEDataModelHelper(settings).adjustEncodersForVarList(varList);
			checkTarget(prep);
			createDesign();
			job = MapReduceJob.COMPUTE_INITIAL_VALUE;
			break;
		case COMPUTE_INITIAL_VALUE:
		case ESTIMATION:
			EstimationMRResult pass = job == MapReduceJob.ESTIMATION
					? ACSerializationUtils.readObject(EstimationMRResult.class, it.next())
					: ACSerializationUtils.readObject(InitialValueMRResult.class, it.next());
			pass.computeAfterMR();
			double[] next = pass.getNewBeta();
			// Example: beta {1.0, 2.0} and next {1.05, 1.98} give a change of 0.05. With
			// paramConverCrit 0.01, another estimation pass follows unless maxIter passes are
			// done.
			if (beta != null) {
				iterations++;
				double change = 0.0;
				for (int j = 0; j < next.length; j++) {
					change = Math.max(change, Math.abs(next[j] - beta[j]));
				}
				converged = change < settings.getParamConverCrit();
			}
			beta = next;
			// converged stays false after the initial-value pass, so with maxIter 0 the initial
			// values go straight to post-estimation.
			job = converged || iterations >= settings.getMaxIter() ? MapReduceJob.POST_ESTIMATION
					: MapReduceJob.ESTIMATION;
			break;
		default:
			// Any job other than the three above is the post-estimation pass, whose result becomes
			// the JSON report.
			json = report(ACSerializationUtils.readObject(PostEstimationResult.class, it.next()));
			state = ACConstants.State.Finished;
		}
		return null;
	}

	/**
	 * Builds the design: the intercept, then the effects of the "effects" parameter or else the main
	 * effects of the inputs. A categorical variable has a column for each category, an interaction
	 * one for each combination of its variables' categories.
	 */
	private void createDesign() {
		// Copied, so that the main effects added below stay out of the settings' list.
		List<int[]> vars = new ArrayList<int[]>(settings.getEffects());
		if (vars.isEmpty()) {
			for (int i : settings.getInputs()) {
				vars.add(new int[] { i });
			}
		}
		List<ModelEffect> effects = new ArrayList<ModelEffect>();
		if (settings.hasIntercept()) {
			effects.add(new ModelEffect());
			paramNames.add("(Intercept)");
		}
		for (int[] effect : vars) {
			int[] nCategories = new int[effect.length];
			List<String> names = new ArrayList<String>();
			// names starts as one empty label and is crossed with each variable in turn. Example:
			// effect {a, age}, with a categorical over categories x and y, gives a=x and a=y, then
			// a=x*age and a=y*age.
			names.add("");
			for (int k = 0; k < effect.length; k++) {
				Variable var = varList.getVar(effect[k]);
				String prefix = k == 0 ? "" : "*";
				List<String> next = new ArrayList<String>();
				if (var.isContinuous()) {
					for (String n : names) {
						next.add(n + prefix + var.getName());
					}
				} else {
					// A continuous variable keeps 0 in nCategories and adds one label, not one per
					// category.
					nCategories[k] = var.getEncoder().getNumOfCategories();
					for (String n : names) {
						for (int c = 0; c < nCategories[k]; c++) {
							next.add(n + prefix + var.getName() + "=" + var.getEncoder().decode(c));
						}
					}
				}
				names = next;
			}
			effects.add(new ModelEffect(effect, nCategories));
			paramNames.addAll(names);
		}
		design = new LiteDesignMatrix(effects, settings.getDependent());
	}

	/**
	 * Checks that the data has records and that the target lies in the range of the distribution.
	 */
	private void checkTarget(ModelPreMRResult prep) {
		// Written as a negated comparison, so a NaN sum also counts as no records.
		if (!(prep.getSumFreq() > 0)) {
			throw new ACException(ACMessages.RECORD_NO_RECORD);
		}
		String dist = settings.getDistribution();
		boolean positive = ParamNames.DIST_ENUM_GAMMA.equals(dist) || ParamNames.DIST_ENUM_INVER_GAUSS.equals(dist);
		boolean nonNegative = ParamNames.DIST_ENUM_POISSON.equals(dist) || ParamNames.DIST_ENUM_NEG_BINOMIAL.equals(dist)
				|| ParamNames.DIST_ENUM_TWEEDIE.equals(dist);
		// Gamma and inverse Gaussian need every target above 0. Poisson, negative binomial and
		// Tweedie need none below 0. Binomial needs all targets within 0 to 1.
		if ((positive && prep.getMin() <= 0) || (nonNegative && prep.getMin() < 0)
				|| (GLEUtility.isBinomial(dist) && (prep.getMin() < 0 || prep.getMax() > 1))) {
			throw new ACException(ACMessages.METADATA_ERROR, varList.getVar(settings.getDependent()).getName());
		}
	}

	private String report(PostEstimationResult post) {
		int p = paramNames.size();
		// rank counts the parameters whose redundancy flag is true, the ones written below as not
		// redundant.
		int rank = 0;
		for (int j = 0; j < p; j++) {
			if (post.getRedundancy().get(j)) {
				rank++;
			}
		}
		double n = post.getSumFreq();
		// Example: n 100 and rank 3 give df 97; a deviance of 194 under the deviance method then
		// gives scale 2.0.
		double df = n - rank;
		String method = settings.getScaleParaEst();
		double scale;
		if (ParamNames.SCALEPARAEST_ENUM_DEVIANCE.equals(method)) {
			scale = post.getDeviance() / df;
		} else if (ParamNames.SCALEPARAEST_ENUM_PEARSONCHISQUARE.equals(method)) {
			scale = post.getPearson() / df;
		} else if (ParamNames.SCALEPARAEST_ENUM_MLE.equals(method)) {
			if (!ParamNames.DIST_ENUM_NORMAL.equals(settings.getDistribution())) {
				throw new ACException(ACMessages.SETTINGS_ERROR, "scaleParaEst", method);
			}
			// MLE is accepted only for the normal distribution, where the scale is deviance over n
			// rather than over df.
			scale = post.getDeviance() / n;
		} else {
			// Any other method uses the fixed scale value from the settings.
			scale = settings.getScaleParaFixedValue();
		}
		DenseSymMatrix cov = post.getInverseHessian();

		JsonWriter w = new JsonWriter(false);
		w.openObject();
		w.field("target", varList.getVar(settings.getDependent()).getName());
		w.field("distribution", settings.getDistribution());
		w.field("linkFunction", settings.getLinkFunction());
		w.field("converged", converged);
		w.field("iterations", iterations);
		w.field("coefficients");
		w.openArray();
		for (int j = 0; j < p; j++) {
			boolean redundant = !post.getRedundancy().get(j);
			// Example: beta 0.5 with se 0.25 gives a Wald value of 4.0 and a sig of about 0.0455
			// from the chi-square with one degree of freedom. Redundant parameters get estimate 0
			// and NaN figures, which number writes as null.
			double se = redundant ? Double.NaN : Math.sqrt(scale * cov.getElem(j, j));
			double wald = redundant ? Double.NaN : beta[j] * beta[j] / (se * se);
			w.openObject();
			w.field("parameter", paramNames.get(j));
			w.field("estimate", number(redundant ? 0.0 : beta[j]));
			w.field("stdError", number(se));
			w.field("waldChiSquare", number(wald));
			w.field("sig", number(Double.isNaN(wald) ? Double.NaN : 1.0 - DistributionFunctions.cdfChi(wald, 1)));
			w.field("redundant", redundant);
			w.closeObject();
		}
		w.closeArray();
		w.field("goodnessOfFit");
		w.openObject();
		w.field("deviance", number(post.getDeviance()));
		w.field("pearsonChiSquare", number(post.getPearson()));
		w.field("df", number(df));
		w.field("scale", number(scale));
		w.field("n", number(n));
		w.closeObject();
		w.closeObject();
		return w.toString();
	}

	/** @return the value as JSON, null when it is not finite */
	private static Object number(double value) {
		return Double.isNaN(value) || Double.isInfinite(value) ? null : Double.valueOf(value);
	}

	@Override
	public boolean finished() {
		return state == ACConstants.State.Finished;
	}

	@Override
	public int getNumIterationsHint() {
		// Preparation, initial values, up to maxIter estimation passes and post-estimation make
		// maxIter + 3 jobs in all.
		return settings == null ? 0 : settings.getMaxIter() + 3;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// The container exists only once the post-estimation pass has built json.
		if (state != ACConstants.State.Finished) {
			return null;
		}
		return AFUtils.toContainerChannel("gleOutputContainerChannel", Collections.singletonList(writeContainer()));
	}

	private ReadableContainer writeContainer() {
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		WritableContainer container = context.getContainerService().buildContainer("generalizedLinear", meta);
		try {
			// The writer is closed before the container so that the JSON reaches the entry. Any
			// failure is logged and rethrown as an internal error.
			container.open();
			Writer writer = new OutputStreamWriter(container.createEntry(new ContainerEntry("glmModel.json", meta)),
					"UTF-8");
			writer.write(json);
			writer.close();
			container.close();
			return container.asReadableContainer();
		} catch (Exception e) {
			log.error("Failed to write the generalized linear model", e);
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}
}
