/*
 * Carries the PPM estimates from one map-reduce job to the next and exports them as PMML. For each
 * job the director asks for a plan: getExecutionPlan builds the job's shared data from the
 * estimates held so far and passes it on. Each finished job's result then goes through
 * consumeFinalizerResult into the fields below. The order of jobs matters. Missing detection must
 * come first, since it sets the locations and time span every later plan uses. Beta must be fitted
 * before the jobs that share it. Export reads beta and phi unguarded, so both fits must have run
 * before it.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.ac.acstem.mr.detectmissing.Span;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.ppm.mr.detectmissing.DetectingMissingFinalizerResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovFinalizerResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapShareData;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveFinalizerResult;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.mr.innerscore.InnerScoreFinalizerResult;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionMapShareData;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelFinalizer;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstFinalizer;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.datamodel.DataModel;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Runs the PPM estimation for the director. The model is y(s,t) = x(s,t)'beta + z(s,t) at location
 * s and time t, the residual following an autoregressive model over time,
 * z(s,t) = sum_k phi_k z(s,t-k) + e(s,t), with innovations e(.,t) correlated over the locations.
 * The jobs find the locations and time span, fit beta by least squares, phi on the residuals,
 * the spatial covariance of the innovations, refit phi by generalized least squares with it and
 * beta on the autoregressive filtered data, test the inputs' effects, and measure the final
 * model's fit. The model is exported as PMML (entry ppm.xml): the regression as a
 * RegressionModel, the rest in its PPM extension.
 */
public class Controller {

	private static final Logger log = Logger.getLogger(Controller.class);

	private final ContainerService containerService;
	private final List<ReadableContainer> outputContainers;
	private final PPMSettings settings;
	private final VarList varList;
	private final MutableParameters parameters;
	/** the reducers' block count and capacity, which the first plan that learns them fills */
	private final List<Integer> totalBlocks = new ArrayList<Integer>();

	/**
	 * Estimates shared across jobs. Each keeps its default until the job that sets it is consumed,
	 * and later plans and the export read whatever is current.
	 */
	private List<double[]> locations = new ArrayList<double[]>();
	private Span timeSpan = new Span(0, 0);
	private long nMissing = 0;
	/**
	 * Null until FIT_REGRESSION. It holds the intercept in beta[0] and the coefficient of the i-th
	 * input in beta[i + 1]. Its covariance is a beta.length by beta.length matrix, stored row by
	 * row.
	 */
	private double[] beta = null;
	private double[] phi = null;
	/**
	 * Empty until ESTIMATE_COVARIANCE. The export writes its rows only when it holds
	 * locations.size() squared values.
	 */
	private double[] covariance = new double[0];
	private double[] covInverse = new double[0];
	private double[] betaCovariance = null;
	private ModelTestTypeIIIMRResult modelTest = null;
	private double nTraining = 0;
	/**
	 * NaN until TRAINING_INST sets the mean squared error and POST_ESTIMATION sets the other two.
	 */
	private double meanSquaredError = Double.NaN;
	private double rSquare = Double.NaN;
	private double rootMeanSquaredError = Double.NaN;

	public Controller(ContainerService containerService, List<ReadableContainer> outputContainers,
			ApplicationInfo applicationInfo, DataModel dataModel, PPMSettings settings, VarList varList,
			MutableParameters parameters) {
		this.containerService = containerService;
		this.outputContainers = outputContainers;
		this.settings = settings;
		this.varList = varList;
		this.parameters = parameters;
	}

	public MutableParameters getParameters() {
		return parameters;
	}

	public VarList getVarList() {
		return varList;
	}

	/** @return whether the inputs' effects are tested, which takes at least one input */
	public boolean isModelTestJob() {
		return !settings.getInputFieldList().isEmpty();
	}

	/** @return the indexes of the effects to test: all but the intercept */
	public List<Integer> getEffectIndex(List<ModelEffect> effects) {
		// Effect 0 is the intercept that getMapSharedData puts first. For inputs 4 and 7 the
		// effects are [intercept, {4}, {7}], which gives [1, 2].
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < effects.size(); i++) {
			if (!effects.get(i).isIntercept()) {
				result.add(i);
			}
		}
		return result;
	}

	/** @return what the map steps of the job share, null when nothing */
	public ACSerializable getMapSharedData(MapReduceJob mrJob) {
		switch (mrJob) {
		case MISSING_DETECTING:
			return null;
		case FIT_REGRESSION:
			// The inputs keep their settings order, and beta follows that same order after the
			// intercept.
			int[] inputs = new int[settings.getInputFieldList().size()];
			for (int i = 0; i < inputs.length; i++) {
				inputs[i] = settings.getInputFieldList().get(i);
			}
			return new FitRegressionResult(inputs, settings.getTargetField());
		case MODEL_TEST:
			// The first effect has no fields and stands for the intercept. After it comes one main
			// effect per input, in settings order.
			List<ModelEffect> effects = new ArrayList<ModelEffect>();
			effects.add(new ModelEffect(new int[0], new int[0]));
			for (int input : settings.getInputFieldList()) {
				effects.add(new ModelEffect(new int[] { input }, new int[] { 0 }));
			}
			// Only the lower triangle is filled, from the row-by-row betaCovariance. With three
			// coefficients, element (2,1) is betaCovariance[7]. This needs a regression fit to
			// have been consumed first, or beta is null.
			DenseSymMatrix cov = new DenseSymMatrix(beta.length);
			for (int i = 0; i < beta.length; i++) {
				for (int j = 0; j <= i; j++) {
					cov.setElem(i, j, betaCovariance[i * beta.length + j]);
				}
			}
			return new ModelTestTypeIIISharedData(effects, beta, cov);
		case REFIT_REGRESSION:
		// Both jobs filter the data with the same lag, beta, phi, locations and inverse
		// covariance.
		case TRAINING_INST:
			return new RefitRegressionMapShareData(settings.getArLag(), beta, phi, locations, covInverse);
		default:
			// Every other job, such as FIT_AR_MODEL, gets this. For that job phi is still null
			// when the plan is built.
			return new EstimateCovMapShareData(settings.getArLag(), beta, phi, locations, covInverse);
		}
	}

	public ExecutionPlan getExecutionPlan(MapReduceJob mrJob) {
		ACSerializable mapShared = getMapSharedData(mrJob);
		// Model testing runs on its own components in one task, not on a PPMPlan.
		if (mrJob == MapReduceJob.MODEL_TEST) {
			return createModelTestPlan((ModelTestTypeIIISharedData) mapShared);
		}
		// The first two jobs give their reducers nothing. The others call getMapSharedData again,
		// so the reducers get a separate object with the same contents.
		ACSerializable redShared = mrJob == MapReduceJob.MISSING_DETECTING || mrJob == MapReduceJob.FIT_REGRESSION ? null
				: getMapSharedData(mrJob);
		// The location count is only known after missing detection. The same totalBlocks list goes
		// to every plan, so the values the first plan fills carry over to the later ones.
		return new PPMPlan(mrJob, parameters, settings, varList, mapShared, redShared, timeSpan, locations.size(),
				totalBlocks);
	}

	/** Takes the estimates of the job. */
	public void consumeFinalizerResult(MapReduceJob mrJob, ACSerializable result) {
		switch (mrJob) {
		case MISSING_DETECTING:
			DetectingMissingFinalizerResult missing = (DetectingMissingFinalizerResult) result;
			// A null time span means no usable record was seen.
			if (missing.getTimeSpan() == null) {
				throw new ACException(ACMessages.RECORD_NO_RECORD);
			}
			locations = missing.getLocations();
			timeSpan = missing.getTimeSpan();
			nMissing = missing.getNumMissing();
			log.debug("locations: " + locations.size() + ", times: " + timeSpan.count() + ", missing: " + nMissing);
			break;
		case FIT_REGRESSION:
			FitRegressionResult fit = (FitRegressionResult) result;
			// A null result is also treated as no records: mergeFitRegResults in PPMUtils returns
			// null when no record reached it.
			if (fit == null || fit.getNumRecords() <= 0) {
				throw new ACException(ACMessages.RECORD_NO_RECORD);
			}
			beta = fit.getBeta();
			betaCovariance = fit.getCovariance();
			break;
		case FIT_AR_MODEL:
			phi = ((AutoRegresiveFinalizerResult) result).getPhi();
			if (phi == null) {
				// no series is longer than the lag
				throw new ACException(ACMessages.SETTINGS_ERROR, "arLag");
			}
			break;
		case ESTIMATE_COVARIANCE:
			covariance = ((EstimateCovFinalizerResult) result).getCovariance();
			covInverse = ((EstimateCovFinalizerResult) result).getInverse();
			break;
		case REFIT_AR_MODEL:
			// kept from the first fit when no time has every location complete
			double[] refit = ((AutoRegresiveFinalizerResult) result).getPhi();
			if (refit != null) {
				phi = refit;
			}
			break;
		case REFIT_REGRESSION:
			RefitRegressionModelFinalizer refitReg = (RefitRegressionModelFinalizer) result;
			// A null beta keeps the first fit's beta and covariance together.
			if (refitReg.getBeta() != null) {
				beta = refitReg.getBeta();
				betaCovariance = refitReg.getCovariance();
			}
			break;
		case MODEL_TEST:
			modelTest = (ModelTestTypeIIIMRResult) result;
			break;
		case TRAINING_INST:
			nTraining = ((TrainingInstFinalizer) result).getNumPoints();
			meanSquaredError = ((TrainingInstFinalizer) result).getMeanSquaredError();
			break;
		case POST_ESTIMATION:
			rSquare = ((InnerScoreFinalizerResult) result).getRSquare();
			rootMeanSquaredError = ((InnerScoreFinalizerResult) result).getRootMeanSquaredError();
			break;
		default:
			break;
		}
	}

	/** Adds the PMML container of the model, entry ppm.xml, to the output containers. */
	public void export() {
		// writePMML runs inside the writer callback, when the container is written. Its stream
		// errors come out as a PMML export error.
		outputContainers.add(XMLHelper.writeXML2Container(containerService, new FormatWriter<XMLStreamWriter>() {
			@Override
			public void write(XMLStreamWriter writer) {
				try {
					writePMML(writer);
				} catch (XMLStreamException e) {
					throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
				}
			}
		}, ACConstants.CONTAINER_ID_PMML, "ppm.xml", MimeType.APPLICATION_VND_SPSS_PMML_XML));
	}

	private String name(int index) {
		return varList.getVar(index).getName();
	}

	private void writePMML(XMLStreamWriter w) throws XMLStreamException {
		// The data dictionary lists the target, the inputs, the time field and the location
		// fields, in that order, and declares all of them continuous doubles.
		List<Integer> inputs = settings.getInputFieldList();
		List<Integer> fields = new ArrayList<Integer>();
		fields.add(settings.getTargetField());
		fields.addAll(inputs);
		fields.add(settings.getTimeField());
		fields.addAll(settings.getLocationFieldList());
		w.writeStartElement("PMML");
		w.writeAttribute("version", "4.2");
		w.writeStartElement("Header");
		w.writeAttribute("description", "PPM spatio-temporal model");
		w.writeEmptyElement("Application");
		w.writeAttribute("name", "PPM");
		w.writeEndElement();
		w.writeStartElement("DataDictionary");
		w.writeAttribute("numberOfFields", Integer.toString(fields.size()));
		for (int field : fields) {
			w.writeEmptyElement("DataField");
			w.writeAttribute("name", name(field));
			w.writeAttribute("optype", "continuous");
			w.writeAttribute("dataType", "double");
		}
		w.writeEndElement();

		w.writeStartElement("RegressionModel");
		w.writeAttribute("modelName", "PPM");
		w.writeAttribute("functionName", "regression");
		w.writeStartElement("MiningSchema");
		w.writeEmptyElement("MiningField");
		w.writeAttribute("name", name(settings.getTargetField()));
		w.writeAttribute("usageType", "predicted");
		for (int input : inputs) {
			w.writeEmptyElement("MiningField");
			w.writeAttribute("name", name(input));
		}
		w.writeEndElement();
		w.writeStartElement("RegressionTable");
		// This takes beta to have inputs.size() + 1 entries, matching the order used to fit it.
		w.writeAttribute("intercept", Double.toString(beta[0]));
		for (int i = 0; i < inputs.size(); i++) {
			w.writeEmptyElement("NumericPredictor");
			w.writeAttribute("name", name(inputs.get(i)));
			w.writeAttribute("coefficient", Double.toString(beta[i + 1]));
		}
		w.writeEndElement();
		w.writeEndElement();

		w.writeStartElement("Extension");
		w.writeAttribute("name", "PPM");
		w.writeEmptyElement("TimeField");
		w.writeAttribute("name", name(settings.getTimeField()));
		w.writeAttribute("first", Integer.toString(timeSpan.getSmall()));
		w.writeAttribute("last", Integer.toString(timeSpan.getLarge()));
		w.writeStartElement("LocationFields");
		for (int field : settings.getLocationFieldList()) {
			w.writeEmptyElement("Field");
			w.writeAttribute("name", name(field));
		}
		w.writeEndElement();
		w.writeStartElement("Locations");
		for (int i = 0; i < locations.size(); i++) {
			w.writeEmptyElement("Location");
			w.writeAttribute("index", Integer.toString(i));
			// Each location's coordinates are written space separated, and its index is its
			// position in the list.
			w.writeAttribute("coordinates", join(locations.get(i), 0, locations.get(i).length));
		}
		w.writeEndElement();
		w.writeStartElement("AutoRegression");
		w.writeAttribute("lag", Integer.toString(settings.getArLag()));
		// Phi must be set at this point. Its k-th value is written as lag k + 1.
		for (int k = 0; k < phi.length; k++) {
			w.writeEmptyElement("Coefficient");
			w.writeAttribute("lag", Integer.toString(k + 1));
			w.writeAttribute("value", Double.toString(phi[k]));
		}
		w.writeEndElement();
		w.writeStartElement("Covariance");
		int n = locations.size();
		// The size test sits in the loop condition, so an estimate that is not n by n leaves the
		// element empty. With n = 3 and 9 values, three rows of three are written.
		for (int i = 0; covariance.length == n * n && i < n; i++) {
			w.writeEmptyElement("Row");
			w.writeAttribute("values", join(covariance, i * n, n));
		}
		w.writeEndElement();
		w.writeStartElement("CoefficientCovariance");
		// A null coefficient covariance leaves the element empty.
		for (int i = 0; betaCovariance != null && i < beta.length; i++) {
			w.writeEmptyElement("Row");
			w.writeAttribute("values", join(betaCovariance, i * beta.length, beta.length));
		}
		w.writeEndElement();
		if (modelTest != null) {
			w.writeStartElement("ModelEffects");
			for (int i = 0; i < modelTest.getTestedEffects().size(); i++) {
				w.writeEmptyElement("Effect");
				// A tested effect's index counts the intercept as 0, so effect i is input i - 1.
				// Tested effect 2 names the second input.
				w.writeAttribute("field", name(inputs.get(modelTest.getTestedEffects().get(i) - 1)));
				w.writeAttribute("chiSquare", Double.toString(modelTest.getChiSquares().get(i)));
				w.writeAttribute("df", Double.toString(modelTest.getDFs().get(i)));
				w.writeAttribute("pValue", Double.toString(modelTest.getPValues().get(i)));
			}
			w.writeEndElement();
		}
		w.writeEmptyElement("Statistics");
		w.writeAttribute("missingPoints", Long.toString(nMissing));
		w.writeAttribute("trainingPoints", Double.toString(nTraining));
		XMLHelper.writeAttributeIfNotMissing(w, "meanSquaredError", meanSquaredError);
		XMLHelper.writeAttributeIfNotMissing(w, "rSquare", rSquare);
		XMLHelper.writeAttributeIfNotMissing(w, "rootMeanSquaredError", rootMeanSquaredError);
		// This closes the extension, and the next line closes the PMML root.
		w.writeEndElement();
		w.writeEndElement();
	}

	/**
	 * Joins count values starting at from, separated by single spaces. For {1.0, 2.0, 3.0, 4.0}
	 * with from 2 and count 2 it gives "3.0 4.0".
	 */
	private static String join(double[] values, int from, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + count; i++) {
			sb.append(i == from ? "" : " ").append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the plan that tests the inputs' effects on the model test components, in one task
	 */
	private ExecutionPlan createModelTestPlan(final ModelTestTypeIIISharedData sharedData) {
		// The effects handed to the mappers are the indexes of all non-intercept effects in the
		// shared data.
		return new ModelTestPlan(sharedData, new ModelEffectsTypeIIIList(getEffectIndex(sharedData.getModelEffect())));
	}

	/**
	 * Runs one task whose map and reduce streams each hold a single model effect test component,
	 * with id "0", connected to the application. The effects to test go to the mappers as
	 * instructions, and the model go to them as shared data.
	 */
	private static class ModelTestPlan implements TaskParallelPlan, MapperSharedData {
		private final ModelTestTypeIIISharedData sharedData;
		private final ModelEffectsTypeIIIList effects;

		ModelTestPlan(ModelTestTypeIIISharedData sharedData, ModelEffectsTypeIIIList effects) {
			this.sharedData = sharedData;
			this.effects = effects;
		}

		@Override
		public ExecutionStream getMapStream() {
			return stream("MAP", "modelEffectTest_mapper");
		}

		@Override
		public ExecutionStream getReduceStream() {
			return stream("REDUCE", "modelEffectTest_reducer");
		}

		/**
		 * Each stream gets a fresh, empty parameter set, so the components take everything from
		 * the instructions and the shared data.
		 */
		private static ExecutionStream stream(String name, String componentId) {
			return new ExecutionStream(name,
					new Components(ComponentUtils.createStreamComponent("0", componentId, "modelEffectTest", new MutableParameters())),
					new DataConnections().connect("0", "application"), null);
		}

		@Override
		public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
			// The mappers get a single instruction item, which is the list of effects to test.
			return ComponentUtils.asInstructions("mapInstructions", Collections.singletonList(effects));
		}

		@Override
		public int getNumberOfTargets() {
			return 1;
		}

		@Override
		public Tuple2<String, InputStream> getMapperSharedData() {
			// The model's effects, beta and coefficient covariance are serialized under the
			// mapSharedDataChannel name.
			return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", sharedData);
		}

		@Override
		public ComponentId getMapperTargetComponent() {
			// This names the model effect test mapper as the component that receives the
			// instructions and the shared data.
			return new ComponentId() {
				@Override
				public String getModuleId() {
					return "modelEffectTest";
				}

				@Override
				public String getComponentId() {
					return "modelEffectTest_mapper";
				}
			};
		}
	}
}
