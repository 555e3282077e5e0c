/*
 * Exercises the event-sequence pattern component in two stages. build runs the ebtspe_ component
 * as the only node of a stream over CSV events and returns its model container. score hands that
 * container and new events to the ebtspe score director through a DirectorRunner and collects
 * every record the director returns. provider registers the build components, the score map and
 * reduce components and the score director, and is created anew for each stage. The tests compare
 * the PatternXML entry and the scored rows with hand-worked results, and check automatic time
 * intervals, merged duplicate events and the missing-field error code.
 */
package com.qualara.ac.ebtspe;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.descriptives.DescriptivesRun.get;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.ebtspescore.EBTSPEScoreMapComponent;
import com.qualara.ac.ebtspescore.EBTSPEScoreReduceComponent;
import com.qualara.ac.ebtspescore.EBTSScoreDirector;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.path.Path;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The pattern build (ebtspe:ebtspe_) and the scoring with its model (director ebtspe:score), through
 * the framework, checked against the patterns and matches worked out by hand.
 */
public class EBTSPEComponentTest {

	// A then B after 2 and 3 (interval category 0 under cut point 5), after 10 (category 1); B then A
	static final String DATA = "id:n,t:c,e:n\nu1,0,A\nu1,2,B\nu2,0,A\nu2,3,B\nu3,0,A\nu3,10,B\nu4,0,B\nu4,1,A\nu5,0,B";

	/**
	 * A fresh temporary directory backs each provider. Both build and score call this, so the two
	 * stages share no provider state.
	 */
	static JarComponentProvider provider() throws Exception {
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("ebt").toString());
		provider.addComponent(new EBTSPEComponent());
		provider.addComponent(new EBTSPEMapComponent());
		provider.addComponent(new EBTSPEReduceComponent());
		provider.addComponent(new EBTSPEScoreMapComponent());
		provider.addComponent(new EBTSPEScoreReduceComponent());
		provider.addDirector(new EBTSScoreDirector());
		return provider;
	}

	/**
	 * One cut point at 5 puts gaps below 5 in interval 0 and the rest in interval 1, with the gaps
	 * left untransformed. A minimum support of 0.4 is 2 of the 5 entities. The time field is a
	 * parameter so a test can name a field that does not exist.
	 */
	static Parameters params(String timeField) {
		return new Parameters(Parameter.makeStringParam("entityIDField", "id"),
				Parameter.makeStringParam("eventTimeField", timeField), Parameter.makeStringParam("eventTypeField", "e"),
				new Parameter("timeIntervalCutPoints", new ListParamValue(new RealParamValue(5.0))),
				Parameter.makeStringParam("timeIntervalTransform", "NONE"), Parameter.makeRealParam("minVerticalSupport", 0.4),
				Parameter.makeIntParam("maxPatternLevel", 2));
	}

	static ReadableContainer build(Parameters params, RecordChannel input) throws Exception {
		final Parameters p = params;
		// One stream node, id 0, runs the ebtspe_ component of module ebtspe; its output goes to
		// the application, and the CSV is its application input.
		ExecutionStream stream = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "ebtspe";
				componentId = "ebtspe_";
				parameters = p;
			}
		})).setDataConnections(new DataConnections().connect("0", "application")).setApplicationInputData("0", input)
				.build();
		// Only the first container of node 0's output is read.
		ContainerIterator it = StreamExecutor.newExecutor(stream, new RunExecutionContext(), new AfExecutionConfig(provider()))
				.getOutputs().getItem("0").getContainerChannel().getContainerIterator();
		return it.next();
	}

	static Document xml(ReadableContainer c) throws Exception {
		c.open();
		// The pattern model is read from the entry named PatternXML.xml.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(c.getEntry("PatternXML.xml").getData());
	}

	/**
	 * Runs the score director directly rather than as a stream node and returns the rows of all
	 * its results in order.
	 */
	static List<Record> score(final ReadableContainer model, final RecordChannel input) throws Exception {
		JarComponentProvider provider = provider();
		// Wraps the single model container as the channel named model; each getContainerIterator
		// call starts again at that container.
		ContainerChannel containers = new ContainerChannel() {
			public String getName() {
				return "model";
			}

			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = Collections.singletonList(model).iterator();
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
		// The director gets the input data model, the model container, topN 2, a temporary context
		// path, and the events as a DATA result named input.
		DirectorWork work = new DirectorWork.Builder().setDirector(provider.getDirector("ebtspe", "score"))
				.setInputDataModel(input.getDataModel()).setInputContainers(containers)
				.setParameters(new Parameters(Parameter.makeIntParam("topN", 2)))
				.setContextPath(new Path(Files.createTempDirectory("ebt").toString()))
				.setData(new DirectorExecutionResults(
						new DirectorExecutionResults.Result("input", DirectorExecutionResults.Result.ResultType.DATA) {
							@Override
							public RecordChannel asRecordChannel() {
								return input;
							}
						}))
				.build();
		// Two threads serve the run, and shutDown in the finally block stops them even when the
		// director fails.
		DirectorRunner runner = new DirectorRunner(Executors.newFixedThreadPool(2), provider);
		List<Record> out = new ArrayList<Record>();
		try {
			// Every result the director returns is read as a record channel, and its rows are
			// appended in order.
			for (DirectorExecutionResults.Result r : runner.run(work, new LocalPlanExecutor(new AfExecutionConfig(provider)))) {
				RecordIterator it = r.asRecordChannel().getRecordIterator();
				while (it.hasNext()) {
					out.add(it.next());
				}
			}
		} finally {
			runner.shutDown();
		}
		return out;
	}

	@Test
	public void buildsFrequentPatternsAndScoresTheLatestEvents() throws Exception {
		ReadableContainer model = build(params("t"), csv(DATA));
		Document doc = xml(model);
		// A is held by 4 of 5 entities, B by 5; A then B within 5 by u1 and u2 only (2/5 = 0.4),
		// A then B after 10 (u3) and B then A (u4) by one entity each, below the minimum
		assertEquals(1, num(doc, "count(//Pattern)"), 0);
		assertEquals(0.4, num(doc, "//Pattern/@support"), 1e-12);
		// Confidence is 0.5: A is held by u1, u2, u3 and u4, and 2 of those 4 go on to B within 5.
		assertEquals(0.5, num(doc, "//Pattern/@confidence"), 1e-12);
		// The pattern stores event types as codes, and the EventTypes categories map each code
		// back to its value.
		assertEquals("A", get(doc, "//EventTypes/Category[@code=//Pattern/Event[1]/@eventType]/@value"));
		assertEquals("B", get(doc, "//EventTypes/Category[@code=//Pattern/Event[2]/@eventType]/@value"));
		// The second event's gap, 2 for u1 and 3 for u2, is below the cut point 5, so it falls in
		// interval 0.
		assertEquals(0, num(doc, "//Pattern/Event[2]/@timeInterval"), 0);
		// The pattern id is kept to compare with the id in the scored rows.
		String id = get(doc, "//Pattern/@id");

		// s1 and s3 end with A, so A then B is expected next; s2 ends with B
		List<Record> scores = score(model, csv("id:n,t:c,e:n\ns1,100,A\ns2,5,B\ns3,1,B\ns3,7,A"));
		// Only s1 and s3 get a row, s1 first. A score row holds the entity id, the pattern id and
		// the pattern's confidence.
		assertEquals(2, scores.size());
		assertEquals("s1", scores.get(0).getField(0).getUnderlyingValue());
		assertEquals("s3", scores.get(1).getField(0).getUnderlyingValue());
		// s3's row names the one pattern built above and carries its confidence of 0.5.
		assertEquals(Long.parseLong(id), scores.get(1).getField(1).getUnderlyingValue());
		assertEquals(0.5, (Double) scores.get(1).getField(2).getUnderlyingValue(), 1e-12);
	}

	@Test
	public void automaticTimeIntervalsAreEqualFrequencyCutsOfTheMostSymmetricTransform() throws Exception {
		// No cut points, transform or minimum support are given, so the component picks the
		// transform and the cuts itself.
		Parameters p = new Parameters(Parameter.makeStringParam("entityIDField", "id"),
				Parameter.makeStringParam("eventTimeField", "t"), Parameter.makeStringParam("eventTypeField", "e"),
				Parameter.makeIntParam("maxPatternLevel", 2));
		Document doc = xml(build(p, csv(DATA)));
		// gaps 2, 3, 10, 1: log(1+x) is the least skewed (0.64 against 0.81 for the square root);
		// three groups of four cut at ranks 4/3 and 8/3, log 3 and log 4
		assertEquals("LOG", get(doc, "/PatternModel/@transformation"));
		// The cut points come as one space-separated attribute.
		String[] cuts = get(doc, "//TimeIntervalRule/@cutPoints").split(" ");
		assertEquals(2, cuts.length);
		assertEquals(Math.log(3), Double.parseDouble(cuts[0]), 1e-12);
		assertEquals(Math.log(4), Double.parseDouble(cuts[1]), 1e-12);
	}

	@Test
	public void eventsAtOneTimeWithWholeValuesAreMerged() throws Exception {
		// v is stored as INT so the event value field holds whole values.
		final DataModel model = new DataModel() {
			{
				fields = new Fields(new Field("id", Measure.NOMINAL, Storage.STRING, Role.INPUT),
						new Field("t", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
						new Field("e", Measure.NOMINAL, Storage.STRING, Role.INPUT),
						new Field("v", Measure.CONTINUOUS, Storage.INT, Role.INPUT));
			}
		};
		// u1 has A at time 0 twice, each with the value 1
		List<Record> rows = new ArrayList<Record>();
		// Drops the header of DATA and appends a second u1,0,A row.
		for (String line : (DATA + "\nu1,0,A").substring(DATA.indexOf('\n') + 1).split("\n")) {
			final String[] c = line.split(",");
			rows.add(new Record() {
				public DataVal getField(int pos) {
					// Every row has three CSV cells. Field 3, v, is always the whole value 1,
					// field 1 is parsed as the time, and fields 0 and 2 stay strings.
					return pos == 3 ? new IntVal(1) : pos == 1 ? new RealVal(Double.parseDouble(c[1])) : new StringVal(c[pos]);
				}

				public int getNumFields() {
					return 4;
				}
			});
		}
		List<Parameter> p = new ArrayList<Parameter>();
		// The parameters are copied into a list so eventValueField can be added to the build
		// parameters.
		for (Parameter q : params("t")) {
			p.add(q);
		}
		p.add(Parameter.makeStringParam("eventValueField", "v"));
		Document doc = xml(build(new Parameters(p), StreamRun.channel(model, rows)));
		// The duplicate A of u1 at time 0, with the same value, is merged, so the pattern count
		// and support match the run without it.
		assertEquals(1, num(doc, "count(//Pattern)"), 0);
		assertEquals(0.4, num(doc, "//Pattern/@support"), 1e-12);
	}

	/**
	 * Searches the cause chain for the first ACException and checks its code; a chain without one
	 * fails the test with the original throwable.
	 */
	static void assertCode(String code, Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				assertEquals(code, ((ACException) t).getLocMsg().getCode());
				return;
			}
		}
		fail(e.toString());
	}

	@Test
	public void missingFieldsAreReported() throws Exception {
		// nosuch is not a field of DATA, so the build is refused.
		assertCode("AEQEB0005E", assertThrows(Throwable.class, () -> build(params("nosuch"), csv(DATA))));
		// the score input lacks the model's event type field
		ReadableContainer model = build(params("t"), csv(DATA));
		assertCode("AEQEB0005E", assertThrows(Throwable.class, () -> score(model, csv("id:n,t:c,x:n\ns1,1,A"))));
	}
}
