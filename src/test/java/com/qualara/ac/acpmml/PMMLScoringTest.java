/*
 * Each test writes a PMML 4.2 document as a string, parses it with ModelFactory.createModel and
 * scores hand-made ScoreRecords. Predictions and confidences are compared with the figures in the
 * comments. Most models share the dictionary DICT, whose field order sets the record indexes that
 * score fills, and a mining schema targeting y or c. The tests cover linear and softmax
 * regression, trees, SVM classification and regression, segment voting and averaging, and general
 * regression with log, ordinal and logit links.
 */
package com.qualara.ac.acpmml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Scores small hand-written PMML models of each kind; the expected scores are worked out by hand
 * in the comments.
 */
class PMMLScoringTest {

	/**
	 * Tests that read getConfidence pass these settings, or another subclass that sets bOutputAll.
	 * Tests passing null read only the prediction.
	 */
	private static final ScoreSettings ALL = new ScoreSettings() {
		{
			bOutputAll = true;
		}
	};

	/**
	 * The field order x1, x2, color, y, c is the index order that score fills.
	 */
	private static final String DICT = "<DataDictionary>"
			+ "<DataField name='x1' optype='continuous' dataType='double'/>"
			+ "<DataField name='x2' optype='continuous' dataType='double'/>"
			+ "<DataField name='color' optype='categorical' dataType='string'><Value value='red'/><Value value='blue'/></DataField>"
			+ "<DataField name='y' optype='continuous' dataType='double'/>"
			+ "<DataField name='c' optype='categorical' dataType='string'><Value value='A'/><Value value='B'/></DataField>"
			+ "</DataDictionary>";

	private static final String SCHEMA_Y = "<MiningSchema><MiningField name='x1'/><MiningField name='x2'/>"
			+ "<MiningField name='color'/><MiningField name='y' usageType='target'/></MiningSchema>";
	/**
	 * The same schema with c as target, made by replacing the target's name.
	 */
	private static final String SCHEMA_C = SCHEMA_Y.replace("name='y'", "name='c'");

	/**
	 * Wraps the model body in a PMML root with a header and DICT. settings may be null.
	 */
	private static ScoreModel model(String body, ScoreSettings settings) {
		String pmml = "<PMML xmlns='http://www.dmg.org/PMML-4_2' version='4.2'><Header><Application name='t' version='1'/></Header>"
				+ DICT + body + "</PMML>";
		return ModelFactory.createModel(new ByteArrayInputStream(pmml.getBytes(StandardCharsets.UTF_8)), settings);
	}

	/** Input record in data dictionary order: x1, x2, color, y, c. */
	private static OutputRecord score(ScoreModel model, Double x1, double x2, String color) {
		// Five fields, in DICT order. The targets y and c are left null.
		ScoreRecord in = new ScoreRecord(5);
		in.setField(0, x1 == null ? RealVal.makeNull() : new RealVal(x1));
		in.setField(1, new RealVal(x2));
		in.setField(2, new StringVal(color));
		in.setField(3, RealVal.makeNull());
		in.setField(4, StringVal.makeNull());
		return (OutputRecord) model.score(in, false);
	}

	private static double real(DataVal v) {
		return ScoreUtils.doubleValue(v);
	}

	/**
	 * Builds a segment with a one-split classification tree on x1. The left child takes x1 <=
	 * split and the right child x1 > split. Each spec is "score countA countB", used for the
	 * child's score, record count and distribution.
	 */
	private static String tree(String id, String split, String left, String right) {
		return "<Segment id='" + id + "'><True/><TreeModel functionName='classification'>" + SCHEMA_C
				+ "<Node id='0' score='A' recordCount='10'><True/>"
				+ "<Node id='1' score='" + left.split(" ")[0] + "' recordCount='" + total(left) + "'><SimplePredicate field='x1' operator='lessOrEqual' value='" + split + "'/>"
				+ dist(left) + "</Node>"
				+ "<Node id='2' score='" + right.split(" ")[0] + "' recordCount='" + total(right) + "'><SimplePredicate field='x1' operator='greaterThan' value='" + split + "'/>"
				+ dist(right) + "</Node></Node></TreeModel></Segment>";
	}

	/**
	 * Adds a spec's two counts for the node's recordCount: "B 4 6" gives 10.
	 */
	private static int total(String spec) {
		String[] s = spec.split(" ");
		return Integer.parseInt(s[1]) + Integer.parseInt(s[2]);
	}

	/** "B 4 6": prediction B, 4 records of A and 6 of B. */
	private static String dist(String spec) {
		String[] s = spec.split(" ");
		return "<ScoreDistribution value='A' recordCount='" + s[1] + "'/><ScoreDistribution value='B' recordCount='" + s[2] + "'/>";
	}

	@Test
	void regressionModelSumsItsTerms() {
		// x2 enters squared through exponent 2, and color adds 3 only when it is red.
		ScoreModel m = model("<RegressionModel functionName='regression'>" + SCHEMA_Y
				+ "<RegressionTable intercept='1'><NumericPredictor name='x1' coefficient='2'/>"
				+ "<NumericPredictor name='x2' exponent='2' coefficient='-0.5'/>"
				+ "<CategoricalPredictor name='color' value='red' coefficient='3'/></RegressionTable></RegressionModel>", null);
		// 1 + 2*1.5 - 0.5*2^2 + 3 = 5
		assertEquals(5.0, real(score(m, 1.5, 2, "red").getPrediction()), 1e-12);
		// 1 + 0 - 0.5*1 + 0 = 0.5
		assertEquals(0.5, real(score(m, 0.0, 1, "blue").getPrediction()), 1e-12);
		// a missing predictor makes the prediction missing
		assertTrue(score(m, null, 1, "blue").getPrediction().isNull());
	}

	@Test
	void classificationRegressionNormalizesBySoftmax() {
		// Only A has a predictor. B's table is the constant 0, so y_B is always 0.
		ScoreModel m = model("<RegressionModel functionName='classification' normalizationMethod='softmax'>" + SCHEMA_C
				+ "<RegressionTable intercept='-1' targetCategory='A'><NumericPredictor name='x1' coefficient='2'/></RegressionTable>"
				+ "<RegressionTable intercept='0' targetCategory='B'/></RegressionModel>", ALL);
		// y_A = -1 + 2*1 = 1, y_B = 0: P(A) = e/(e+1)
		OutputRecord r = score(m, 1.0, 0, "red");
		assertEquals("A", r.getPrediction().toString());
		// e / (e + 1) is about 0.731.
		assertEquals(Math.E / (Math.E + 1), r.getConfidence(), 1e-12);
	}

	@Test
	void treeFollowsTheFirstTruePredicate() {
		// Root of 25 records. Node 1 takes x1 <= 2 with A 8, B 2. Node 2 takes x1 > 2 and has two
		// children: node 3 for red with A 1, B 4, and node 4, a True catch-all with A 10, B 0.
		ScoreModel m = model("<TreeModel functionName='classification'>" + SCHEMA_C
				+ "<Node id='0' score='A' recordCount='25'><True/>"
				+ "<Node id='1' score='A' recordCount='10'><SimplePredicate field='x1' operator='lessOrEqual' value='2'/>"
				+ "<ScoreDistribution value='A' recordCount='8'/><ScoreDistribution value='B' recordCount='2'/></Node>"
				+ "<Node id='2' score='B' recordCount='15'><SimplePredicate field='x1' operator='greaterThan' value='2'/>"
				+ "<Node id='3' score='B' recordCount='5'><SimpleSetPredicate field='color' booleanOperator='isIn'><Array n='1' type='string'>\"red\"</Array></SimpleSetPredicate>"
				+ "<ScoreDistribution value='A' recordCount='1'/><ScoreDistribution value='B' recordCount='4'/></Node>"
				+ "<Node id='4' score='A' recordCount='10'><True/>"
				+ "<ScoreDistribution value='A' recordCount='10'/><ScoreDistribution value='B' recordCount='0'/></Node>"
				+ "</Node></Node></TreeModel>", ALL);
		// x1 = 1 goes to node 1, where 8 of 10 records are A.
		OutputRecord r = score(m, 1.0, 0, "red");
		assertEquals("A", r.getPrediction().toString());
		assertEquals(0.8, r.getConfidence(), 1e-12);
		// x1 = 3 and red go to node 2, then node 3 as the first true child: 4 of 5 records are B.
		r = score(m, 3.0, 0, "red");
		assertEquals("B", r.getPrediction().toString());
		assertEquals(0.8, r.getConfidence(), 1e-12);
		// blue fails node 3's set, so node 4's True predicate takes it: 10 of 10 records are A.
		r = score(m, 3.0, 0, "blue");
		assertEquals("A", r.getPrediction().toString());
		assertEquals(1.0, r.getConfidence(), 1e-12);
		// no child is true for a missing x1, and the default strategy returns a null prediction
		assertTrue(score(m, null, 0, "red").getPrediction().isNull());
	}

	@Test
	void svmVotesByThresholdOfTheDecisionValue() {
		// v1 and v2 are sparse vectors with a 1 at position 1 and position 2 of (x1, x2). With the
		// linear kernel, they contribute x1 and x2, weighted 1 and -1, and absoluteValue supplies
		// the constant.
		ScoreModel m = model("<SupportVectorMachineModel functionName='classification' classificationMethod='OneAgainstOne'>" + SCHEMA_C
				+ "<LinearKernelType/><VectorDictionary numberOfVectors='2'><VectorFields numberOfFields='2'><FieldRef field='x1'/><FieldRef field='x2'/></VectorFields>"
				+ "<VectorInstance id='v1'><REAL-SparseArray n='2'><Indices>1</Indices><REAL-Entries>1</REAL-Entries></REAL-SparseArray></VectorInstance>"
				+ "<VectorInstance id='v2'><REAL-SparseArray n='2'><Indices>2</Indices><REAL-Entries>1</REAL-Entries></REAL-SparseArray></VectorInstance>"
				+ "</VectorDictionary><SupportVectorMachine targetCategory='A' alternateTargetCategory='B'>"
				+ "<SupportVectors numberOfSupportVectors='2' numberOfAttributes='2'><SupportVector vectorId='v1'/><SupportVector vectorId='v2'/></SupportVectors>"
				+ "<Coefficients numberOfCoefficients='2' absoluteValue='0.5'><Coefficient value='1'/><Coefficient value='-1'/></Coefficients>"
				+ "</SupportVectorMachine></SupportVectorMachineModel>", null);
		// f = 0.5 + x1 - x2: -0.5 < 0 gives A, 1.5 gives B
		assertEquals("A", score(m, 1.0, 2, "red").getPrediction().toString());
		// 0.5 + 2 - 1 = 1.5, above zero, so B.
		assertEquals("B", score(m, 2.0, 1, "red").getPrediction().toString());
	}

	@Test
	void svmRegressionRoundsTowardZeroForAnIntegerTarget() {
		// A separate document, because the target n here has integer data type.
		String pmml = "<PMML xmlns='http://www.dmg.org/PMML-4_2' version='4.2'><Header><Application name='t' version='1'/></Header>"
				+ "<DataDictionary><DataField name='x1' optype='continuous' dataType='double'/><DataField name='x2' optype='continuous' dataType='double'/>"
				+ "<DataField name='n' optype='continuous' dataType='integer'/></DataDictionary>"
				+ "<SupportVectorMachineModel functionName='regression'><MiningSchema><MiningField name='x1'/><MiningField name='x2'/>"
				+ "<MiningField name='n' usageType='target'/></MiningSchema>"
				+ "<LinearKernelType/><VectorDictionary numberOfVectors='2'><VectorFields numberOfFields='2'><FieldRef field='x1'/><FieldRef field='x2'/></VectorFields>"
				+ "<VectorInstance id='v1'><REAL-SparseArray n='2'><Indices>1</Indices><REAL-Entries>1</REAL-Entries></REAL-SparseArray></VectorInstance>"
				+ "<VectorInstance id='v2'><REAL-SparseArray n='2'><Indices>2</Indices><REAL-Entries>1</REAL-Entries></REAL-SparseArray></VectorInstance>"
				+ "</VectorDictionary><SupportVectorMachine>"
				+ "<SupportVectors numberOfSupportVectors='2' numberOfAttributes='2'><SupportVector vectorId='v1'/><SupportVector vectorId='v2'/></SupportVectors>"
				+ "<Coefficients numberOfCoefficients='2' absoluteValue='0.5'><Coefficient value='1'/><Coefficient value='-1'/></Coefficients>"
				+ "</SupportVectorMachine></SupportVectorMachineModel></PMML>";
		ScoreModel m = ModelFactory.createModel(new ByteArrayInputStream(pmml.getBytes(StandardCharsets.UTF_8)), null);
		// Three fields: x1, x2 and the null target n.
		ScoreRecord in = new ScoreRecord(3);
		in.setField(0, new RealVal(2.0));
		in.setField(1, new RealVal(0.3));
		in.setField(2, RealVal.makeNull());
		// f = 0.5 + 2 - 0.3 = 2.2, an integer 2
		assertEquals(new IntVal(2), ((OutputRecord) m.score(in, false)).getPrediction());

		// in coefficient form without a vector dictionary, the coefficients follow the predictors
		String coefficients = pmml.replace("<SupportVectorMachineModel ", "<SupportVectorMachineModel svmRepresentation='Coefficients' ")
				.replaceAll("<VectorDictionary.*</VectorDictionary>", "").replaceAll("<SupportVectors.*</SupportVectors>", "");
		// The patterns work within one line because the PMML string has no line breaks. The two
		// coefficients then apply to x1 and x2 in order, giving 0.5 + 2 - 0.3 = 2.2 again.
		m = ModelFactory.createModel(new ByteArrayInputStream(coefficients.getBytes(StandardCharsets.UTF_8)), null);
		assertEquals(new IntVal(2), ((OutputRecord) m.score(in, false)).getPrediction());
	}

	/**
	 * Three trees split x1 at 1, 2 and 3. The string closes the Segmentation and MiningModel
	 * elements, so each caller prepends the opening tags with its combination method.
	 */
	private static final String SEGMENTS = tree("1", "1", "A 9 1", "B 4 6") + tree("2", "2", "A 6 4", "B 9 11")
			+ tree("3", "3", "A 10 0", "B 0 10") + "</Segmentation></MiningModel>";

	@Test
	void miningModelCombinesSegmentsByMajorityVoteOrAverage() {
		// x1 = 2.5: the segments give (A .4, B .6), (A .45, B .55) and (A 1, B 0)
		ScoreModel vote = model("<MiningModel functionName='classification'>" + SCHEMA_C
				+ "<Segmentation multipleModelMethod='majorityVote'>" + SEGMENTS, ALL);
		// At x1 = 2.5, trees 1 and 2 vote B and tree 3 votes A, so B wins 2 to 1.
		OutputRecord r = score(vote, 2.5, 0, "red");
		// two votes for B, whose voters average (.6 + .55) / 2
		assertEquals("B", r.getPrediction().toString());
		assertEquals(0.575, r.getConfidence(), 1e-12);
		// a missing x1 gives no segment a category to vote for, so there is no prediction
		assertEquals(null, score(vote, null, 0, "red").getPrediction());

		ScoreModel average = model("<MiningModel functionName='classification'>" + SCHEMA_C
				+ "<Segmentation multipleModelMethod='average'>" + SEGMENTS, ALL);
		// B averages (.6 + .55 + 0) / 3, about 0.383, so A with about 0.617 wins.
		r = score(average, 2.5, 0, "red");
		// A averages (.4 + .45 + 1) / 3
		assertEquals("A", r.getPrediction().toString());
		assertEquals(1.85 / 3, r.getConfidence(), 1e-12);

		// no other method is combined: such a model is not read
		assertEquals(null, model("<MiningModel functionName='classification'>" + SCHEMA_C
				+ "<Segmentation multipleModelMethod='max'>" + SEGMENTS, ALL));
	}

	/**
	 * p0 has no PPCell and acts as the intercept. p1 is x1 with value 1, so x1 to the first power.
	 * p2 is 1 when color is red.
	 */
	private static final String GR_PARAMS = "<ParameterList><Parameter name='p0'/><Parameter name='p1'/><Parameter name='p2'/></ParameterList>"
			+ "<FactorList><Predictor name='color'/></FactorList><CovariateList><Predictor name='x1'/></CovariateList>"
			+ "<PPMatrix><PPCell value='1' predictorName='x1' parameterName='p1'/><PPCell value='red' predictorName='color' parameterName='p2'/></PPMatrix>";
	/**
	 * Targets y and omits x2, which the general regression models here do not use.
	 */
	private static final String SCHEMA_GR = "<MiningSchema><MiningField name='x1'/><MiningField name='color'/><MiningField name='y' usageType='target'/></MiningSchema>";

	@Test
	void generalRegressionModelsMultiplyParametersByBeta() {
		String betas = "<ParamMatrix><PCell parameterName='p0' beta='1'/><PCell parameterName='p1' beta='2'/><PCell parameterName='p2' beta='3'/></ParamMatrix>";
		ScoreModel linear = model("<GeneralRegressionModel modelType='regression' functionName='regression'>" + SCHEMA_GR
				+ GR_PARAMS + betas + "</GeneralRegressionModel>", null);
		// 1 + 2*1.5 + 3*[red] = 7, and 1 + 0 + 0 = 1 for blue at x1 = 0
		assertEquals(7.0, real(score(linear, 1.5, 0, "red").getField(0)), 1e-12);
		assertEquals(1.0, real(score(linear, 0.0, 0, "blue").getField(0)), 1e-12);

		String small = "<ParamMatrix><PCell parameterName='p0' beta='0.5'/><PCell parameterName='p1' beta='0.2'/><PCell parameterName='p2' beta='0'/></ParamMatrix>";
		// With the log link, the prediction is exp of the linear predictor. color adds nothing
		// because p2's beta is 0.
		ScoreModel glm = model("<GeneralRegressionModel modelType='generalizedLinear' functionName='regression' linkFunction='log' distribution='poisson'>"
				+ SCHEMA_GR + GR_PARAMS + small + "</GeneralRegressionModel>", null);
		// exp(0.5 + 0.2*5)
		assertEquals(Math.exp(1.5), real(score(glm, 5.0, 0, "red").getField(0)), 1e-12);

		// Only p0 names target category A. x2 appears in the mining schema because it is the
		// offset added to the linear predictor.
		ScoreModel ordinal = model("<GeneralRegressionModel modelType='ordinalMultinomial' functionName='classification' cumulativeLink='logit' offsetVariable='x2'>"
				+ "<MiningSchema><MiningField name='x1'/><MiningField name='x2'/><MiningField name='c' usageType='target'/></MiningSchema>"
				+ "<ParameterList><Parameter name='p0'/><Parameter name='p1'/></ParameterList><CovariateList><Predictor name='x1'/></CovariateList>"
				+ "<PPMatrix><PPCell value='1' predictorName='x1' parameterName='p1'/></PPMatrix>"
				+ "<ParamMatrix><PCell targetCategory='A' parameterName='p0' beta='0.5'/><PCell parameterName='p1' beta='1'/></ParamMatrix>"
				+ "</GeneralRegressionModel>", ALL);
		// P(A) = 1 / (1 + exp(-(0.5 + 1*1 + x2))), with the offset x2 = 2 taken from the record
		assertEquals(1 / (1 + Math.exp(-3.5)), score(ordinal, 1.0, 2, "red").getConfidence(), 1e-12);

		// The same betas as the log model, minus the p2 cell.
		ScoreModel logit = model("<GeneralRegressionModel modelType='generalizedLinear' functionName='classification' linkFunction='logit' distribution='binomial'>"
				+ "<MiningSchema><MiningField name='x1'/><MiningField name='c' usageType='target'/></MiningSchema>"
				+ "<ParameterList><Parameter name='p0'/><Parameter name='p1'/></ParameterList><CovariateList><Predictor name='x1'/></CovariateList>"
				+ "<PPMatrix><PPCell value='1' predictorName='x1' parameterName='p1'/></PPMatrix>" + small.replace("<PCell parameterName='p2' beta='0'/>", "")
				+ "</GeneralRegressionModel>", new ScoreSettings() {
					{
						bOutputAll = true;
						confidencePolicy = ConfidencePolicy.onIncrease;
					}
				});
		// P(A) = 1 / (1 + exp(-(0.5 + 0.2*5))); the confidence is its lead over P(B), in the confidence field
		double pA = 1 / (1 + Math.exp(-1.5));
		assertEquals(pA - (1 - pA), score(logit, 5.0, 0, "red").getConfidence(), 1e-12);
	}
}
