/*
 * Builds forests with SRFRun.build on the separable data of SRFComponentTest and scores them with
 * SRFRun.score, checking the scoring output against the PMML library's own reading of the same
 * forest. The first test compares each scored record with the library's prediction and checks that
 * the confidence is a whole share of the seven votes. The other two cover a document without a
 * forest and an input of no records.
 */
package com.qualara.ac.srf;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Scoring with a forest through the scoring director's map and reduce plan.
 */
public class SRFScoreTest {

	@Test
	public void votesOfTheTreesOfAllMappersAreMergedForEachRecord() throws Exception {
		// 7 trees of one sampled field each, so that they disagree; 5 trees a mapper gives 2 mappers
		Parameters build = new Parameters(Parameter.makeStringParam("targetField", "y"),
				Parameter.makeIntParam("numberOfBaseModels", 7), Parameter.makeIntParam("numberOfBins", 4),
				Parameter.makeIntParam("numberOfVariables", 1), Parameter.makeIntParam("randomSeed", 7));
		// Only the PMML entry of the build output serves as the model.
		ReadableContainer pmml = SRFRun.build(build, csv(SRFComponentTest.separable())).get("PMML.xml");
		// With outputConfidence and outputInputData set, each output record holds the input
		// fields, then prediction and confidence.
		List<Record> scores = SRFRun.score(pmml, new Parameters(Parameter.makeBoolParam("outputConfidence", true),
				Parameter.makeBoolParam("outputInputData", true)), csv(SRFComponentTest.separable()));

		// the majority vote of the PMML library's reading of the same forest
		String text = SRFRun.text(pmml);
		RecordChannel data = csv(SRFComponentTest.separable());
		ScoreModel forest = ModelFactory.createModel(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
		forest.preScore(VarListHelper.createVarList(data.getDataModel()));
		// The input is walked in step with the scores, so the scores must come back in input
		// order.
		RecordIterator it = data.getRecordIterator();
		// 20 is the number of rows separable writes.
		assertEquals(20, scores.size());
		for (Record score : scores) {
			Record in = it.next();
			// input fields x, z, y, then prediction and confidence
			assertEquals(5, score.getNumFields());
			assertEquals(in.getField(0), score.getField(0));
			// The prediction sits at position 3, right after the three input fields x, z and y.
			assertEquals(((OutputRecord) forest.score(in, false)).getPrediction(), score.getField(3));
			// the share of the 7 votes that the winner got
			double votes = ((Number) score.getField(4).getUnderlyingValue()).doubleValue() * 7;
			assertEquals(Math.round(votes), votes, 1e-9);
			// With two classes and an odd 7 votes, the winner always holds at least 4.
			assertTrue(votes >= 4);
		}
	}

	@Test
	public void documentWithoutForestIsRefused() {
		// <PMML/> holds no model at all; the failure is compared by its code through errorCode.
		Throwable e = assertThrows(Throwable.class, () -> SRFRun.score(SRFRun.pmmlContainer("<PMML/>"),
				new Parameters(), csv(SRFComponentTest.separable())));
		assertEquals(ACMessages.XML_PARSE_ERROR.getCode(), SRFRun.errorCode(e));
	}

	@Test
	public void noRecordsGiveNoScores() throws Exception {
		// Built with 3 trees and the other build parameters left at their defaults.
		ReadableContainer pmml = SRFRun.build(new Parameters(Parameter.makeStringParam("targetField", "y"),
				Parameter.makeIntParam("numberOfBaseModels", 3), Parameter.makeIntParam("randomSeed", 7)),
				csv(SRFComponentTest.separable())).get("PMML.xml");
		// A CSV of only the header line gives a channel with the same fields and no records, so
		// the director returns no data records.
		assertEquals(0, SRFRun.score(pmml, new Parameters(), csv("x:c,z:c,y:n")).size());
	}
}
