/*
 * Checks predictor importance for a fixed PMML regression, y = 1 + 2 x1 - x2, on small CSV inputs.
 * It is computed two ways: by the PI component in a stream alongside the scoring component, and by
 * the map-reduce director run directly. Either route yields the exported PMML as a string, from
 * which importance pulls a field's importance attribute with regular expressions. The expected
 * shares come from the squared change in the score when one predictor moves from a record's value
 * to its partner's, as the first test works out. An input too small to form enough pairs must fail
 * with code AEQPI0002E.
 */
package com.qualara.ac.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.association.PmmlChannel;
import com.qualara.ac.descriptives.DescriptivesRun;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.ac.scoring.ScoringComponent;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.utilities.path.Path;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Predictor importance of a PMML regression model through the framework's stream executor, which
 * also runs the scoring component, checked against the squared changes worked out by hand.
 */
public class PIComponentTest {

	/** y = 1 + 2 x1 - x2 */
	static final String MODEL = "<PMML xmlns='http://www.dmg.org/PMML-4_2' version='4.2'><Header/>"
			+ "<DataDictionary><DataField name='x1' optype='continuous' dataType='double'/>"
			+ "<DataField name='x2' optype='continuous' dataType='double'/>"
			+ "<DataField name='y' optype='continuous' dataType='double'/></DataDictionary>"
			+ "<RegressionModel functionName='regression'><MiningSchema><MiningField name='x1'/><MiningField name='x2'/>"
			+ "<MiningField name='y' usageType='target'/></MiningSchema><RegressionTable intercept='1'>"
			+ "<NumericPredictor name='x1' coefficient='2'/><NumericPredictor name='x2' coefficient='-1'/>"
			+ "</RegressionTable></RegressionModel></PMML>";

	/**
	 * The model goes in as the PMML input container with the scoring component deployed beside PI.
	 * The first output container's PMML.xml entry is read whole as UTF-8 text.
	 */
	static String run(String data) throws Exception {
		ReadableContainer out = StreamRun.run(new PIComponent(), new Parameters(), DescriptivesRun.csv(data),
				PmmlChannel.of(PmmlChannel.xml(MODEL)), new ScoringComponent()).getContainerChannel()
				.getContainerIterator().next();
		out.open();
		InputStream in = out.getEntry("PMML.xml").getData();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** @return the PMML that the map-reduce director writes for the model over the input */
	static String direct(String data) throws Exception {
		// The director, map, reduce and scoring components are registered so the director named
		// "predictorimportance" can be looked up and its steps run.
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("pi").toString());
		provider.addDirector(new PIMRDirector());
		provider.addComponent(new PIMapComponent());
		provider.addComponent(new PIReduceComponent());
		provider.addComponent(new ScoringComponent());
		final RecordChannel input = DescriptivesRun.csv(data);
		// The records reach the director as a DATA result named "input", and the same channel's
		// data model is given as the input data model, so the two agree.
		DirectorWork work = new DirectorWork.Builder().setDirector(provider.getDirector("predictorimportance", "predictorimportance"))
				.setInputDataModel(input.getDataModel()).setParameters(new Parameters())
				.setInputContainers(PmmlChannel.of(PmmlChannel.xml(MODEL)))
				.setContextPath(new Path(Files.createTempDirectory("pi").toString()))
				.setData(new DirectorExecutionResults(
						new DirectorExecutionResults.Result("input", DirectorExecutionResults.Result.ResultType.DATA) {
							@Override
							public RecordChannel asRecordChannel() {
								return input;
							}
						}))
				.build();
		// Two threads run the plan locally. shutDown in finally releases the pool whether a
		// container is found, none is found, or the run throws.
		DirectorRunner runner = new DirectorRunner(Executors.newFixedThreadPool(2), provider);
		try {
			for (DirectorExecutionResults.Result r : runner.run(work, new LocalPlanExecutor(new AfExecutionConfig(provider)))) {
				// Results of other types are skipped, and the first container result's PMML.xml is
				// returned.
				if (r.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
					ReadableContainer out = r.asContainerChannel().getContainerIterator().next();
					out.open();
					return new String(out.getEntry("PMML.xml").getData().readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		} finally {
			runner.shutDown();
		}
		// This is reached only when no result is a container. fail throws, and its generic return
		// type lets it stand as the return value.
		return fail("no container");
	}

	/**
	 * The first regex finds the MiningField tag whose name attribute equals field, and the second
	 * takes its importance value. Both expect double-quoted attributes in the output. If either
	 * finds nothing, group throws IllegalStateException.
	 */
	static double importance(String pmml, String field) {
		Matcher m = Pattern.compile("<MiningField[^>]*name=\"" + field + "\"[^>]*>").matcher(pmml);
		m.find();
		Matcher v = Pattern.compile("importance=\"([^\"]*)\"").matcher(m.group());
		v.find();
		return Double.parseDouble(v.group(1));
	}

	@Test
	public void importanceIsTheShareOfSquaredChanges() throws Exception {
		// pairs (1,0)-(2,1) and (0,4)-(3,3), the record with a missing x2 left out: x1 changes y by
		// 2 * 1 and 2 * 3, x2 by 1 and 1, each way of a pair, so x1 has 2 * (4 + 36) = 80, x2 has 4
		String pmml = run("x1:c,x2:c\n1,0\n2,1\n5,\n0,4\n3,3");
		// The two shares sum to 1, because each is one field's squared changes over the total of
		// 84.
		assertEquals(80.0 / 84, importance(pmml, "x1"), 1e-9);
		assertEquals(4.0 / 84, importance(pmml, "x2"), 1e-9);
	}

	@Test
	public void directorGivesTheSameImportance() throws Exception {
		// The director must reach the same 80 / 84 and 4 / 84 as the stream route on identical
		// input.
		String pmml = direct("x1:c,x2:c\n1,0\n2,1\n5,\n0,4\n3,3");
		assertEquals(80.0 / 84, importance(pmml, "x1"), 1e-9);
		assertEquals(4.0 / 84, importance(pmml, "x2"), 1e-9);
	}

	@Test
	public void fewerThanTwoPairsAreRefused() {
		// Three complete records pair as (1,0)-(2,1) with (0,4) left over, which gives one pair,
		// fewer than two.
		Throwable e = assertThrows(Throwable.class, () -> run("x1:c,x2:c\n1,0\n2,1\n0,4"));
		// The code is checked on the first ACException in the cause chain, since the framework may
		// wrap it.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				assertEquals("AEQPI0002E", ((ACException) t).getLocMsg().getCode());
				return;
			}
		}
		fail(e.toString());
	}
}
