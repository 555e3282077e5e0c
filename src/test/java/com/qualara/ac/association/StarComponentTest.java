/*
 * Runs the association-rule star component through StreamExecutor, with its map and reduce
 * components registered in a JarComponentProvider, on the four BASKETS transactions. Each test
 * checks the rules in the StatXML document of the first output container. Support, confidence and
 * lift are checked against counts done by hand, along with field roles, event coordinates and the
 * refusal of an unknown field.
 */
package com.qualara.ac.association;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.descriptives.DescriptivesRun.get;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static com.qualara.ac.descriptives.DescriptivesRun.statXML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.association.wrapper.StarComponent;
import com.qualara.ac.association.wrapper.StarMapComponent;
import com.qualara.ac.association.wrapper.StarReduceComponent;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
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
 * Association rules through the framework's stream executor, on four transactions worked out by
 * hand.
 */
public class StarComponentTest {

	/** bread 3/4, milk 3/4, beer 2/4; bread+milk 2/4, milk+beer 2/4, bread+beer 1/4 */
	public static final String BASKETS = "bread:n,milk:n,beer:n,x:c,y:c\nyes,yes,,0,0\nyes,yes,yes,2,0\nyes,,,4,4\n,yes,yes,0,2";

	private static final double EPS = 1e-9;

	/**
	 * Defaults: all three items as BothFields, MinSupport 0.3 and MinLift 1.0. The extra
	 * parameters are set after the defaults, which lets a test give BothFields again with another
	 * list.
	 */
	public static Parameters params(double minConfidence, Parameter... more) {
		Parameters p = new Parameters(new Parameter("BothFields", list("bread", "milk", "beer")),
				Parameter.makeRealParam("MinSupport", 0.3), Parameter.makeRealParam("MinConfidence", minConfidence),
				Parameter.makeRealParam("MinLift", 1.0), new Parameter("SameEncoding", new ListParamValue()));
		for (Parameter m : more) {
			p.setParameter(m);
		}
		return p;
	}

	/**
	 * Wraps each name in a StringParamValue; no names gives an empty list.
	 */
	static ListParamValue list(String... names) {
		ParamValue[] v = new ParamValue[names.length];
		for (int i = 0; i < names.length; i++) {
			v[i] = new StringParamValue(names[i]);
		}
		return new ListParamValue(v);
	}

	/** Runs the star component as node "0" of a stream, its map and reduce components deployed. */
	public static ReadableContainer pmml(final Parameters params) throws Exception {
		// The provider works in a new temporary directory and holds the star component together
		// with its map and reduce components.
		final StarComponent component = new StarComponent();
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("star").toString());
		provider.addComponent(component);
		provider.addComponent(new StarMapComponent());
		provider.addComponent(new StarReduceComponent());
		// The stream has one node "0". Its output is connected to the application, and its input
		// is the BASKETS CSV.
		ExecutionStream stream = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "star";
				componentId = "star_";
				parameters = params;
			}
		})).setDataConnections(new DataConnections().connect("0", "application"))
				.setApplicationInputData("0", csv(BASKETS)).build();
		// Only the first container of node 0's output channel is returned.
		return StreamExecutor.newExecutor(stream, new RunExecutionContext(), new AfExecutionConfig(provider))
				.getOutputs().getItem("0").getContainerChannel().getContainerIterator().next();
	}

	@Test
	public void rulesWithSupportConfidenceAndLift() throws Exception {
		// With MinConfidence 0.6, two rules remain. beer -> milk has support 2/4, confidence 2/2 =
		// 1 and lift 1 / (3/4) = 4/3. milk -> beer has confidence 2/3 and lift (2/3) / (2/4) =
		// 4/3.
		Document doc = statXML(pmml(params(0.6)));
		// bread->milk and milk->bread have lift (2/3) / (3/4) < 1; bread+beer is not frequent
		assertEquals(2, num(doc, "count(//AssociationRule)"), EPS);
		String first = "//AssociationRule[1]";
		assertEquals(0.5, num(doc, first + "/@support"), EPS);
		assertEquals(1.0, num(doc, first + "/@confidence"), EPS);
		assertEquals(4.0 / 3, num(doc, first + "/@lift"), EPS);
		// The rule's antecedent id leads to an Itemset, whose ItemRef leads to the Item whose
		// value is checked.
		String ant = get(doc, "//Itemset[@id=" + get(doc, first + "/@antecedent") + "]/ItemRef/@itemRef");
		assertEquals("beer=yes", get(doc, "//Item[@id=" + ant + "]/@value"));
		String second = "//AssociationRule[2]";
		assertEquals(2.0 / 3, num(doc, second + "/@confidence"), EPS);
		assertEquals(4.0, num(doc, "//AssociationModel/@numberOfTransactions"), EPS);
	}

	@Test
	public void consequentsOnlyOfOutputFields() throws Exception {
		// Only bread and milk may be antecedents and only beer a consequent. That leaves milk ->
		// beer, with support 2/4 and confidence 2/3.
		Parameters p = params(0.6, new Parameter("BothFields", list()), new Parameter("InputFields", list("bread", "milk")),
				new Parameter("OutputFields", list("beer")));
		Document doc = statXML(pmml(p));
		// beer -> milk is left out, beer being no input; bread -> beer has support 1/4
		assertEquals(1, num(doc, "count(//AssociationRule)"), EPS);
		assertEquals(2.0 / 3, num(doc, "//AssociationRule/@confidence"), EPS);
		String cons = get(doc, "//Itemset[@id=" + get(doc, "//AssociationRule/@consequent") + "]/ItemRef/@itemRef");
		assertEquals("beer=yes", get(doc, "//Item[@id=" + cons + "]/@value"));
	}

	@Test
	public void eventLocationsOfEachRule() throws Exception {
		// MinConfidence 0.9 keeps only beer -> milk, of confidence 1. The x and y columns of
		// BASKETS are named as event coordinates.
		Parameters p = params(0.9, new Parameter("EventCoordinates", new com.qualara.analyticframework.api.parameters.values.StructParamValue(
				Parameter.makeStringParam("EventLocX", "x"), Parameter.makeStringParam("EventLocY", "y"))));
		Document doc = statXML(pmml(p));
		// beer->milk holds in transactions 2 and 4, at (2, 0) and (0, 2)
		assertEquals(1, num(doc, "count(//AssociationRule)"), EPS);
		// The centroid is the mean of (2, 0) and (0, 2), which is (1, 1).
		assertEquals("1.0 1.0", get(doc, "//AssociationRule/Extension[@name='geoCentroid']/@value"));
		assertEquals(2, num(doc, "//AssociationRule/Extension[@name='geoCount']/@value"), EPS);
	}

	@Test
	public void unknownFieldIsRefusedWithItsMessage() {
		// The field "nope" is not a column of BASKETS.
		Parameters p = params(0.6, new Parameter("BothFields", list("bread", "nope")));
		Throwable e = assertThrows(Throwable.class, () -> pmml(p));
		StringBuilder messages = new StringBuilder();
		// The whole cause chain is searched, since the message code may sit on a wrapped cause
		// rather than on the thrown exception.
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQAR0011E"), messages.toString());
	}
}
