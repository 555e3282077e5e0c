package com.qualara.ac.srf;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.i18n.Messages;
import com.qualara.ac.srf.modelevaluation.Evaluation;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.CCBitSet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The forest build through the framework's stream executor.
 */
public class SRFComponentTest {

	/** x separates y at 10.5; z does not */
	static String separable() {
		StringBuilder sb = new StringBuilder("x:c,z:c,y:n");
		for (int i = 1; i <= 20; i++) {
			sb.append("\n").append(i).append(",").append((i * 7) % 11).append(",").append(i <= 10 ? "a" : "b");
		}
		return sb.toString();
	}

	static Parameters params(int seed, int variables, int taskParallelThreshold, String target) {
		return new Parameters(Parameter.makeStringParam("targetField", target),
				Parameter.makeIntParam("numberOfBaseModels", 5), Parameter.makeIntParam("numberOfBins", 4),
				Parameter.makeIntParam("numberOfVariables", variables), Parameter.makeIntParam("randomSeed", seed),
				Parameter.makeIntParam("taskParallelThreshold", taskParallelThreshold));
	}

	@Test
	public void separatingPredictorIsLearnedAndTheSameSeedGivesTheSameForest() throws Exception {
		Map<String, ReadableContainer> out = SRFRun.build(params(7, 2, 128, "y"), csv(separable()));
		String pmml = SRFRun.text(out.get("PMML.xml"));
		// every tree splits first at the cut point 10.5 of x's equal frequency bins (5.5, 10.5, 15.5)
		assertEquals(5, pmml.split("<SimplePredicate field=\"x\" operator=\"lessThan\" value=\"10.5\"/>", -1).length - 1);
		assertEquals(0, pmml.split("field=\"z\"", -1).length - 1);
		// the PMML read and scored by the PMML library predicts each record right
		RecordChannel data = csv(separable());
		ScoreModel forest = ModelFactory.createModel(new ByteArrayInputStream(pmml.getBytes(StandardCharsets.UTF_8)), null);
		forest.preScore(VarListHelper.createVarList(data.getDataModel()));
		RecordIterator it = data.getRecordIterator();
		while (it.hasNext()) {
			Record r = it.next();
			assertEquals(r.getField(2), ((OutputRecord) forest.score(r, false)).getPrediction());
		}
		// the out of bag accuracy of a forest that is always right
		String stat = SRFRun.text(out.get("StatXML.xml"));
		assertTrue(stat.contains("<Accuracy numberOfTrees=\"5\" value=\"1.0\"/>"));

		assertTrue(pmml.equals(SRFRun.text(SRFRun.build(params(7, 2, 128, "y"), csv(separable())).get("PMML.xml"))));
		assertFalse(pmml.equals(SRFRun.text(SRFRun.build(params(8, 2, 128, "y"), csv(separable())).get("PMML.xml"))));
	}

	/** y is 100 for category u, plus 10 above x 15; some x are missing */
	static String regression() {
		StringBuilder sb = new StringBuilder("x:c,c:n,y:c");
		for (int i = 1; i <= 30; i++) {
			sb.append("\n").append(i % 7 == 0 ? "" : String.valueOf(i)).append(",")
					.append(i % 3 == 0 ? "u" : (i % 3 == 1 ? "v" : "w")).append(",")
					.append((i % 3 == 0 ? 100 : 0) + (i > 15 ? 10 : 0));
		}
		return sb.toString();
	}

	@Test
	public void dataParallelGrowingGivesTheSameForestAsTaskParallel() throws Exception {
		// threshold 0 MB sends the trees to the data parallel job, one level a round
		String task = SRFRun.text(SRFRun.build(params(3, 2, 128, "y"), csv(regression())).get("PMML.xml"));
		String data = SRFRun.text(SRFRun.build(params(3, 2, 0, "y"), csv(regression())).get("PMML.xml"));
		assertTrue(task.equals(data));
		// the split on the category: u apart from v and w
		assertTrue(task.contains("booleanOperator=\"isNotIn\"><Array n=\"2\" type=\"string\">"));
	}

	@Test
	public void missingTargetIsRefused() {
		Throwable e = assertThrows(Throwable.class, () -> SRFRun.build(params(7, 2, 128, "nope"), csv(separable())));
		assertEquals(Messages.SRF_INVALID_TARGET.getCode(), SRFRun.errorCode(e));
	}

	@Test
	public void noInputLeftAfterFilteringConstantsIsRefused() {
		Parameters p = new Parameters(Parameter.makeStringParam("targetField", "y"),
				new Parameter("inputFieldList", new com.qualara.analyticframework.api.parameters.values.ListParamValue(
						new com.qualara.analyticframework.api.parameters.values.StringParamValue("k"))));
		Throwable e = assertThrows(Throwable.class,
				() -> SRFRun.build(p, csv("k:c,y:n\n1,a\n1,b\n1,a\n1,b")));
		assertEquals(Messages.SRF_NO_INVALID_INPUT.getCode(), SRFRun.errorCode(e));
	}

	@Test
	public void outOfBagAccuracyOfAContinuousTargetIsTakenOverTheEvaluatedCasesOnly() {
		VarList vars = VarListHelper.createVarList(csv("y:c\n0").getDataModel(),
				new Parameters(Parameter.makeStringParam("targetField", "y")));
		Evaluation eval = new Evaluation(new SRFSettings(params(7, 1, 128, "y"), vars), vars);
		RFTreeNode leaf = new RFTreeNode();
		leaf.setScore(1);
		// one new tree that predicts 1; it left out the cases 0 and 2, not the case 100
		for (double y : new double[] { 0, 2, 100 }) {
			CCBitSet flags = new CCBitSet(1);
			flags.set(0, y != 100);
			eval.update(new double[] { y }, Collections.<RFTree>emptyList(), new CCBitSet(0),
					Arrays.asList(new RFTree(0, 1, leaf)), flags, 1, true);
		}
		// the prediction 1 is the mean of the two evaluated cases, so nothing of their variance is explained
		assertEquals(0.0, eval.getEvaluationResultList().get(0).getEvaluationMeasure().getAcc(), 1e-12);
	}
}
