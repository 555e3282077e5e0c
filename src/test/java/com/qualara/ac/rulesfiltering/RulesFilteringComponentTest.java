/*
 * Checks the rules filtering component end to end by running it as a one-node stream through
 * StreamRun, with the four baskets as input records and the two-rule PMML document as the input
 * container. The tests then read the component's output containers in order. With a confidence
 * threshold, the first container must hold only the surviving rule and the second the before and
 * after counts. When an unrelated container comes ahead of the rules, the rules must still be
 * found. When a lift threshold leaves no rule, the run must fail carrying a message code. The
 * XPath helpers from DescriptivesRun pull the numbers and strings out of the XML.
 */
package com.qualara.ac.rulesfiltering;

import static com.qualara.ac.descriptives.DescriptivesRun.get;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static com.qualara.ac.descriptives.DescriptivesRun.statXML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.association.PmmlChannel;
import com.qualara.ac.association.StarComponentTest;
import com.qualara.ac.descriptives.DescriptivesRun;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Rules filtering through the stream executor, on the rules that association rules mined from the
 * four baskets of StarComponentTest: beer -> milk (confidence 1) and milk -> beer (confidence 2/3),
 * both of lift 4/3.
 */
public class RulesFilteringComponentTest {

	/**
	 * Tolerance for num(), which returns doubles even when the XPath expression is a count.
	 */
	private static final double EPS = 1e-9;

	/** The two rules, as association rules writes them. */
	public static final String RULES = "<PMML xmlns='http://www.dmg.org/PMML-4_3' version='4.3'><Header/>"
			+ "<DataDictionary numberOfFields='2'><DataField name='milk' optype='categorical' dataType='string'/>"
			+ "<DataField name='beer' optype='categorical' dataType='string'/></DataDictionary>"
			+ "<AssociationModel functionName='associationRules' numberOfTransactions='4'><MiningSchema>"
			+ "<MiningField name='milk'/><MiningField name='beer'/></MiningSchema>"
			+ "<Item id='1' value='beer=yes'/><Item id='2' value='milk=yes'/>"
			+ "<Itemset id='1'><ItemRef itemRef='1'/></Itemset><Itemset id='2'><ItemRef itemRef='2'/></Itemset>"
			+ "<AssociationRule support='0.5' confidence='0.6666666666666666' lift='1.3333333333333333' antecedent='2' consequent='1'/>"
			+ "<AssociationRule support='0.5' confidence='1.0' lift='1.3333333333333333' antecedent='1' consequent='2'/>"
			+ "</AssociationModel></PMML>";

	/**
	 * Runs the component with the given parameters over the baskets and the RULES container, and
	 * returns the iterator over its output containers.
	 */
	private static ContainerIterator filter(Parameters p) throws Exception {
		return StreamRun.run(new RulesFilteringComponent(), p, DescriptivesRun.csv(StarComponentTest.BASKETS),
				PmmlChannel.of(PmmlChannel.xml(RULES))).getContainerChannel().getContainerIterator();
	}

	@Test
	public void keepsTheRulesAboveTheThresholds() throws Exception {
		// A minimum confidence of 0.9 drops the 2/3 rule and keeps only beer -> milk, whose
		// confidence is 1.0.
		ContainerIterator it = filter(new Parameters(Parameter.makeRealParam("MinConfidence", 0.9),
				Parameter.makeBoolParam("NewStatXML", true)));
		Document doc = statXML(it.next());
		assertEquals(1, num(doc, "count(//AssociationRule)"), EPS);
		assertEquals(1.0, num(doc, "//AssociationRule/@confidence"), EPS);
		// Follows the two id lookups from the rule to its text: the consequent attribute gives the
		// Itemset, whose ItemRef gives the Item id, whose value is the item, so the kept rule must
		// end at milk=yes.
		String cons = get(doc, "//Itemset[@id=" + get(doc, "//AssociationRule/@consequent") + "]/ItemRef/@itemRef");
		assertEquals("milk=yes", get(doc, "//Item[@id=" + cons + "]/@value"));
		// The container after the filtered rules carries the counts: rulesBefore is 2 for both
		// input rules and rulesAfter is 1 for the survivor.
		ReadableContainer stat = it.next();
		Document sx = statXML(stat);
		assertEquals(2, num(sx, "//RulesFiltering/@rulesBefore"), EPS);
		assertEquals(1, num(sx, "//RulesFiltering/@rulesAfter"), EPS);
	}

	@Test
	public void findsTheRulesAfterAContainerWithoutThem() throws Exception {
		// The container channel yields a container named "other" with an empty JSON entry before
		// the rules, so the component has to pass over a container that holds no PMML.
		ContainerIterator it = StreamRun.run(new RulesFilteringComponent(),
				new Parameters(Parameter.makeRealParam("MinConfidence", 0.9)), DescriptivesRun.csv(StarComponentTest.BASKETS),
				PmmlChannel.of(StreamRun.container("other", "{}").getContainerIterator().next(), PmmlChannel.xml(RULES)))
				.getContainerChannel().getContainerIterator();
		// With the same 0.9 threshold as the first test, the same single rule must come out.
		assertEquals(1, num(statXML(it.next()), "count(//AssociationRule)"), EPS);
	}

	@Test
	public void noRuleLeftIsRefusedWithItsMessage() {
		// Both rules have a lift of 4/3, which is below 2.0, so no rule survives and the run must
		// fail.
		Throwable e = assertThrows(Throwable.class, () -> filter(new Parameters(Parameter.makeRealParam("MinLift", 2.0))));
		StringBuilder messages = new StringBuilder();
		// Every message along the cause chain is joined, so the code is found at whatever level of
		// wrapping carries it.
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQRF0002E"), messages.toString());
	}
}
