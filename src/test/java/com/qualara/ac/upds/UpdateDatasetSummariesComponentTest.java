/*
 * Checks the component that merges data summaries. Part A's statistics, computed by a descriptives
 * run, are put into a data model as its summaries and record counts. The component then runs over
 * part B's records under that model, with part B's statistics container as its only container
 * input. The data model of the first output record channel carries the result. The tests compare
 * it with the summaries of all six rows, with part B's summaries alone when updateFlag is false,
 * and check the error codes when the container holds no StatXML.
 */
package com.qualara.ac.upds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.DescriptivesRun;
import com.qualara.ac.upds.update.StatXMLHandler;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The summaries of a second part of the data, from a descriptives run, merged into those of the
 * first part that the data model holds, equal the summaries of the whole data.
 */
public class UpdateDatasetSummariesComponentTest {

	/**
	 * The tests read x and y as continuous fields and c and o as discrete ones.
	 */
	private static final String HEADER = "x:c,c:n,y:c,o:o";
	private static final String PART_A = HEADER + "\n1,a,2,c\n2,b,4,c\n3,a,6,b";
	/**
	 * The last row of part B leaves x and c empty, so x has five valid values and one missing, and
	 * c counts a three times and b twice.
	 */
	private static final String PART_B = HEADER + "\n4,b,8,a\n5,a,10,a\n,,12,a";

	private static ContainerChannel channel(final ReadableContainer container) {
		// A channel that yields the given container once: hasNext turns false after the first call
		// to next.
		return new ContainerChannel() {
			public String getName() {
				return "input";
			}

			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					boolean next = true;

					public boolean hasNext() {
						return next;
					}

					public ReadableContainer next() {
						next = false;
						return container;
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	private static DataModel update(Parameters params) throws Exception {
		StatXMLHandler partA = new StatXMLHandler(null, DescriptivesRun.statContainer(new Parameters(), DescriptivesRun.csv(PART_A)));
		// handler() runs before the summaries and record counts are read from it.
		partA.handler();
		// The model starts from the header's fields and takes part A's results, as if part A had
		// already been summarised.
		DataModel model = new DataModel.Builder(DescriptivesRun.model(HEADER)).setDataSummaries(partA.getDatasetSummaries())
				.setRecordCounts(partA.getRecordCounts()).build();
		ReadableContainer partB = DescriptivesRun.statContainer(new Parameters(), DescriptivesRun.csv(PART_B));
		// Part B's records arrive under the model that holds part A's summaries, and part B's own
		// statistics come in through the container channel.
		return DescriptivesRun.run(new UpdateDatasetSummariesComponent(), params, DescriptivesRun.csv(model, PART_B),
				channel(partB)).getRecordChannels().next().getDataModel();
	}

	@Test
	public void mergedSummariesEqualThoseOfTheWholeData() throws Exception {
		DataModel model = update(new Parameters());
		assertEquals(6.0, model.getRecordCounts().getUnweightedCounts(), 0);
		DatasetSummaries summaries = model.getDataSummaries();
		FieldSummary x = summaries.getFieldSummaries().getFieldSummary("x");
		assertEquals(5L, x.getValidCount());
		assertEquals(1L, x.getMissingCount());
		assertEquals(3.0, x.getContinuousStatisticsExt().getMean(), 1e-12);
		// 1..5: squared deviations 10, over 4
		assertEquals(2.5, x.getContinuousStatisticsExt().getVariance(), 1e-12);
		FieldSummary c = summaries.getFieldSummaries().getFieldSummary("c");
		Map<String, Long> counts = new HashMap<String, Long>();
		for (Category cat : c.getDiscreteStatisticsExt().getDistributionSummary().getCategories()) {
			counts.put(cat.getValue(), cat.getCount());
		}
		assertEquals(3L, counts.get("a"));
		assertEquals(2L, counts.get("b"));
		assertEquals("a", c.getDiscreteStatisticsExt().getMode());
		// a a a b c c: the median is in value order, though the second part's a is counted last
		assertEquals("a", summaries.getFieldSummaries().getFieldSummary("o").getDiscreteStatisticsExt().getMedian());
		// y is 2 to 12 in steps of 2 with mean 7: the squared deviations 25 + 9 + 1 + 1 + 9 + 25 =
		// 70, divided by 5, give 14.
		assertEquals(14.0, summaries.getFieldSummaries().getFieldSummary("y").getContinuousStatisticsExt().getVariance(), 1e-12);
	}

	@Test
	public void withoutUpdateFlagTheNewSummariesReplaceTheOld() throws Exception {
		DataModel model = update(new Parameters(Parameter.makeBoolParam("updateFlag", false)));
		assertEquals(3.0, model.getRecordCounts().getUnweightedCounts(), 0);
		// Part B alone gives three rows, and x's mean is that of 4 and 5, with the empty value
		// left out.
		assertEquals(4.5, model.getDataSummaries().getFieldSummaries().getFieldSummary("x").getContinuousStatisticsExt().getMean(), 1e-12);
	}

	@Test
	public void containerWithoutStatXMLGivesItsMessage() {
		ReadableContainer empty = new ReadableContainer() {
			public void open() {
			}

			public void close() {
			}

			public String getName() {
				return "empty";
			}

			public MetaData getMetaData() {
				return new MetaData();
			}

			public ContainerReadEntry getEntry(String key) {
				return null;
			}

			public ContainerReadEntry getEntryByMimeType(String mimeType) {
				return null;
			}

			public Set<String> getEntriesSet() {
				return Collections.emptySet();
			}
		};
		Throwable e = assertThrows(Throwable.class, () -> DescriptivesRun.run(new UpdateDatasetSummariesComponent(),
				new Parameters(), DescriptivesRun.csv(PART_B), channel(empty)).getRecordChannels().next().getDataModel());
		StringBuilder messages = new StringBuilder();
		// The messages of the whole cause chain are joined, since the two codes need not sit on
		// the same throwable.
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		// the StatXML is missing (AEQAC0015E), reported as an XML error (AEQAC0014E)
		assertTrue(messages.toString().contains("AEQAC0014E"), messages.toString());
		assertTrue(messages.toString().contains("AEQAC0015E"), messages.toString());
	}
}
