package com.qualara.ac.ppmscore;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.ppm.PPMComponentTest;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.ac.scoring.ScoringComponent;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Scores records with the model a PPM run exports, through the score component's director: its
 * map step sorts the records by location and time, its reduce step scores them.
 */
public class PPMScoreComponentTest {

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

	@Test
	void scoresByLocationAndTimeWithTheModel() throws Exception {
		ReadableContainer model = PPMComponentTest.model(PPMComponentTest.params("t"), PPMComponentTest.DATA);
		// the model's regression is 0.50843368084231 + 1.85525061608733 x (see PPMComponentTest)
		double b0 = 0.50843368084231, b1 = 1.85525061608733;
		List<Double> scores = StreamRun.column(StreamRun.records(StreamRun.run(new PPMScoreComponent(), new Parameters(),
				csv("loc:c,t:c,x:c\n2,12,1.0\n1,12,2.0\n1,11,0.5"), channel(model), new PPMScoreMapComponent(),
				new ScoringComponent())), 3);
		// the input fields loc, t, x and then the score, in the order location 1 at times 11, 12,
		// then location 2 at 12
		double[] x = { 0.5, 2.0, 1.0 };
		assertEquals(3, scores.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(b0 + b1 * x[i], scores.get(i), 1e-10);
		}
	}
}
