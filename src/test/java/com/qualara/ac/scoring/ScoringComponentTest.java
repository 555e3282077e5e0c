/*
 * Scores three CSV records with the PMML regression model y = 1 + 2 x1 - x2, supplied as the input
 * container, and checks the score of each output record in turn. A second test supplies a
 * container without a model and expects the run to fail carrying a message code.
 */
package com.qualara.ac.scoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.association.PmmlChannel;
import com.qualara.ac.descriptives.DescriptivesRun;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Scoring records with a PMML regression model through the stream executor.
 */
public class ScoringComponentTest {

	/** y = 1 + 2 x1 - x2 */
	static final String MODEL = "<PMML xmlns='http://www.dmg.org/PMML-4_2' version='4.2'><Header/>"
			+ "<DataDictionary><DataField name='x1' optype='continuous' dataType='double'/>"
			+ "<DataField name='x2' optype='continuous' dataType='double'/>"
			+ "<DataField name='y' optype='continuous' dataType='double'/></DataDictionary>"
			+ "<RegressionModel functionName='regression'><MiningSchema><MiningField name='x1'/><MiningField name='x2'/>"
			+ "<MiningField name='y' usageType='target'/></MiningSchema><RegressionTable intercept='1'>"
			+ "<NumericPredictor name='x1' coefficient='2'/><NumericPredictor name='x2' coefficient='-1'/>"
			+ "</RegressionTable></RegressionModel></PMML>";

	@Test
	public void scoresEachRecord() throws Exception {
		// No parameters are needed; the model comes from the container, and the scores come from
		// the first output record channel.
		RecordIterator it = StreamRun.run(new ScoringComponent(), new Parameters(),
				DescriptivesRun.csv("x1:c,x2:c\n1,0\n2,1\n0,4"), PmmlChannel.of(PmmlChannel.xml(MODEL)))
				.getRecordChannels().next().getRecordIterator();
		// 1 + 2 - 0, 1 + 4 - 1, 1 + 0 - 4; the model hands the same record again, so each is read at once
		for (double expected : new double[] { 3, 4, -3 }) {
			assertEquals(expected, StreamRun.column(Collections.singletonList(it.next()), 0).get(0), 1e-12);
		}
		// Exactly three records come out, one for each input row.
		assertFalse(it.hasNext());
	}

	@Test
	public void containerWithoutModelIsRefused() {
		// The container named "other" with an empty JSON entry stands where a model is expected.
		// records() is called inside the lambda, so a failure either while running or while
		// reading the records satisfies the assertion.
		Throwable e = assertThrows(Throwable.class, () -> StreamRun.records(StreamRun.run(new ScoringComponent(),
				new Parameters(), DescriptivesRun.csv("x1:c,x2:c\n1,0"), StreamRun.container("other", "{}"))));
		StringBuilder messages = new StringBuilder();
		// The code is searched for in every message along the cause chain.
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQAC0015E"), messages.toString());
	}
}
