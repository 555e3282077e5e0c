/*
 * Runs a linear SVM fit as a series of map-reduce jobs that build on one another's results. For
 * each job, getExecutionPlan hands the mappers the model held so far. consumeReducerResults then
 * merges the reducer's sums and, depending on the job, stores the scaling, the averaged machines
 * or the target mean in that model, and the fit counts in fields. Each later step reads what an
 * earlier one stored: rawCoefficients needs the scaling from COMPUTE_INITIAL_VALUE and the
 * machines from ESTIMATION, and export reads counts, confusion, sse and sst. export turns the
 * machines fitted on scaled columns back onto the raw columns.
 */
package com.qualara.ac.svm.mr;

import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMDataModelHelper;
import com.qualara.ac.svm.base.SVMUtility;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Drives the jobs of a linear SVM run: builds each job's map-reduce plan with the statistics the
 * mappers need, takes in the reducer's sums, and writes the model as PMML and its summary as
 * StatXML.
 */
public class SVMController {

	private final ContainerService containerService;
	private final List<ReadableContainer> outputContainers;
	private final SVMSettings settings;
	private final VarList varList;
	private final Parameters parameters;
	/**
	 * True for a continuous target, which is fitted by a single regression machine; false for a
	 * categorical target.
	 */
	private final boolean continuous;
	/**
	 * Number of target categories, 0 for a continuous target; it sets the machine count and the
	 * category names used in PMML and StatXML.
	 */
	private final int categories;

	/** the scaling, the machines and the target mean that the mappers are sent */
	private final SVMAccumStats model = new SVMAccumStats();
	/**
	 * The "n" sums of the first job: n[0] is the case count and n[1] the weighted case count, and
	 * StatXML reports both.
	 */
	private double[] counts = null;
	/**
	 * Flattened categories-by-categories table with the observed category as the row: cell (i, j)
	 * is at index i * categories + j.
	 */
	private double[] confusion = null;
	/**
	 * Residual sum of squares of a continuous target, from POST_ESTIMATION_FIRST.
	 */
	private double sse = 0;
	/**
	 * Total sum of squares around the target mean, from POST_ESTIMATION_SECOND; with sse it gives
	 * the R-square.
	 */
	private double sst = 0;
	private boolean finished = false;
	/**
	 * Set only after both containers are written and added, so a failed export can be run again
	 * and a finished one is not written twice.
	 */
	private boolean exported = false;

	public SVMController(ContainerService containerService, List<ReadableContainer> outputContainers,
			ApplicationInfo applicationInfo, DataModel dataModel, SVMSettings settings, VarList varList,
			MutableParameters parameters) {
		this.containerService = containerService;
		this.outputContainers = outputContainers;
		this.settings = settings;
		this.varList = varList;
		this.parameters = parameters;
		// The dependent field fixes the kind of run once, for every later job and for the export.
		Variable target = varList.getVar(settings.getRegSettings().getDependent());
		this.continuous = target.isContinuous();
		this.categories = continuous ? 0 : target.getEncoder().getNumOfCategories();
	}

	/**
	 * Names a component of the svm module for the framework; the plan uses it as the target of the
	 * mappers' shared data.
	 */
	private static ComponentId id(final String component) {
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return "svm";
			}

			@Override
			public String getComponentId() {
				return component;
			}
		};
	}

	/**
	 * Builds a stream of one component of the svm module, with id "0", carrying the job's
	 * parameters and wired to the application channel.
	 */
	private static ExecutionStream stream(final String component, final Parameters params) {
		return new ExecutionStream(new Components(new StreamComponent() {
			{
				id = "0";
				componentId = component;
				moduleId = "svm";
				parameters = params;
			}
		}), new DataConnections().connect("0", "application"), null);
	}

	/**
	 * @return the plan of the job: svm:svm_mapper over the cases with the model so far as shared
	 *         data, and one svm:svm_reducer
	 */
	public ExecutionPlan getExecutionPlan(MapReduceJob jobType) {
		// Mapper and reducer learn their job from the jobType parameter set here, which
		// SVMUtility.getJobType reads back.
		final Parameters params = SVMUtility.withJobType(parameters, jobType);
		class Plan implements DataParallelPlan, MapperSharedData, JobDimension {
			@Override
			public ExecutionStream getMapStream() {
				return stream("svm_mapper", params);
			}

			@Override
			public ExecutionStream getReduceStream() {
				return stream("svm_reducer", params);
			}

			@Override
			public Tuple2<String, InputStream> getMapperSharedData() {
				// The model is serialized when this method is called, not when the plan is built,
				// so it carries whatever earlier consumeReducerResults calls stored: the scaling
				// before ESTIMATION, then the machines and, for a continuous target, yMean.
				return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", model);
			}

			@Override
			public ComponentId getMapperTargetComponent() {
				return id("svm_mapper");
			}

			@Override
			public Integer getNumMappersHint() {
				return null;
			}

			@Override
			public Integer getNumReducersHint() {
				// One reducer adds up the mappers' sums, but consumeReducerResults still merges
				// every data record it returns.
				return 1;
			}
		}
		return new Plan();
	}

	/**
	 * Takes in the reducer's sums of the job.
	 */
	public void consumeReducerResults(MapReduceJob jobType, DirectorExecutionResults results) {
		// Each output record holds a serialized SVMAccumStats; merging all of them gives the job's
		// totals whatever number of records the reducer writes.
		SVMAccumStats stats = new SVMAccumStats();
		for (DirectorExecutionResults.Result r : results) {
			if (r.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
				RecordIterator it = r.asRecordChannel().getRecordIterator();
				while (it.hasNext()) {
					stats.merge(ACSerializationUtils.readObject(SVMAccumStats.class, it.next()));
				}
			}
		}
		double[] n = stats.get("n");
		switch (jobType) {
		case COMPUTE_INITIAL_VALUE: {
			// The negated test also rejects a NaN weight sum, not only zero or negative weight.
			if (n == null || !(n[1] > 0)) {
				throw new ACException(ACMessages.RECORD_NO_RECORD);
			}
			counts = n;
			double[] sum = stats.get("sum");
			double[] sumSq = stats.get("sumSq");
			double[] mean = new double[sum.length];
			double[] sd = new double[sum.length];
			for (int j = 0; j < sum.length; j++) {
				mean[j] = sum[j] / n[1];
				// Sample variance from the sums, with the weighted count minus one as divisor:
				// n[1] = 4, sum 8 and sumSq 20 give mean 2, variance (20 - 16) / 3 = 1.33 and sd
				// 1.15. A weighted count of 1 or less gives variance 0.
				double var = n[1] > 1 ? (sumSq[j] - n[1] * mean[j] * mean[j]) / (n[1] - 1) : 0;
				// A variance at or below 1e-12 times the larger of 1 and the squared mean marks a
				// constant column, which keeps sd 1. The scaling (x - mean) / sd and
				// rawCoefficients then never divide by zero or by a rounding residue.
				sd[j] = var > 1e-12 * Math.max(1, mean[j] * mean[j]) ? Math.sqrt(var) : 1;
			}
			// These reach the mappers of later jobs as the scaling, through the shared model.
			model.set("mean", mean);
			model.set("sd", sd);
			double[] t = stats.get("target");
			int nonempty = 0;
			// For a categorical target, each entry of target belongs to one category, and nonempty
			// counts the entries above 0; for a continuous target the loop does not run.
			for (int j = 0; !continuous && j < t.length; j++) {
				nonempty += t[j] > 0 ? 1 : 0;
			}
			// A continuous target, with t read as count, sum and sum of squares, needs a positive
			// spread t[2] - t[1]^2 / t[0]: values 2, 2, 2 give 12 - 36 / 3 = 0, a constant target.
			// A categorical target needs at least two categories that occur.
			if (continuous ? t[2] - t[1] * t[1] / t[0] <= 0 : nonempty < 2) {
				throw new ACException(ACMessages.METADATA_TARGET_CONSTANT,
						varList.getVar(settings.getRegSettings().getDependent()).getName());
			}
			break;
		}
		case ESTIMATION:
			// The machine count depends only on the target: one machine when it is continuous,
			// otherwise SVMMapReduceFactory.machines(categories). rawCoefficients, the PMML and
			// the StatXML loop over the same count.
			for (int m = 0; m < (continuous ? 1 : SVMMapReduceFactory.machines(categories)); m++) {
				double[] w = stats.get("weights" + m);
				for (int j = 0; j < w.length; j++) {
					// Each mapper's machine arrives multiplied by its case weight and summed, so
					// dividing in place by this job's total weight n[1] gives the weighted
					// average: coefficients 2 and 4 on weights 1 and 3 sum to 14, and 14 / 4 =
					// 3.5.
					w[j] /= n[1];
				}
				model.set("weights" + m, w);
			}
			break;
		case POST_ESTIMATION_FIRST:
			if (continuous) {
				double[] t = stats.get("target");
				// The target mean goes into the model so the mappers of POST_ESTIMATION_SECOND
				// receive it for the sum of squares around it.
				model.set("yMean", new double[] { t[1] / t[0] });
				sse = stats.get("sse")[0];
			} else {
				confusion = stats.get("confusion");
				// A categorical target ends the run here, because only a continuous target needs
				// the sst of POST_ESTIMATION_SECOND.
				finished = true;
			}
			break;
		case POST_ESTIMATION_SECOND:
			sst = stats.get("sst")[0];
			finished = true;
			break;
		default:
			break;
		}
	}

	/**
	 * True once the classification table, or for a continuous target the sst, has been taken in;
	 * export reads these values.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * @return the coefficients of machine m on the unscaled columns, the intercept last
	 */
	double[] rawCoefficients(int m) {
		// Needs the machines of ESTIMATION and the scaling of COMPUTE_INITIAL_VALUE in the model;
		// before those are stored, get returns null.
		double[] w = model.get("weights" + m);
		double[] mean = model.get("mean");
		double[] sd = model.get("sd");
		double[] raw = new double[w.length];
		raw[w.length - 1] = w[w.length - 1];
		// The machine works on z = (x - mean) / sd with intercept b last, so w.z + b = sum (w_j /
		// sd_j) x_j + b - sum w_j mean_j / sd_j. For example, w = [2, 1], mean [3] and sd [2] give
		// raw [1, -2], since 2 (x - 3) / 2 + 1 = x - 2.
		for (int j = 0; j < mean.length; j++) {
			raw[j] = w[j] / sd[j];
			raw[w.length - 1] -= w[j] * mean[j] / sd[j];
		}
		return raw;
	}

	private String category(int index) {
		// Turns an index of the target's encoder back into its category value, as text for the XML
		// attributes.
		return String.valueOf(varList.getVar(settings.getRegSettings().getDependent()).getEncoder().decode(index).getUnderlyingValue());
	}

	/**
	 * Writes the PMML and StatXML containers, once.
	 */
	public void export() throws IOException {
		if (exported) {
			return;
		}
		try {
			Tuple2<WritableContainer, OutputStream> pmml = ContainerUtils.createPMMLContainer(containerService);
			writePMML(XMLHelper.newXMLStreamWriter(pmml._2()));
			// Each stream is closed before its container; the StatXML container is then written in
			// the same order.
			pmml._2().close();
			pmml._1().close();
			Tuple2<WritableContainer, OutputStream> stat = ContainerUtils.createStatXMLContainer(containerService);
			writeStatXML(XMLHelper.newXMLStreamWriter(stat._2()));
			stat._2().close();
			stat._1().close();
			// Both outputs join the run's output containers only after both have been written.
			outputContainers.add(pmml._1().asReadableContainer());
			outputContainers.add(stat._1().asReadableContainer());
			exported = true;
		} catch (XMLStreamException e) {
			// XML writing errors surface as a PMML export error, while IOExceptions from the
			// containers pass through.
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		}
	}

	private static String dataType(Variable var) {
		// Integer storage maps to PMML integer, Real to double, and every other storage to string.
		return var.getStorage() == VariableStorage.Integer ? "integer"
				: var.getStorage() == VariableStorage.Real ? "double" : "string";
	}

	private void writePMML(XMLStreamWriter w) throws XMLStreamException {
		Variable target = varList.getVar(settings.getRegSettings().getDependent());
		// The same names as the design columns, in the same order, so each FieldRef below matches
		// an input field or a DerivedField.
		List<String> columns = new SVMDataModelHelper(settings).columnNames(varList);
		w.writeStartDocument("UTF-8", "1.0");
		w.writeStartElement("PMML");
		w.writeAttribute("version", "4.2");
		w.writeDefaultNamespace("http://www.dmg.org/PMML-4_2");
		w.writeEmptyElement("Header");
		w.writeAttribute("description", "linear support vector machine");
		w.writeStartElement("DataDictionary");
		// The target plus each input field.
		w.writeAttribute("numberOfFields", Integer.toString(settings.getInputs().size() + 1));
		writeDataField(w, target);
		for (int i : settings.getInputs()) {
			writeDataField(w, varList.getVar(i));
		}
		w.writeEndElement();
		w.writeStartElement("SupportVectorMachineModel");
		w.writeAttribute("functionName", continuous ? "regression" : "classification");
		w.writeAttribute("svmRepresentation", "SupportVectors");
		if (!continuous) {
			// Two categories share one machine; with more categories, each machine names one
			// category, category(m), scored against the others.
			w.writeAttribute("classificationMethod", categories <= 2 ? "OneAgainstOne" : "OneAgainstAll");
		}
		w.writeStartElement("MiningSchema");
		w.writeEmptyElement("MiningField");
		w.writeAttribute("name", target.getName());
		w.writeAttribute("usageType", "predicted");
		for (int i : settings.getInputs()) {
			w.writeEmptyElement("MiningField");
			w.writeAttribute("name", varList.getVar(i).getName());
			w.writeAttribute("usageType", "active");
		}
		w.writeEndElement();
		w.writeStartElement("LocalTransformations");
		for (int i : settings.getInputs()) {
			Variable var = varList.getVar(i);
			// Each category of a categorical input becomes a 0/1 column named field=category, 1
			// when the field equals that value, as in SVMDataModelHelper.design; continuous inputs
			// are referenced by their own name.
			for (int c = 0; !var.isContinuous() && c < var.getEncoder().getNumOfCategories(); c++) {
				w.writeStartElement("DerivedField");
				w.writeAttribute("name", var.getName() + "=" + var.getEncoder().decode(c).getUnderlyingValue());
				w.writeAttribute("optype", "continuous");
				w.writeAttribute("dataType", "double");
				w.writeEmptyElement("NormDiscrete");
				w.writeAttribute("field", var.getName());
				w.writeAttribute("value", String.valueOf(var.getEncoder().decode(c).getUnderlyingValue()));
				w.writeEndElement();
			}
		}
		w.writeEndElement();
		w.writeEmptyElement("LinearKernelType");
		int machines = continuous ? 1 : SVMMapReduceFactory.machines(categories);
		// one machine of two categories gives the first category below 0; of more, the
		// smallest (negated) value wins
		double sign = continuous || categories <= 2 ? 1 : -1;
		// a linear machine w.x + b is one support vector w with coefficient 1 and absolute value b
		w.writeStartElement("VectorDictionary");
		w.writeAttribute("numberOfVectors", Integer.toString(machines));
		w.writeStartElement("VectorFields");
		w.writeAttribute("numberOfFields", Integer.toString(columns.size()));
		for (String c : columns) {
			w.writeEmptyElement("FieldRef");
			w.writeAttribute("field", c);
		}
		w.writeEndElement();
		// Vector m holds machine m's signed raw coefficients over the design columns; the
		// intercept at raw's last index is left out here and written as the absolute value below.
		for (int m = 0; m < machines; m++) {
			double[] raw = rawCoefficients(m);
			StringBuilder values = new StringBuilder();
			for (int j = 0; j < columns.size(); j++) {
				values.append(j > 0 ? " " : "").append(sign * raw[j]);
			}
			w.writeStartElement("VectorInstance");
			w.writeAttribute("id", Integer.toString(m));
			w.writeStartElement("Array");
			w.writeAttribute("n", Integer.toString(columns.size()));
			w.writeAttribute("type", "real");
			w.writeCharacters(values.toString());
			w.writeEndElement();
			w.writeEndElement();
		}
		w.writeEndElement();
		for (int m = 0; m < machines; m++) {
			w.writeStartElement("SupportVectorMachine");
			if (!continuous) {
				// Binary: machine 0 gives category 0 for a score below 0, else category 1.
				// Otherwise machine m belongs to category m.
				w.writeAttribute("targetCategory", category(categories <= 2 ? 0 : m));
				if (categories <= 2) {
					w.writeAttribute("alternateTargetCategory", category(1));
				}
			}
			double[] raw = rawCoefficients(m);
			w.writeStartElement("SupportVectors");
			w.writeAttribute("numberOfSupportVectors", "1");
			w.writeAttribute("numberOfAttributes", Integer.toString(columns.size()));
			w.writeEmptyElement("SupportVector");
			w.writeAttribute("vectorId", Integer.toString(m));
			w.writeEndElement();
			w.writeStartElement("Coefficients");
			w.writeAttribute("numberOfCoefficients", "1");
			// The intercept takes the same sign as the vector so the whole score is negated, not
			// just its slope: a raw score of 0.8 becomes -0.8.
			w.writeAttribute("absoluteValue", Double.toString(sign * raw[raw.length - 1]));
			w.writeEmptyElement("Coefficient");
			w.writeAttribute("value", "1");
			w.writeEndElement();
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndElement();
		w.writeEndDocument();
		w.flush();
	}

	private static void writeDataField(XMLStreamWriter w, Variable var) throws XMLStreamException {
		w.writeStartElement("DataField");
		w.writeAttribute("name", var.getName());
		// Ordinal is checked only for fields that are not continuous.
		w.writeAttribute("optype", var.isContinuous() ? "continuous" : var.isOrdinal() ? "ordinal" : "categorical");
		w.writeAttribute("dataType", dataType(var));
		// Categories are listed in encoder order, the order of the design columns and of the
		// target's machine indices.
		for (int c = 0; !var.isContinuous() && c < var.getEncoder().getNumOfCategories(); c++) {
			w.writeEmptyElement("Value");
			w.writeAttribute("value", String.valueOf(var.getEncoder().decode(c).getUnderlyingValue()));
		}
		w.writeEndElement();
	}

	private void writeStatXML(XMLStreamWriter w) throws XMLStreamException {
		List<String> columns = new SVMDataModelHelper(settings).columnNames(varList);
		w.writeStartDocument("UTF-8", "1.0");
		w.writeStartElement("StatXML");
		w.writeEmptyElement("ModelSummary");
		w.writeAttribute("method", "linear SVM");
		w.writeAttribute("target", varList.getVar(settings.getRegSettings().getDependent()).getName());
		// counts is null until COMPUTE_INITIAL_VALUE has been taken in, so export follows the run.
		w.writeAttribute("cases", Double.toString(counts[0]));
		w.writeAttribute("weightedCases", Double.toString(counts[1]));
		w.writeAttribute("penalty", Double.toString(settings.getPenalty()));
		int machines = continuous ? 1 : SVMMapReduceFactory.machines(categories);
		for (int m = 0; m < machines; m++) {
			w.writeStartElement("Machine");
			if (!continuous) {
				// A binary machine scores above 0 for category 1, hence category(1) here, while
				// the PMML names category 0 as the target below 0; StatXML keeps the unsigned
				// coefficients for every machine.
				w.writeAttribute("category", category(categories <= 2 ? 1 : m));
			}
			double[] raw = rawCoefficients(m);
			w.writeAttribute("intercept", Double.toString(raw[raw.length - 1]));
			for (int j = 0; j < columns.size(); j++) {
				w.writeEmptyElement("Coefficient");
				w.writeAttribute("column", columns.get(j));
				w.writeAttribute("value", Double.toString(raw[j]));
			}
			w.writeEndElement();
		}
		if (continuous) {
			w.writeEmptyElement("Fit");
			w.writeAttribute("sse", Double.toString(sse));
			w.writeAttribute("sst", Double.toString(sst));
			// R-square is 1 - sse / sst: sse 20 and sst 80 give 0.75.
			w.writeAttribute("rSquare", Double.toString(1 - sse / sst));
		} else {
			w.writeStartElement("ClassificationTable");
			double correct = 0;
			double total = 0;
			for (int i = 0; i < confusion.length; i++) {
				total += confusion[i];
				// Cell i is on the diagonal when its row i / categories equals its column i %
				// categories: with 3 categories, cell 4 is (1, 1) and counts as correct, while
				// cell 5 is (1, 2).
				correct += i / categories == i % categories ? confusion[i] : 0;
			}
			// An empty table reports accuracy 0 instead of dividing by zero.
			w.writeAttribute("accuracy", Double.toString(total > 0 ? correct / total : 0));
			for (int i = 0; i < categories; i++) {
				for (int j = 0; j < categories; j++) {
					w.writeEmptyElement("Cell");
					w.writeAttribute("observed", category(i));
					w.writeAttribute("predicted", category(j));
					w.writeAttribute("count", Double.toString(confusion[i * categories + j]));
				}
			}
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndDocument();
		w.flush();
	}
}
