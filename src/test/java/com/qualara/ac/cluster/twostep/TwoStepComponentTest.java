/*
 * Runs the TwoStep clustering component through StreamExecutor as stream node "0", with its map
 * and reduce components registered. run can also pass a descriptives StatXML as an input
 * container. It parses the first entry of every output container into a Document keyed by the
 * container name, and the tests check the PMML and StatXML documents. The cases are two well
 * separated groups, a cluster count chosen from data, feature filtering, an apostrophe in a field
 * name and an unknown input field.
 */
package com.qualara.ac.cluster.twostep;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.descriptives.DescriptivesRun.get;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.DescriptivesRun;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The TwoStep job through the framework's stream executor, with its map and reduce steps loaded by
 * id: well separated groups come out as clusters whose centres are the groups' means.
 */
public class TwoStepComponentTest {

	// two groups of x with their own category c; k is constant
	static final String DATA = "x:c,c:n,k:c\n0,a,5\n1,a,5\n2,a,5\n10,b,5\n11,b,5\n12,b,5\n,a,5";

	/** @return the documents of the output containers by container name */
	static Map<String, Document> run(final Parameters params, RecordChannel input, final ReadableContainer statXML)
			throws Exception {
		// The provider works in a new temporary directory and holds the component and its map and
		// reduce steps.
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("twostep").toString());
		provider.addComponent(new TwoStepComponent());
		provider.addComponent(new TwoStepMapComponent());
		provider.addComponent(new TwoStepReduceComponent());
		// Node 0's output goes to the application, and the given record channel is its input.
		ExecutionStream.Builder builder = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "cluster";
				componentId = "twostep_";
				parameters = params;
			}
		})).setDataConnections(new DataConnections().connect("0", "application")).setApplicationInputData("0", input);
		if (statXML != null) {
			// The channel is named "StatXML" and yields only the given container. It is added only
			// when statXML is not null.
			builder.setApplicationInputContainers("0", new ContainerChannel() {
				public String getName() {
					return "StatXML";
				}

				public ContainerIterator getContainerIterator() {
					final Iterator<ReadableContainer> it = Collections.singletonList(statXML).iterator();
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
			});
		}
		// Every output container of node 0 is read.
		ContainerIterator it = StreamExecutor.newExecutor(builder.build(), new RunExecutionContext(), new AfExecutionConfig(provider))
				.getOutputs().getItem("0").getContainerChannel().getContainerIterator();
		Map<String, Document> docs = new HashMap<String, Document>();
		while (it.hasNext()) {
			ReadableContainer c = it.next();
			// Each container is opened before its entries are read. Only the first entry name of
			// the set is parsed.
			c.open();
			// A later container with the same name replaces the earlier one's document in the map.
			docs.put(c.getName(), DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(c.getEntry(c.getEntriesSet().iterator().next()).getData()));
		}
		return docs;
	}

	@Test
	public void separatedGroupsGiveTheirMeansAsCentres() throws Exception {
		// Only numClusters 2 is given; everything else is left to the component.
		Map<String, Document> docs = run(new Parameters(Parameter.makeIntParam("numClusters", 2)), csv(DATA), null);
		Document pmml = docs.get("PMML");
		assertEquals("2", get(pmml, "//ClusteringModel/@numberOfClusters"));
		// x is the only continuous field left: the constant k is dropped by the feature selection
		assertEquals("x", get(pmml, "//ClusteringField/@field"));
		double c1 = num(pmml, "//Cluster[@name='1']/Array");
		double c2 = num(pmml, "//Cluster[@name='2']/Array");
		// The group means are 1 and 11, so their sum is 12 whichever cluster is named first.
		assertEquals(12, Math.min(c1, c2) + Math.max(c1, c2), 1e-12);
		assertEquals(1, Math.min(c1, c2), 1e-12);
		// sd of 0, 1, 2 by the weight of the records: sqrt(2 / 3)
		assertEquals(Math.sqrt(2.0 / 3), num(pmml, "//Cluster[@name='1']//NumericInfo/@standardDeviation"), 1e-12);
		// the cluster at 1 holds the three a and no b
		assertEquals("3.0 0.0", get(pmml, "//Cluster[Array='1.0']//PartitionFieldStats[@field='c']/Array"));

		Document stat = docs.get("StatXML");
		// Of seven rows, the last has no x, so the expected counts are 6 records and 1 missing.
		assertEquals(6, num(stat, "//TwoStep/@records"), 1e-12);
		assertEquals(1, num(stat, "//TwoStep/@missing"), 1e-12);
		assertEquals("constant", get(stat, "//TwoStep/Field[@name='k']/@reason"));
		assertEquals(3, num(stat, "//TwoStep/Cluster[Field[@name='x']/@mean='11.0']/Field[@name='c']/Category[@value='b']/@count"), 1e-12);
		// Each cluster holds 3 of the 6 records, which is 50 percent.
		assertEquals(50, num(stat, "//TwoStep/Cluster[1]/@percent"), 1e-12);
	}

	@Test
	public void numberOfClustersChosenByBIC() throws Exception {
		// Each pass adds one point near (0..2, 0..1) and one near (50..52, 40..41), giving 20
		// records in two distant groups.
		StringBuilder data = new StringBuilder("x:c,y:c");
		for (int i = 0; i < 10; i++) {
			data.append("\n").append(i % 3).append(",").append(i % 2).append("\n").append(50 + i % 3).append(",").append(40 + i % 2);
		}
		// No numClusters is given, so the expected count of 2 must be chosen by the component.
		Map<String, Document> docs = run(new Parameters(Parameter.makeIntParam("maxSubClusters", 4)), csv(data.toString()), null);
		Document stat = docs.get("StatXML");
		assertEquals(2, num(stat, "//TwoStep/@numClusters"), 1e-12);
		// 20 records gathered into at most 4 sub-clusters; BIC of 1 .. 4 clusters
		assertEquals(4, num(stat, "count(//TwoStep/Solution)"), 1e-12);
		// The tolerance of 0.05 allows for the spread within each group, which is small beside the
		// gap between the groups.
		assertEquals(1, num(stat, "//TwoStep/@silhouette"), 0.05);
	}

	@Test
	public void featuresFilteredByTheDescriptivesStatXML() throws Exception {
		// The descriptives StatXML is built from the same DATA and passed as the input container.
		// With featureFiltering on and adaptive selection off, k is expected with the reason
		// "filtered" rather than "constant".
		ReadableContainer descriptives = DescriptivesRun.statContainer(new Parameters(), csv(DATA));
		Map<String, Document> docs = run(new Parameters(Parameter.makeIntParam("numClusters", 2),
				Parameter.makeBoolParam("featureFiltering", true), Parameter.makeBoolParam("adaptiveFeatureSelection", false)),
				csv(DATA), descriptives);
		assertEquals("filtered", get(docs.get("StatXML"), "//TwoStep/Field[@name='k']/@reason"));
		assertEquals("x", get(docs.get("PMML"), "//ClusteringField/@field"));
	}

	@Test
	public void aFieldNamedWithAnApostropheIsFiltered() throws Exception {
		// Only the header changes, so the field k becomes o'k with the same values.
		String data = DATA.replace(",k:c", ",o'k:c");
		ReadableContainer descriptives = DescriptivesRun.statContainer(new Parameters(), csv(data));
		Map<String, Document> docs = run(new Parameters(Parameter.makeIntParam("numClusters", 2),
				Parameter.makeBoolParam("featureFiltering", true), Parameter.makeBoolParam("adaptiveFeatureSelection", false)),
				csv(data), descriptives);
		// The XPath quotes the name with double quotes because it holds an apostrophe.
		assertEquals("filtered", get(docs.get("StatXML"), "//TwoStep/Field[@name=\"o'k\"]/@reason"));
	}

	@Test
	public void unknownInputFieldIsReported() {
		// "nosuch" is not a column of DATA.
		Parameters params = new Parameters(new Parameter("inputFieldList", new ListParamValue(new StringParamValue("x"),
				new StringParamValue("nosuch"))));
		Throwable e = assertThrows(Throwable.class, () -> run(params, csv(DATA), null));
		// The first ACException in the cause chain must carry AEQAC0008E. If no ACException is in
		// the chain, the test fails with the thrown exception's text.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				assertEquals("AEQAC0008E", ((ACException) t).getLocMsg().getCode());
				return;
			}
		}
		fail(e.toString());
	}
}
