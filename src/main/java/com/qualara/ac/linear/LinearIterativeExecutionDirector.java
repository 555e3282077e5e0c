/*
 * Runs the linear engine's single map-reduce pass and turns its merged cross products into a
 * least-squares fit. setDataModel must come before init, which builds the variable list, settings
 * and design matrix. getExecutionPlan ships that design matrix to the linear_mapper components.
 * postAnalyze reads the merged HessianMatResult, and fit derives coefficients, ANOVA and model fit
 * from it as JSON. getContainerChannel writes the JSON into a container only once the state is
 * Finished.
 */
package com.qualara.ac.linear;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegANOVA;
import com.qualara.ac.acregres.RegANOVARow;
import com.qualara.ac.linear.base.LinearSortOrder;
import com.qualara.ac.linear.base.LinearUtils;
import com.qualara.ac.linear.base.MapReduceJob;
import com.qualara.ac.linear.hessianmatrix.HessianMatResult;
import com.qualara.ac.linear.settings.FieldSettings;
import com.qualara.ac.linear.settings.SupportedParameters;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.datamodel.DataModel;
import com.qualara.json.JsonWriter;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.log4j.Logger;

/**
 * Director of the linear engine: one map-reduce job accumulates the cross products of the design
 * and the target over the data, and the director sweeps them into the least-squares coefficients,
 * the ANOVA and the model fit, which it writes as a JSON container entry.
 */
public class LinearIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer,
		ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(LinearIterativeExecutionDirector.class);

	/** tolerance of the sweep, relative to the diagonal, below which a column is redundant */
	private static final double SINGULARITY_TOLERANCE = 1e-10;

	/**
	 * Set by setDataModel and read by init, so it must be set first.
	 */
	private DataModel dataModel;
	private DirectorContext context;
	private MutableParameters parameters;
	private VarList varList;
	private FieldSettings fieldSettings;
	private LiteDesignMatrix designMatrix;
	/**
	 * Filled by createModelEffects in init with one name per model column; fit indexes it by the
	 * same column numbers as the betas.
	 */
	private List<String> paramNames = new ArrayList<String>();
	/** number of design columns of the model, without a constant column added to count the data */
	private int nModelParams;
	/**
	 * Moves from Loaded to Initialized in init and to Finished in postAnalyze; finished and
	 * getContainerChannel test for Finished.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private String json;

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("linear", "linear", "iterative director component of linear engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters params, DirectorContext context) {
		this.context = context;
		parameters = new MutableParameters(params);
		// The stream components receive these mutable parameters, so every mapper and reducer sees
		// this job mode.
		parameters.setParameter(Parameter.makeStringParam("jobMode", MapReduceJob.SelectSignMainEffects.toString()));
		varList = VarListHelper.createVarList(dataModel, parameters);
		fieldSettings = new FieldSettings();
		fieldSettings.parseParameters(parameters, varList);
		Variable target = fieldSettings.getTarget(varList);
		// Only a continuous target can be fitted; any other type stops init with a metadata error
		// naming the field.
		if (!target.isContinuous()) {
			throw new ACException(ACMessages.METADATA_ERROR, target.getName());
		}
		// Category order is fixed before the effects are built, so each category maps to the same
		// design column here and in the shipped design matrix.
		new LinearSortOrder(fieldSettings).update(varList, dataModel);

		List<ModelEffect> effects = LinearUtils.createModelEffects(fieldSettings, varList, paramNames);
		// Counted before the constant column is appended, so nModelParams excludes it and it is
		// never reported as a coefficient.
		nModelParams = paramNames.size();
		if (!fieldSettings.hasIntercept()) {
			// a constant column after the model's columns, never swept, gives the weighted count
			effects.add(new ModelEffect());
		}
		designMatrix = new LiteDesignMatrix(effects, fieldSettings.getRegSettings().getDependent());
		state = ACConstants.State.Initialized;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		return new CrossProductPlan();
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		HessianMatResult result = null;
		for (DirectorExecutionResults.Result r : results) {
			// Each result's records are filtered for custom multi-chunk records and only the first
			// remaining one is read; a later result with a record replaces an earlier one.
			RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
					r.asRecordChannel().getRecordIterator());
			if (it.hasNext()) {
				result = ACSerializationUtils.readObject(HessianMatResult.class, it.next());
			}
		}
		// No record in any result means no merged cross products, so the fit fails here.
		if (result == null) {
			throw new ACException(ACMessages.RECORD_NO_RECORD);
		}
		json = fit(result);
		state = ACConstants.State.Finished;
		return null;
	}

	/**
	 * Sweeps the merged cross products and writes the fit as JSON.
	 */
	private String fit(HessianMatResult result) {
		DenseSymMatrix raw = result.getXZWXZMat();
		int y = raw.getNRows() - 1;
		// The count column is column 0 with an intercept and the appended constant column
		// otherwise; its diagonal element serves as n and its entry in the target row as the sum
		// of y.
		int countColumn = fieldSettings.hasIntercept() ? 0 : nModelParams;
		double n = raw.getElem(countColumn, countColumn);
		double sumY = raw.getElem(y, countColumn);
		double sumYY = raw.getElem(y, y);
		if (!(n > 0)) {
			throw new ACException(ACMessages.RECORD_NO_RECORD);
		}

		// The three sums are read before computeAfterMR, and element (y, y) of the same matrix is
		// read again after it as the error sum of squares, clamped at zero.
		result.computeAfterMR(nModelParams, SINGULARITY_TOLERANCE);
		double sse = Math.max(0.0, raw.getElem(y, y));
		double[] betas = result.getBetas();
		DenseSymMatrix hessian = result.getHessianMat();
		int rank = 0;
		// A model column counts toward the rank when its redundancy flag is set; the coefficient
		// loop reports the columns whose flag is clear as redundant.
		for (int j = 0; j < nModelParams; j++) {
			if (result.getRedundancy().get(j)) {
				rank++;
			}
		}

		int intercept = fieldSettings.hasIntercept() ? 1 : 0;
		// Example with an intercept: n = 4, sum y = 10 and sum y^2 = 30 give sst = 30 - 100/4 = 5
		// and dfTotal = 3; rank 2 then gives dfModel = 1 and dfError = 2.
		double sst = intercept == 1 ? sumYY - sumY * sumY / n : sumYY;
		double dfTotal = n - intercept;
		double dfModel = rank - intercept;
		double dfError = n - rank;
		double mse = dfError > 0 ? sse / dfError : Double.NaN;
		double ssm = sst - sse;
		// F and its upper-tail significance stay NaN unless both the model and error degrees of
		// freedom are positive.
		double f = dfModel > 0 && dfError > 0 ? (ssm / dfModel) / mse : Double.NaN;
		double fSig = Double.isNaN(f) ? Double.NaN : 1.0 - new FDistribution(dfModel, dfError).cumulativeProbability(f);
		RegANOVA anova = new RegANOVA();
		anova.setAnovaRowOfModel(ssm, dfModel, dfModel > 0 ? ssm / dfModel : Double.NaN, f, fSig);
		anova.setAnovaRowOfError(sse, dfError, mse);
		anova.setAnovaRowOfTotal(sst, dfTotal);

		JsonWriter w = new JsonWriter(false);
		w.openObject();
		w.field("target", fieldSettings.getTarget(varList).getName());
		w.field("intercept", fieldSettings.hasIntercept());
		w.field("coefficients");
		w.openArray();
		// Without error degrees of freedom there is no t distribution; the standard error is then
		// NaN, so tValue is NaN and t is never used.
		TDistribution t = dfError > 0 ? new TDistribution(dfError) : null;
		for (int j = 0; j < nModelParams; j++) {
			// A redundant column is reported with estimate 0 and a NaN standard error, which turns
			// its test values into null.
			boolean redundant = !result.getRedundancy().get(j);
			double beta = redundant ? 0.0 : betas[j];
			double se = redundant || t == null ? Double.NaN : Math.sqrt(mse * hessian.getElem(j, j));
			double tValue = beta / se;
			w.openObject();
			w.field("parameter", paramNames.get(j));
			w.field("estimate", number(beta));
			w.field("stdError", number(se));
			w.field("t", number(tValue));
			w.field("sig", number(Double.isNaN(tValue) ? Double.NaN
					: 2.0 * (1.0 - t.cumulativeProbability(Math.abs(tValue)))));
			w.field("redundant", redundant);
			w.closeObject();
		}
		w.closeArray();
		w.field("anova");
		w.openObject();
		row(w, "model", anova.getANOVARowOfModel(), true);
		row(w, "error", anova.getANOVARowOfError(), false);
		row(w, "total", anova.getANOVARowOfTotal(), false);
		w.closeObject();
		w.field("modelFit");
		w.openObject();
		// A zero sst gives a non-finite R-square and a zero dfError a non-finite adjusted
		// R-square; number writes both as null.
		double rSquare = ssm / sst;
		w.field("n", number(n));
		w.field("rSquare", number(rSquare));
		w.field("adjustedRSquare", number(1.0 - (1.0 - rSquare) * dfTotal / dfError));
		w.field("rootMSE", number(Math.sqrt(mse)));
		w.closeObject();
		w.closeObject();
		return w.toString();
	}

	private static void row(JsonWriter w, String name, RegANOVARow row, boolean test) {
		w.field(name);
		w.openObject();
		w.field("sumOfSquares", number(row.getSumOfSquares()));
		w.field("df", number(row.getDegreeOfFreedom()));
		// Only the model and error rows carry a mean square, and only the model row, asked for by
		// test, carries F and its significance.
		if (row.getEtype() != RegANOVARow.Type.Total) {
			w.field("meanSquare", number(row.getMeanOfSquares()));
		}
		if (test) {
			w.field("F", number(row.getfValue()));
			w.field("sig", number(row.getpValue()));
		}
		w.closeObject();
	}

	/** @return the value as JSON, null when it is not finite */
	private static Object number(double value) {
		// JSON has no literal for NaN or infinity, so such values become null in the output.
		return Double.isNaN(value) || Double.isInfinite(value) ? null : Double.valueOf(value);
	}

	@Override
	public boolean finished() {
		return state == ACConstants.State.Finished;
	}

	@Override
	public int getNumIterationsHint() {
		return 1;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Nothing to hand out before postAnalyze has produced the JSON.
		if (state != ACConstants.State.Finished) {
			return null;
		}
		return AFUtils.toContainerChannel("linearOutputContainerChannel", Collections.singletonList(writeContainer()));
	}

	private ReadableContainer writeContainer() {
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		WritableContainer container = context.getContainerService().buildContainer("linear", meta);
		try {
			container.open();
			OutputStream os = container.createEntry(new ContainerEntry("linearModel.json", meta));
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			writer.write(json);
			// The writer is closed before the container, so the UTF-8 text it buffers reaches the
			// entry first.
			writer.close();
			container.close();
			return container.asReadableContainer();
		} catch (Exception e) {
			// On any failure the container is closed, and the cause is logged and rethrown wrapped
			// in an internal error.
			IOUtils.close(container);
			log.error("Failed to write the linear model", e);
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * The cross-products job: the mappers get the design matrix as shared data, one reducer merges
	 * their results.
	 */
	private class CrossProductPlan implements DataParallelPlan, MapperSharedData {

		@Override
		public ExecutionStream getMapStream() {
			return stream("MAP", "linear_mapper");
		}

		@Override
		public ExecutionStream getReduceStream() {
			return stream("REDUCE", "linear_reducer");
		}

		/**
		 * The map and reduce streams differ only by name and component: each is one component, id
		 * "0", in module linear, wired to the application input and given the director's
		 * parameters.
		 */
		private ExecutionStream stream(String name, final String component) {
			return new ExecutionStream(name, new Components(new StreamComponent() {
				{
					id = "0";
					componentId = component;
					moduleId = "linear";
					parameters = LinearIterativeExecutionDirector.this.parameters;
				}
			}), new DataConnections().connect("0", "application"), null);
		}

		@Override
		public Tuple2<String, InputStream> getMapperSharedData() {
			// The design matrix built in init is serialized as the mappers' shared data under this
			// channel name.
			return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", designMatrix);
		}

		@Override
		public ComponentId getMapperTargetComponent() {
			return new ComponentId() {
				@Override
				public String getModuleId() {
					return "linear";
				}

				@Override
				public String getComponentId() {
					return "linear_mapper";
				}
			};
		}
	}
}
