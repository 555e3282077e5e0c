package com.qualara.ac.stpscore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.ac.scoring.ScoringComponent;
import com.qualara.ac.stp.STPComponentTest;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.datarecord.Record;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Scores records with the model an STP run exports, through the score component's director: its
 * map step sorts the records by location and time, its reduce step scores them or hands them on.
 */
public class STPScoreComponentTest {

	static ContainerChannel channel(final ReadableContainer container) {
		return new ContainerChannel() {
			public String getName() {
				return "model";
			}

			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = Collections.singletonList(container).iterator();
				return new ContainerIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public ReadableContainer next() {
						return it.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	static List<Record> score(Parameters params) throws Exception {
		return StreamRun.records(StreamRun.run(new STPScoreComponent(), params,
				StreamRun.channel(StreamRun.model("loc", "t", "x"),
						StreamRun.rows(new double[] { 2, 12, 1.0 }, new double[] { 1, 12, 2.0 }, new double[] { 1, 11, 0.5 })),
				channel(STPComponentTest.container("t")), new STPScoreMapComponent(), new STPScoreReduceComponent(),
				new ScoringComponent()));
	}

	@Test
	public void scoresByLocationAndTimeWithTheModel() throws Exception {
		// the model's regression is 0.50843368084231 + 1.85525061608733 x (see STPComponentTest)
		// the input fields are kept, the score follows them, in the order location 1 at times 11, 12,
		// then location 2 at 12
		List<Double> scores = StreamRun.column(score(new Parameters()), 3);
		double[] x = { 0.5, 2.0, 1.0 };
		assertEquals(3, scores.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(0.50843368084231 + 1.85525061608733 * x[i], scores.get(i), 1e-10);
		}
	}

	@Test
	public void dumpedSplitDataIsSortedByLocationThenTime() throws Exception {
		List<Record> records = score(new Parameters(Parameter.makeBoolParam("dumpSplitData", true)));
		assertEquals(List.of(1.0, 1.0, 2.0), StreamRun.column(records, 0));
		assertEquals(List.of(11.0, 12.0, 12.0), StreamRun.column(records, 1));
	}
}
