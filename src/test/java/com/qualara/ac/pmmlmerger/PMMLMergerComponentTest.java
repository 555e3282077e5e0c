/*
 * Runs the PMML merger component over the basket data with two input PMML documents: the filtered
 * association rules and a transformation PMML built by transforms. It then checks the merged
 * document by XPath. The data type of milk in the second document decides the outcome. "string"
 * agrees with the rules' definition and merges, while "double" must be refused with code
 * AEQPM0000E.
 */
package com.qualara.ac.pmmlmerger;

import static com.qualara.ac.descriptives.DescriptivesRun.get;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static com.qualara.ac.descriptives.DescriptivesRun.statXML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.association.PmmlChannel;
import com.qualara.ac.association.StarComponentTest;
import com.qualara.ac.descriptives.DescriptivesRun;
import com.qualara.ac.rulesfiltering.RulesFilteringComponentTest;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.parameters.Parameters;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The merge of a PMML of association rules with a PMML of transformations, through the stream
 * executor.
 */
public class PMMLMergerComponentTest {

	/**
	 * Tolerance for num, which returns XPath counts as doubles.
	 */
	private static final double EPS = 1e-9;

	/**
	 * Declares three fields and a derived field cents equal to price times 100. Only the dataType
	 * of milk varies between calls.
	 */
	static String transforms(String milkType) {
		return "<PMML xmlns='http://www.dmg.org/PMML-4_2' version='4.2'><DataDictionary numberOfFields='3'>"
				+ "<DataField name='milk' optype='categorical' dataType='" + milkType + "'/>"
				+ "<DataField name='bread' optype='categorical' dataType='string'/><DataField name='price' optype='continuous' dataType='double'/></DataDictionary>"
				+ "<TransformationDictionary><DerivedField name='cents' optype='continuous' dataType='double'>"
				+ "<Apply function='*'><FieldRef field='price'/><Constant>100</Constant></Apply></DerivedField>"
				+ "</TransformationDictionary></PMML>";
	}

	/**
	 * The rules PMML is passed as the first input container and the given document as the second.
	 * The first output container is then parsed as XML.
	 */
	private static Document merge(String second) throws Exception {
		return statXML(StreamRun.run(new PMMLMergerComponent(), new Parameters(),
				DescriptivesRun.csv(StarComponentTest.BASKETS), PmmlChannel.of(PmmlChannel.xml(RulesFilteringComponentTest.RULES), PmmlChannel.xml(second)))
				.getContainerChannel().getContainerIterator().next());
	}

	@Test
	public void fieldsTransformationsAndModelInOneDocument() throws Exception {
		Document doc = merge(transforms("string"));
		// milk and beer of the rules, bread and price; milk is defined alike in both
		assertEquals(4, num(doc, "count(/PMML/DataDictionary/DataField)"), EPS);
		// The merged dictionary's count attribute must read 4, not the 3 declared in the
		// transformation document.
		assertEquals("4", get(doc, "/PMML/DataDictionary/@numberOfFields"));
		assertEquals("price", get(doc, "/PMML/TransformationDictionary/DerivedField[@name='cents']/Apply/FieldRef/@field"));
		assertEquals(2, num(doc, "count(/PMML/AssociationModel/AssociationRule)"), EPS);
	}

	@Test
	public void fieldDefinedTwiceDifferentlyIsRefused() {
		Throwable e = assertThrows(Throwable.class, () -> merge(transforms("double")));
		StringBuilder messages = new StringBuilder();
		// The code is matched in the concatenated messages of the whole cause chain rather than on
		// a typed exception.
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQPM0000E"), messages.toString());
	}
}
