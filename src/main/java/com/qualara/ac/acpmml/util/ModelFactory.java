/*
 * Builds scoring models by walking a parsed PMML DOM. createModel parses the stream, reads the
 * Header and the DataDictionary into one VarList, and hands each top-level *Model element to
 * readModel until one is supported. readModel picks the model class from the element name, the
 * modelType attribute or a PPM extension. It then applies the shared setup (settings, variables,
 * MiningSchema, Output), fills model parameters through a reader for that kind, and calls
 * finishSetup. Segment models are read recursively with the enclosing model as parent. Values from
 * the PMML are encoded through ScoreUtils.encode against the DataDictionary variables, so the
 * dictionary is read before any model.
 */
package com.qualara.ac.acpmml.util;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.common.predicate.CompoundBooleanOperator;
import com.qualara.ac.acpmml.common.predicate.CompoundPredicate;
import com.qualara.ac.acpmml.common.predicate.ConstantPredicate;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.common.predicate.SimplePredicate;
import com.qualara.ac.acpmml.common.predicate.SimpleSetPredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.associationmodel.AssociationModel;
import com.qualara.ac.acpmml.model.generalregression.GeneralRegressionModel;
import com.qualara.ac.acpmml.model.generalregression.GeneralizedLinearModel;
import com.qualara.ac.acpmml.model.generalregression.MultinomialLogisticModel;
import com.qualara.ac.acpmml.model.generalregression.OrdinalMultinomialModel;
import com.qualara.ac.acpmml.model.generalregression.PCovMatrix;
import com.qualara.ac.acpmml.model.miningmodel.MultipleModelMethod;
import com.qualara.ac.acpmml.model.miningmodel.SegmentationMiningModel;
import com.qualara.ac.acpmml.model.regression.Predictor;
import com.qualara.ac.acpmml.model.regression.PPMModel;
import com.qualara.ac.acpmml.model.regression.RegressionModel;
import com.qualara.ac.acpmml.model.regression.RegressionModelType;
import com.qualara.ac.acpmml.model.regression.RegressionNormalizationMethod;
import com.qualara.ac.acpmml.model.regression.RegressionTable;
import com.qualara.ac.acpmml.model.svm.RealSparseArray;
import com.qualara.ac.acpmml.model.svm.SVMClassificationMethod;
import com.qualara.ac.acpmml.model.svm.SVMKernelTypes;
import com.qualara.ac.acpmml.model.svm.SVMModel;
import com.qualara.ac.acpmml.model.svm.SVMModelInfo;
import com.qualara.ac.acpmml.model.svm.SVMRepresentation;
import com.qualara.ac.acpmml.model.svm.VectorDictionary;
import com.qualara.ac.acpmml.model.svm.VectorFields;
import com.qualara.ac.acpmml.model.svm.VectorMachine;
import com.qualara.ac.acpmml.model.tcm.TCMModel;
import com.qualara.ac.acpmml.model.tree.MissingValueStrategy;
import com.qualara.ac.acpmml.model.tree.NoTrueChildStrategy;
import com.qualara.ac.acpmml.model.tree.Node;
import com.qualara.ac.acpmml.model.tree.ScoreNodeStats;
import com.qualara.ac.acpmml.model.tree.TreeClsNodeStats;
import com.qualara.ac.acpmml.model.tree.TreeModel;
import com.qualara.ac.acpmml.model.tree.TreeRegNodeStats;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds scoring models from PMML: regression, tree, support vector machine, general regression,
 * association and segmented mining models; and temporal causal models from their containers.
 */
public class ModelFactory {

	private static final Logger log = Logger.getLogger(ModelFactory.class);

	/** Settings of a segment's model: every result, for the scorer to combine. */
	private static final ScoreSettings ALL_RESULTS = new ScoreSettings() {
		{
			// Set through the protected field in an instance initializer, since ScoreSettings has
			// no setters.
			bOutputAll = true;
		}
	};

	/**
	 * @param pmml the PMML document
	 * @param settings the score settings, or null for the defaults
	 * @return the model of the document's first model element
	 */
	public static ScoreModel createModel(InputStream pmml, ScoreSettings settings) {
		Element root;
		try {
			DocumentBuilderFactory factory = XmlUtils.newDocumentBuilderFactory();
			// Namespace awareness lets name() use local names, so a namespace prefix on PMML
			// elements does not affect matching.
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(pmml);
			root = doc.getDocumentElement();
		} catch (Exception e) {
			// Any parser creation or parse failure is rethrown as an ACException with the XML
			// parse error message.
			throw new ACException(e, ACMessages.XML_PARSE_ERROR);
		}
		// A document whose root is not PMML yields null rather than an exception.
		if (!"PMML".equals(name(root))) {
			return null;
		}
		Header header = null;
		Element h = child(root, "Header");
		if (h != null) {
			Element app = child(h, "Application");
			// Application name and version are null when the Header has no Application child; DOM
			// getAttribute gives an empty string for an absent attribute.
			header = new Header(app == null ? null : app.getAttribute("name"), app == null ? null : app.getAttribute("version"),
					h.getAttribute("description"));
		}
		VarList varList = readDataDictionary(child(root, "DataDictionary"));
		// Only direct children of the root whose names end in Model are tried, in document order.
		// An unsupported kind returns null from readModel and the next is tried, so a
		// NaiveBayesModel followed by a TreeModel yields the tree.
		for (Element e : children(root)) {
			if (name(e).endsWith("Model")) {
				// A null settings is replaced by defaults here, so the readers below always
				// receive a settings object.
				BaseModel model = readModel(e, null, varList, header, settings == null ? new ScoreSettings() : settings);
				if (model != null) {
					return model;
				}
			}
		}
		return null;
	}

	/** @return the temporal causal model of a container holding TCMGraph.json, else null */
	public static ScoreModel createModel(ReadableContainer container, Parameters parameters, ComponentContext context) {
		if (container.getEntriesSet().contains("TCMGraph.json")) {
			return new TCMModel(context, parameters, container);
		}
		return null;
	}

	/** @return the model of the container's first entry named *.pmml, else null */
	public static ScoreModel createModel(ReadableContainer container, Parameters parameters) {
		// Entries are visited in the order of the container's entry set, and the extension test
		// ignores case, so model.PMML matches too.
		for (String key : container.getEntriesSet()) {
			ContainerReadEntry entry = container.getEntry(key);
			if (entry.getName().toLowerCase().endsWith(".pmml")) {
				return createModel(entry.getData(), new ScoreSettings(parameters));
			}
		}
		return null;
	}

	private static VarList readDataDictionary(Element dd) {
		VarList varList = new VarList();
		if (dd == null) {
			return varList;
		}
		int index = 0;
		// Each DataField's value index is its position among the DataFields, starting at 0;
		// EncodedRecord reads input fields at that index.
		for (Element f : children(dd, "DataField")) {
			final String fieldName = f.getAttribute("name");
			final VariableStorage fieldStorage = storage(f.getAttribute("dataType"));
			String optype = f.getAttribute("optype");
			// Any optype other than continuous or ordinal, an absent one included, is treated as
			// nominal.
			final MeasureLevel level = "continuous".equals(optype) ? MeasureLevel.Continuous
					: "ordinal".equals(optype) ? MeasureLevel.Ordinal : MeasureLevel.Nominal;
			final List<DataVal> values = new ArrayList<DataVal>();
			for (Element v : children(f, "Value")) {
				String property = v.getAttribute("property");
				// Only Values with no property or with property valid become categories, passed to
				// the CategoricalEncoder in document order; invalid and missing Values are left
				// out.
				if (property.isEmpty() || "valid".equals(property)) {
					values.add(ScoreUtils.makeDataValFromString(fieldStorage, v.getAttribute("value")));
				}
			}
			// An anonymous subclass sets Variable's protected fields in an initializer.
			Variable var = new Variable() {
				private static final long serialVersionUID = 1L;
				{
					name = fieldName;
					storage = fieldStorage;
					mLevel = level;
					encoder = level == MeasureLevel.Continuous ? new ContinuousEncoder() : new CategoricalEncoder(values);
				}
			};
			var.setValueIndex(index++);
			varList.addVar(var);
		}
		return varList;
	}

	private static BaseModel readModel(Element e, ScoreModel parent, VarList varList, Header header, ScoreSettings settings) {
		String kind = name(e);
		MiningFunction function = MiningFunction.fromString(e.getAttribute("functionName"));
		BaseModel model;
		if ("RegressionModel".equals(kind)) {
			// A RegressionModel with a sibling Extension named PPM becomes a PPMModel, which is
			// still a RegressionModel and so is also read by readRegression below.
			model = ppmExtension(e) != null ? new PPMModel(parent) : new RegressionModel(parent);
		} else if ("TreeModel".equals(kind)) {
			model = new TreeModel(parent);
		} else if ("SupportVectorMachineModel".equals(kind)) {
			model = new SVMModel(parent);
		} else if ("AssociationModel".equals(kind)) {
			model = new AssociationModel(parent);
		} else if ("GeneralRegressionModel".equals(kind)) {
			String type = e.getAttribute("modelType");
			if ("multinomialLogistic".equals(type)) {
				model = new MultinomialLogisticModel(parent);
			} else if ("ordinalMultinomial".equals(type)) {
				model = new OrdinalMultinomialModel(parent);
			} else if ("generalLinear".equals(type) || "generalizedLinear".equals(type)) {
				model = new GeneralizedLinearModel(parent);
			} else {
				// Any other modelType, an absent one included, gets the general regression
				// RegressionModel, a different class from the imported regression-package
				// RegressionModel.
				model = new com.qualara.ac.acpmml.model.generalregression.RegressionModel(parent);
			}
		} else if ("MiningModel".equals(kind)) {
			Element seg = child(e, "Segmentation");
			// A MiningModel without a Segmentation child rejects the whole document instead of
			// being skipped.
			if (seg == null) {
				throw new ACException(ACMessages.XML_PARSE_ERROR);
			}
			MultipleModelMethod method = MultipleModelMethod.fromString(seg.getAttribute("multipleModelMethod"));
			// Only majorityVote and average are accepted; any other method logs a warning and
			// returns null, so createModel moves on to the next model element.
			if (method != MultipleModelMethod.majorityVote && method != MultipleModelMethod.average) {
				log.warn("Unsupported multiple model method " + seg.getAttribute("multipleModelMethod"));
				return null;
			}
			model = new SegmentationMiningModel(e.getAttribute("modelName"), function, e.getAttribute("algorithmName"),
					method, parent);
		} else {
			log.warn("Unsupported PMML model " + kind);
			return null;
		}
		// The shared setup runs before the readers for each kind because they read the target and
		// predictors that readMiningSchema registers; readOutput also uses the target to type
		// category values.
		model.setSettings(settings);
		model.setVarList(varList);
		model.setHeader(header);
		model.setFunctionName(function);
		model.setModelName(e.getAttribute("modelName"));
		model.setAlgorithmName(e.getAttribute("algorithmName"));
		readMiningSchema(child(e, "MiningSchema"), model, varList);
		model.setOutput(readOutput(child(e, "Output"), model, varList));

		if (model instanceof RegressionModel) {
			readRegression(e, (RegressionModel) model, varList);
			if (model instanceof PPMModel) {
				readPPM(ppmExtension(e), (PPMModel) model, varList);
			}
		} else if (model instanceof TreeModel) {
			readTree(e, (TreeModel) model, varList);
		} else if (model instanceof SVMModel) {
			readSVM(e, (SVMModel) model, varList);
		} else if (model instanceof GeneralRegressionModel) {
			readGeneralRegression(e, (GeneralRegressionModel) model, varList);
		} else if (model instanceof AssociationModel) {
			readAssociation(e, (AssociationModel) model);
		} else {
			// Only a SegmentationMiningModel can reach this branch, since every other kind either
			// returned null above or matched an earlier branch.
			SegmentationMiningModel mining = (SegmentationMiningModel) model;
			for (Element s : children(child(e, "Segmentation"), "Segment")) {
				ScorePredicate predicate = null;
				BaseModel segmentModel = null;
				// Within a Segment the first child that is not a model becomes the predicate, and
				// the last model child becomes the segment model. A segment with no predicate is
				// selected by ConstantPredicate(true), and its weight defaults to 1.
				for (Element c : children(s)) {
					if (name(c).endsWith("Model")) {
						segmentModel = readModel(c, mining, varList, header, ALL_RESULTS);
					} else if (predicate == null) {
						predicate = readPredicate(c, varList);
					}
				}
				mining.addSegment(predicate == null ? new ConstantPredicate(true) : predicate, segmentModel,
						attr(s, "weight", 1.0));
			}
		}
		// Runs last, once every parameter of the model and its segments is filled in.
		model.finishSetup();
		return model;
	}

	private static void readMiningSchema(Element schema, BaseModel model, VarList varList) {
		if (schema == null) {
			return;
		}
		// Fields not in the DataDictionary are skipped. Usage target or predicted makes a target,
		// usage active or absent makes a predictor, and other usage types are ignored.
		for (Element f : children(schema, "MiningField")) {
			Variable var = varList.getVar(f.getAttribute("name"));
			if (var == null) {
				continue;
			}
			String usage = f.getAttribute("usageType");
			if ("target".equals(usage) || "predicted".equals(usage)) {
				model.addTarget(var);
			} else if (usage.isEmpty() || "active".equals(usage)) {
				model.addPredictor(var);
			}
		}
	}

	private static Output readOutput(Element outputElement, BaseModel model, VarList varList) {
		// Returns null, not an empty Output, when the model has no Output element.
		if (outputElement == null) {
			return null;
		}
		Output output = new Output();
		for (Element f : children(outputElement, "OutputField")) {
			String feature = f.getAttribute("feature");
			// Any other feature, including predictedValue or an absent one, becomes
			// PredictedValue.
			ScoreResultType type = "probability".equals(feature) ? ScoreResultType.Probability
					: "standardError".equals(feature) ? ScoreResultType.StandardError
					: "entityId".equals(feature) ? ScoreResultType.EntityId
					: "transformedValue".equals(feature) ? ScoreResultType.transformedValue : ScoreResultType.PredictedValue;
			VariableStorage fieldStorage = storage(f.getAttribute("dataType"));
			// A value attribute names a category; it is parsed with the target's storage when the
			// model has a target, otherwise with the field's own dataType.
			DataVal category = f.hasAttribute("value") ? ScoreUtils.makeDataValFromString(
					model.getTarget() == null ? fieldStorage : model.getTarget().getStorage(), f.getAttribute("value")) : null;
			Element ref = child(f, "FieldRef");
			Variable reference = ref == null ? null : varList.getVar(ref.getAttribute("field"));
			// Any optype other than categorical counts as continuous, and a field is final unless
			// isFinalResult is exactly false.
			output.addField(new OutputField(f.getAttribute("name"),
					"categorical".equals(f.getAttribute("optype")) ? MeasureLevel.Nominal : MeasureLevel.Continuous,
					fieldStorage, type, category, !"false".equals(f.getAttribute("isFinalResult")), reference));
		}
		return output;
	}

	private static void readRegression(Element e, RegressionModel model, VarList varList) {
		model.setRegressionModelType(RegressionModelType.fromString(e.getAttribute("modelType")));
		RegressionNormalizationMethod method = RegressionNormalizationMethod.fromString(e.getAttribute("normalizationMethod"));
		model.setNormalizationMethod(method);
		Variable target = model.getTarget();
		model.setNormalization(RegressionNormalizationMethod.getNormalizationFromName(method, target));
		for (Element t : children(e, "RegressionTable")) {
			// A table's targetCategory is stored as the target's encoded value for that category;
			// a table without targetCategory gets 0.0.
			double category = t.hasAttribute("targetCategory") ? ScoreUtils.encode(target,
					ScoreUtils.makeDataValFromString(target.getStorage(), t.getAttribute("targetCategory"))) : 0.0;
			RegressionTable table = new RegressionTable(attr(t, "intercept", 0.0), category);
			for (Element p : children(t, "NumericPredictor")) {
				// An absent coefficient gives 0 and an absent exponent 1.
				table.getPredictors().add(Predictor.numeric(varList.getVar(p.getAttribute("name")),
						attr(p, "coefficient", 0.0), attr(p, "exponent", 1.0)));
			}
			for (Element p : children(t, "CategoricalPredictor")) {
				Variable var = varList.getVar(p.getAttribute("name"));
				// A categorical predictor keeps its value encoded against the variable, the same
				// encoding the input values get.
				table.getPredictors().add(Predictor.categorical(var, attr(p, "coefficient", 0.0),
						ScoreUtils.encode(var, ScoreUtils.makeDataValFromString(var.getStorage(), p.getAttribute("value")))));
			}
			model.getRegressionTables().add(table);
		}
	}

	/** @return the PPM extension beside the model element, or null */
	private static Element ppmExtension(Element e) {
		// Looks in the model element's parent, where the extension sits beside the model, and
		// takes the first Extension named PPM.
		for (Element x : children((Element) e.getParentNode(), "Extension")) {
			if ("PPM".equals(x.getAttribute("name"))) {
				return x;
			}
		}
		return null;
	}

	private static void readPPM(Element x, PPMModel model, VarList varList) {
		Element time = child(x, "TimeField");
		Element statistics = child(x, "Statistics");
		List<Element> rows = children(child(x, "CoefficientCovariance"), "Row");
		// Rows form a square matrix stored flat in row-major order, entry (i, j) at i * n + j;
		// with 3 rows, the third value of the second row lands at 1 * 3 + 2 = 5. Each row needs at
		// least as many values as there are rows.
		double[] covariance = new double[rows.size() * rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			List<String> values = splitArray(rows.get(i).getAttribute("values"));
			for (int j = 0; j < rows.size(); j++) {
				covariance[i * rows.size() + j] = Double.parseDouble(values.get(j));
			}
		}
		// An absent last or meanSquaredError attribute gives 0.
		model.setPPM(varList.getVar(time.getAttribute("name")), attr(time, "last", 0.0),
				attr(statistics, "meanSquaredError", 0.0), covariance);
	}

	private static void readTree(Element e, TreeModel model, VarList varList) {
		model.setMissingValueStrategy(MissingValueStrategy.fromString(e.getAttribute("missingValueStrategy")));
		model.setNoTrueChildStrategy(NoTrueChildStrategy.fromString(e.getAttribute("noTrueChildStrategy")));
		// missingValuePenalty defaults to 1 when absent.
		model.setMissingValuePenalty(attr(e, "missingValuePenalty", 1.0));
		model.setRoot(readNode(child(e, "Node"), model, varList));
	}

	private static Node readNode(Element n, TreeModel model, VarList varList) {
		Variable target = model.getTarget();
		ScorePredicate predicate = null;
		// The predicate is the first child that is not a Node, ScoreDistribution, Extension or
		// embedded model; a node without one keeps a null predicate.
		for (Element c : children(n)) {
			if (!"Node".equals(name(c)) && !"ScoreDistribution".equals(name(c)) && !name(c).endsWith("Model")
					&& !"Extension".equals(name(c))) {
				predicate = readPredicate(c, varList);
				break;
			}
		}
		String id = n.getAttribute("id");
		double count = attr(n, "recordCount", 0.0);
		// defaultChild stays null rather than an empty string when the attribute is absent.
		String defaultChild = n.hasAttribute("defaultChild") ? n.getAttribute("defaultChild") : null;
		ScoreNodeStats stats;
		// A continuous target gives regression stats with a real score, or a real null, and a
		// missing standard deviation. Any other target gives classification stats filled from the
		// ScoreDistributions.
		if (target.isContinuous()) {
			stats = new TreeRegNodeStats(id, count, defaultChild,
					n.hasAttribute("score") ? new RealVal(Double.parseDouble(n.getAttribute("score"))) : RealVal.makeNull(),
					MissingValue.getMissing());
		} else {
			TreeClsNodeStats cls = new TreeClsNodeStats(id, count, defaultChild,
					ScoreUtils.makeDataValFromString(target.getStorage(), n.hasAttribute("score") ? n.getAttribute("score") : null));
			for (Element d : children(n, "ScoreDistribution")) {
				// Absent probability and confidence are passed as NaN, which addDistribution
				// treats as not given. The probability then becomes the distribution's count over
				// the node's count, e.g. 30 of 120 gives 0.25.
				cls.addDistribution(ScoreUtils.makeDataValFromString(target.getStorage(), d.getAttribute("value")),
						attr(d, "recordCount", 0.0), attr(d, "probability", Double.NaN), attr(d, "confidence", Double.NaN));
			}
			stats = cls;
		}
		Node node = new Node(predicate, stats);
		// Children are read depth-first in document order.
		for (Element c : children(n, "Node")) {
			node.addChild(readNode(c, model, varList));
		}
		return node;
	}

	/** Reads a SimplePredicate, SimpleSetPredicate, CompoundPredicate, True or False element. */
	public static ScorePredicate readPredicate(Element p, VarList varList) {
		String kind = name(p);
		if ("True".equals(kind) || "False".equals(kind)) {
			return new ConstantPredicate("True".equals(kind));
		}
		if ("CompoundPredicate".equals(kind)) {
			List<ScorePredicate> list = new ArrayList<ScorePredicate>();
			for (Element c : children(p)) {
				list.add(readPredicate(c, varList));
			}
			// valueOf needs booleanOperator to match a constant name exactly, and every element
			// child becomes an operand.
			return new CompoundPredicate(CompoundBooleanOperator.valueOf(p.getAttribute("booleanOperator")), list);
		}
		// A field not in the DataDictionary makes the predicate a parse error.
		Variable var = varList.getVar(p.getAttribute("field"));
		if (var == null) {
			throw new ACException(ACMessages.XML_PARSE_ERROR);
		}
		if ("SimpleSetPredicate".equals(kind)) {
			Set<Double> values = new HashSet<Double>();
			// Set members are encoded like the field's input values, so membership is tested on
			// encoded doubles.
			for (String v : splitArray(child(p, "Array").getTextContent())) {
				values.add(ScoreUtils.encode(var, ScoreUtils.makeDataValFromString(var.getStorage(), v)));
			}
			return new SimpleSetPredicate(var, "isIn".equals(p.getAttribute("booleanOperator")), values);
		}
		// Without a value attribute the operand is the missing marker.
		double value = p.hasAttribute("value")
				? ScoreUtils.encode(var, ScoreUtils.makeDataValFromString(var.getStorage(), p.getAttribute("value")))
				: MissingValue.getMissing();
		return new SimplePredicate(var, p.getAttribute("operator"), value);
	}

	private static void readSVM(Element e, SVMModel model, VarList varList) {
		SVMModelInfo info = model.getModelInfo();
		Variable target = model.getTarget();
		info.setThreshold(attr(e, "threshold", 0.0));
		info.setSvmRepresentation("Coefficients".equals(e.getAttribute("svmRepresentation"))
				? SVMRepresentation.Coefficients : SVMRepresentation.SupportVectors);
		SVMClassificationMethod method = "OneAgainstOne".equals(e.getAttribute("classificationMethod"))
				? SVMClassificationMethod.OneAgainstOne : SVMClassificationMethod.OneAgainstAll;
		info.setSvmClsMethod(method);
		// Each kernel type name is looked up as a child element. If several were present, the last
		// in enum order would win. gamma, coef0 and degree default to 1.
		for (SVMKernelTypes kernel : SVMKernelTypes.values()) {
			Element k = child(e, kernel.name());
			if (k != null) {
				info.setKernelTypes(kernel);
				info.setKtGamma(attr(k, "gamma", 1.0));
				info.setKtCoef0(attr(k, "coef0", 1.0));
				info.setKtDegree(attr(k, "degree", 1.0));
			}
		}
		Element dict = child(e, "VectorDictionary");
		// Maps each VectorInstance id to its position in the dictionary list, so support vectors
		// below can refer to instances by position.
		Map<String, Integer> positions = new HashMap<String, Integer>();
		if (dict != null) {
			VectorFields fields = new VectorFields();
			List<FieldRef> refs = new ArrayList<FieldRef>();
			for (Element r : children(child(dict, "VectorFields"), "FieldRef")) {
				refs.add(new FieldRef(varList.getVar(r.getAttribute("field"))));
			}
			fields.setFieldRef(refs);
			fields.setNumberOfFields(refs.size());
			VectorDictionary dictionary = new VectorDictionary(fields);
			for (Element v : children(dict, "VectorInstance")) {
				List<Integer> indices = new ArrayList<Integer>();
				List<Double> entries = new ArrayList<Double>();
				Element sparse = child(v, "REAL-SparseArray");
				if (sparse != null) {
					for (String s : splitArray(text(child(sparse, "Indices")))) indices.add(Integer.parseInt(s));
					for (String s : splitArray(text(child(sparse, "REAL-Entries")))) entries.add(Double.parseDouble(s));
				} else {
					// A dense Array gets indices 1, 2, 3 and so on in order: the array 0.5 1.5
					// gives indices [1, 2] and entries [0.5, 1.5]. Sparse instances keep their
					// given indices.
					int i = 1;
					for (String s : splitArray(text(child(v, "Array")))) {
						indices.add(i++);
						entries.add(Double.parseDouble(s));
					}
				}
				positions.put(v.getAttribute("id"), dictionary.getVectorInstance().size());
				dictionary.getVectorInstance().add(new VectorDictionary.VectorInstance(v.getAttribute("id"), new RealSparseArray(indices, entries)));
			}
			info.setVectorDictionary(dictionary);
		}
		List<VectorMachine> machines = new ArrayList<VectorMachine>();
		for (Element m : children(e, "SupportVectorMachine")) {
			Element c = child(m, "Coefficients");
			VectorMachine.Coefficients coefficients = new VectorMachine.Coefficients(attr(c, "absoluteValue", 0.0));
			for (Element v : children(c, "Coefficient")) {
				coefficients.getCoeValues().add(attr(v, "value", 0.0));
			}
			// For a categorical target each machine keeps its target and alternate categories as
			// encoded ints, the alternate falling back to the model's
			// alternateBinaryTargetCategory; other targets leave both at -1.
			int category = -1;
			int alternate = -1;
			if (target.isCategorical()) {
				category = (int) ScoreUtils.encode(target, ScoreUtils.makeDataValFromString(target.getStorage(), m.getAttribute("targetCategory")));
				String alt = m.hasAttribute("alternateTargetCategory") ? m.getAttribute("alternateTargetCategory")
						: e.getAttribute("alternateBinaryTargetCategory");
				alternate = (int) ScoreUtils.encode(target, ScoreUtils.makeDataValFromString(target.getStorage(), alt));
			}
			// A machine without its own threshold takes the model-level threshold read above.
			VectorMachine machine = new VectorMachine(coefficients, category, alternate, attr(m, "threshold", info.getThreshold()));
			Element vectors = child(m, "SupportVectors");
			if (vectors != null) {
				for (Element v : children(vectors, "SupportVector")) {
					// Support vectors are stored as dictionary positions found through their
					// vectorId.
					machine.getSupportVectors().getVectorIndices().add(positions.get(v.getAttribute("vectorId")));
				}
			}
			machines.add(machine);
		}
		info.setSupportVectorMachines(machines);
		// The evaluator and voter are set once the model info holds the kernel, dictionary and
		// machines.
		model.setSVMKFEvaluate();
		model.setVoter(method, target);
	}

	private static void readGeneralRegression(Element e, GeneralRegressionModel model, VarList varList) {
		Variable target = model.getTarget();
		// Each parameter's index in this document-ordered list is the column used in the PPMatrix,
		// beta and covariance arrays.
		List<String> parameters = new ArrayList<String>();
		for (Element p : children(child(e, "ParameterList"), "Parameter")) {
			parameters.add(p.getAttribute("name"));
		}
		Set<String> factors = new HashSet<String>();
		Element factorList = child(e, "FactorList");
		if (factorList != null) {
			for (Element p : children(factorList, "Predictor")) factors.add(p.getAttribute("name"));
		}
		List<Variable> predictors = model.getPredictors();
		GeneralRegressionModel.PPMatrix pp = new GeneralRegressionModel.PPMatrix(parameters.size());
		Set<Integer> withCells = new HashSet<Integer>();
		Element ppMatrix = child(e, "PPMatrix");
		if (ppMatrix != null) {
			for (Element c : children(ppMatrix, "PPCell")) {
				// A factor's cell value is its encoded category, and any other predictor's cell
				// value is the parsed number. The predictor is placed by its index in the model's
				// predictor list. withCells records every parameter that has at least one cell.
				int parameter = parameters.indexOf(c.getAttribute("parameterName"));
				Variable var = varList.getVar(c.getAttribute("predictorName"));
				boolean isFactor = factors.contains(var.getName());
				double value = isFactor ? ScoreUtils.encode(var, ScoreUtils.makeDataValFromString(var.getStorage(), c.getAttribute("value")))
						: Double.parseDouble(c.getAttribute("value"));
				pp.addCell(parameter, predictors.indexOf(var), value, isFactor);
				withCells.add(parameter);
			}
		}
		model.setPPMatrix(pp);
		int n = parameters.size();
		List<Element> cells = children(child(e, "ParamMatrix"), "PCell");
		double[][] beta;
		// An ordinal model keeps one value per target category in beta[0], starting as missing,
		// and the shared coefficients in beta[1]. A parameter with no PPCell is taken as the
		// intercept, and the last such parameter wins.
		if (model instanceof OrdinalMultinomialModel) {
			int categories = target.getEncoder().getNumOfCategories();
			beta = new double[2][];
			beta[0] = new double[categories];
			beta[1] = new double[n];
			Arrays.fill(beta[0], MissingValue.getMissing());
			for (int j = 0; j < n; j++) {
				if (!withCells.contains(j)) ((OrdinalMultinomialModel) model).setInterceptIndex(j);
			}
			for (Element c : cells) {
				int j = parameters.indexOf(c.getAttribute("parameterName"));
				if (c.hasAttribute("targetCategory")) {
					int k = (int) ScoreUtils.encode(target, ScoreUtils.makeDataValFromString(target.getStorage(), c.getAttribute("targetCategory")));
					// A PCell with targetCategory is placed in beta[0] at the category's encoded
					// value; with categories encoding to 0, 1 and 2, a cell for the second lands
					// in beta[0][1].
					beta[0][k] = attr(c, "beta", 0.0);
				} else {
					beta[1][j] = attr(c, "beta", 0.0);
				}
			}
		} else if (model instanceof MultinomialLogisticModel) {
			// Each target category gets its own row of n coefficients, created when its first
			// PCell is met; a category with no PCell keeps a null row.
			beta = new double[((MultinomialLogisticModel) model).getTargetCategoryCount()][];
			for (Element c : cells) {
				int k = (int) ScoreUtils.encode(target, ScoreUtils.makeDataValFromString(target.getStorage(), c.getAttribute("targetCategory")));
				if (beta[k] == null) beta[k] = new double[n];
				beta[k][parameters.indexOf(c.getAttribute("parameterName"))] = attr(c, "beta", 0.0);
			}
		} else {
			// Any other general regression model uses a single row of coefficients.
			beta = new double[1][n];
			for (Element c : cells) {
				beta[0][parameters.indexOf(c.getAttribute("parameterName"))] = attr(c, "beta", 0.0);
			}
		}
		model.setBetaArray(beta);
		Element cov = child(e, "PCovMatrix");
		if (cov != null) {
			// Cells are placed by the indexes of their row and column parameters in the parameter
			// list.
			PCovMatrix matrix = new PCovMatrix(n);
			for (Element c : children(cov, "PCovCell")) {
				matrix.set(parameters.indexOf(c.getAttribute("pRow")), parameters.indexOf(c.getAttribute("pCol")), attr(c, "value", 0.0));
			}
			model.setPCovMatrix(matrix);
		}
		if (e.hasAttribute("linkFunction")) model.setLinkFuncType(linkType(e.getAttribute("linkFunction")));
		if (e.hasAttribute("cumulativeLink")) model.setCumulativeLinkFunctonType(linkType(e.getAttribute("cumulativeLink")));
		if (e.hasAttribute("linkParameter")) model.setLinkParameter(attr(e, "linkParameter", 0.0));
		// negbin is renamed to NegativeBinomial before DistributionType.fromString.
		if (e.hasAttribute("distribution")) model.setDistributionType(DistributionType.fromString(
				"negbin".equals(e.getAttribute("distribution")) ? "NegativeBinomial" : e.getAttribute("distribution")));
		if (e.hasAttribute("distParameter")) model.setDistributionParameter(attr(e, "distParameter", 0.0));
		if (e.hasAttribute("offsetValue")) {
			model.setUseOffsetValue(true);
			model.setOffsetValue(attr(e, "offsetValue", 0.0));
		}
		if (e.hasAttribute("offsetVariable")) {
			model.setUseOffsetVariable(true);
			// The offset variable is located among the model's predictors, whereas the trials
			// variable below is located in the whole VarList.
			model.setOffsetVariableIndex(predictors.indexOf(varList.getVar(e.getAttribute("offsetVariable"))));
		}
		if (e.hasAttribute("trialsValue")) {
			model.setUseTrialsValue(true);
			// A fractional trialsValue is truncated to an int.
			model.setTrialsValue((int) attr(e, "trialsValue", 1.0));
		}
		if (e.hasAttribute("trialsVariable")) {
			model.setUseTrialsVariable(true);
			model.setTrialsVariableIndex(varList.indexOf(e.getAttribute("trialsVariable")));
		}
		if (e.hasAttribute("targetReferenceCategory")) {
			model.setTargetReferenceCategory((int) ScoreUtils.encode(target,
					ScoreUtils.makeDataValFromString(target.getStorage(), e.getAttribute("targetReferenceCategory"))));
		}
	}

	private static LinkFunctionType linkType(String pmmlName) {
		LinkFunctionType type = LinkFunctionType.fromString(pmmlName);
		// A link name that fromString does not recognise becomes UNKNOWN.
		return type == null ? LinkFunctionType.UNKNOWN : type;
	}

	private static void readAssociation(Element e, AssociationModel model) {
		// Items are resolved by id to their values, and itemsets to lists of those values, so each
		// rule holds values directly. Support and confidence default to 0 and lift to missing.
		Map<String, String> items = new HashMap<String, String>();
		for (Element i : children(e, "Item")) items.put(i.getAttribute("id"), i.getAttribute("value"));
		Map<String, List<String>> itemsets = new HashMap<String, List<String>>();
		for (Element s : children(e, "Itemset")) {
			List<String> values = new ArrayList<String>();
			for (Element r : children(s, "ItemRef")) values.add(items.get(r.getAttribute("itemRef")));
			itemsets.put(s.getAttribute("id"), values);
		}
		for (Element r : children(e, "AssociationRule")) {
			model.getAssociationsRuleList().add(new AssociationModel.AssociationRule(itemsets.get(r.getAttribute("antecedent")),
					itemsets.get(r.getAttribute("consequent")), attr(r, "support", 0.0), attr(r, "confidence", 0.0),
					attr(r, "lift", MissingValue.getMissing())));
		}
	}

	private static VariableStorage storage(String dataType) {
		// Only double and float map to Real and integer to Integer; any other dataType, an absent
		// one included, is stored as String.
		if ("double".equals(dataType) || "float".equals(dataType)) return VariableStorage.Real;
		if ("integer".equals(dataType)) return VariableStorage.Integer;
		return VariableStorage.String;
	}

	/** Splits a PMML array's text at blanks; a quoted entry may hold blanks. */
	private static List<String> splitArray(String text) {
		List<String> result = new ArrayList<String>();
		// Group 1 matches a double-quoted entry with backslash escapes and group 2 a run of
		// non-blank characters. Only \" is unescaped, so a b "c d" gives [a, b, c d].
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").matcher(text);
		while (m.find()) {
			result.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2));
		}
		return result;
	}

	private static double attr(Element e, String attribute, double defaultValue) {
		// A present attribute that is not numeric makes Double.parseDouble throw
		// NumberFormatException; only an absent attribute uses the default.
		return e.hasAttribute(attribute) ? Double.parseDouble(e.getAttribute(attribute)) : defaultValue;
	}

	private static String text(Element e) {
		// A missing element reads as empty text, which splitArray turns into an empty list.
		return e == null ? "" : e.getTextContent();
	}

	private static String name(Element e) {
		// The local name is set when parsing is namespace aware, otherwise the tag name is used.
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		// A null parent yields an empty list, so callers can pass the result of child() for
		// optional elements.
		if (parent != null) {
			for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) result.add((Element) n);
			}
		}
		return result;
	}

	private static List<Element> children(Element parent, String childName) {
		List<Element> result = new ArrayList<Element>();
		for (Element e : children(parent)) {
			if (childName.equals(name(e))) result.add(e);
		}
		return result;
	}

	private static Element child(Element parent, String childName) {
		List<Element> list = children(parent, childName);
		// The first matching child in document order, or null when there is none.
		return list.isEmpty() ? null : list.get(0);
	}
}
