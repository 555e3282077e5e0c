/*
 * Runs the Kaplan-Meier component end to end and checks its XML statistics against values worked
 * out by hand. run puts the top component and its map and reduce components into a provider,
 * builds a stream with the single node "0" fed by the application input, and returns the first
 * container that node outputs. params supplies the fields and the status codes: 1 counts as a
 * failure and 0 as right-censored. statXML parses the container, and num reads single attributes
 * by XPath; the error test walks the cause chain to find an ACException code.
 */
package com.qualara.ac.km;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static com.qualara.ac.descriptives.DescriptivesRun.statXML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.qualara.ac.accode.ACException;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The Kaplan-Meier job through the framework's stream executor, with its map and reduce steps
 * loaded by id, checked against the product-limit estimate worked out by hand.
 */
public class KMComponentTest {

	// group a: events at 1, 2, 3, 5, censored at 2 and 4; group b: events at 2 and 4
	static final String DATA = "t:c,s:c,g:n\n1,1,a\n2,1,a\n2,0,a\n3,1,a\n4,0,a\n5,1,a\n2,1,b\n4,1,b";

	static ReadableContainer run(Parameters params, RecordChannel input) throws Exception {
		final Parameters p = params;
		// Each call creates a new temporary directory for the provider.
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("km").toString());
		provider.addComponent(new KMComponent());
		// The map and reduce components are registered next to the top one so that it can load
		// them by id during the run.
		provider.addComponent(new KMMapComponent());
		provider.addComponent(new KMReduceComponent());
		// An anonymous StreamComponent whose instance initializer sets the inherited fields: node
		// "0" names the top component by module "lta" and component "km_", with p as its
		// parameters.
		ExecutionStream stream = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "lta";
				componentId = "km_";
				parameters = p;
			}
		})).setDataConnections(new DataConnections().connect("0", "application")).setApplicationInputData("0", input)
				.build();
		// Takes output item "0", then its container channel, then the first container that channel
		// yields.
		return StreamExecutor.newExecutor(stream, new RunExecutionContext(), new AfExecutionConfig(provider)).getOutputs()
				.getItem("0").getContainerChannel().getContainerIterator().next();
	}

	static Parameters params(String endField) {
		// The time field is the only varying part, so a test can name a column the data lacks.
		return new Parameters(Parameter.makeStringParam("endField", endField), Parameter.makeStringParam("statusField", "s"),
				new Parameter("groupFields", new ListParamValue(new StringParamValue("g"))),
				new Parameter("definedStatus", new StructParamValue(
						new Parameter("failure", new StructParamValue(new Parameter("points", new ListParamValue(new StringParamValue("1"))))),
						new Parameter("rightCensored", new StructParamValue(new Parameter("points", new ListParamValue(new StringParamValue("0"))))))));
	}

	@Test
	public void productLimitEstimateByGroup() throws Exception {
		Document doc = statXML(run(params("t"), csv(DATA)));
		// In group a, 6 records are at risk at time 1, 5 at time 2, 3 at time 3 (after one failure
		// and one censoring at 2), 2 at time 4 and 1 at time 5.
		String a = "//Partition[@group='g:a']";
		// S(1) = 5/6, S(2) = 5/6 * 4/5 (one of the 5 at risk fails, one is censored), S(3) = 2/3 * 2/3
		assertEquals(5.0 / 6, num(doc, a + "/Time[@value='1.0']/@survival"), 1e-12);
		assertEquals(5, num(doc, a + "/Time[@value='2.0']/@atRisk"), 1e-12);
		assertEquals(1, num(doc, a + "/Time[@value='2.0']/@censored"), 1e-12);
		assertEquals(4.0 / 9, num(doc, a + "/Time[@value='3.0']/@survival"), 1e-12);
		// Time 4 holds only a censoring, so survival stays at 4/9.
		assertEquals(4.0 / 9, num(doc, a + "/Time[@value='4.0']/@survival"), 1e-12);
		// The one record still at risk at time 5 fails, so the estimate drops to 0.
		assertEquals(0, num(doc, a + "/Time[@value='5.0']/@survival"), 1e-12);
		// Greenwood: S(1) sqrt(1 / (6 * 5))
		assertEquals(5.0 / 6 * Math.sqrt(1.0 / 30), num(doc, a + "/Time[@value='1.0']/@stdError"), 1e-12);
		// Both medians match the first time survival reaches 0.5 or less: 4/9 at time 3 for a, and
		// exactly 0.5 at time 2 for b.
		assertEquals(3, num(doc, a + "/Summary/@median"), 1e-12);
		assertEquals(4, num(doc, a + "/Summary/@events"), 1e-12);
		// Group b has 2 at risk at time 2 and 1 of them fails, so S(2) = 1/2.
		assertEquals(0.5, num(doc, "//Partition[@group='g:b']/Time[@value='2.0']/@survival"), 1e-12);
		assertEquals(2, num(doc, "//Partition[@group='g:b']/Summary/@median"), 1e-12);
	}

	@Test
	public void missingTimeFieldIsReported() {
		// "nosuch" is not a column of DATA, so the run fails, and the ACException may be wrapped
		// in other exceptions.
		Throwable e = assertThrows(Throwable.class, () -> run(params("nosuch"), csv(DATA)));
		// Stops at the first ACException in the cause chain; if the chain has none, the loop ends
		// and the test fails with the outer throwable.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				assertEquals("AEQAC0008E", ((ACException) t).getLocMsg().getCode());
				return;
			}
		}
		fail(e.toString());
	}
}
