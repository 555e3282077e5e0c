/*
 * Runs SRComponent through StreamRun on small nominal tables and parses the single XML document it
 * writes, checking report attributes with XPath against statistics worked by hand in the comments.
 * input builds a data model and records from string rows, treating only a field named y as
 * continuous and real and every other field as nominal strings. run feeds DATA through input,
 * reads the first output container and parses its first entry. get and num evaluate XPath
 * expressions as a string or a number. The tests cover a continuous target, the thresholdL and
 * thresholdK limits on pair tests, a categorical target and an unknown target name.
 */
package com.qualara.ac.smartreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The smart reports job through the framework's stream executor, checked against tests worked out
 * by hand.
 */
public class SRComponentTest {

	/** x, z, w nominal, y continuous; y = 1.5 / 6.5 by x plus 0.5 by z, so only x has an effect */
	static final String[][] DATA = { { "a", "u", "p", "1" }, { "a", "v", "q", "3" }, { "a", "u", "q", "2" },
			{ "a", "v", "p", "2" }, { "b", "u", "p", "6" }, { "b", "v", "q", "8" }, { "b", "u", "q", "7" },
			{ "b", "v", "p", "7" } };

	/**
	 * Every field gets Role.INPUT, so the target is chosen only by the targetField parameter. The
	 * name y decides both the measure and storage in the model and, in getField, whether the
	 * string is parsed as a number.
	 */
	static RecordChannel input(final String[][] rows, final String... names) {
		DataModel model = new DataModel() {
			{
				Field[] f = new Field[names.length];
				for (int i = 0; i < names.length; i++) {
					boolean cont = names[i].equals("y");
					f[i] = new Field(names[i], cont ? Measure.CONTINUOUS : Measure.NOMINAL,
							cont ? Storage.REAL : Storage.STRING, Role.INPUT);
				}
				fields = new Fields(f);
			}
		};
		List<Record> records = new ArrayList<Record>();
		for (final String[] row : rows) {
			records.add(new Record() {
				public DataVal getField(int pos) {
					// Parses on every call rather than once; a y entry that is not a number throws
					// NumberFormatException only when that field is read.
					return names[pos].equals("y") ? new RealVal(Double.parseDouble(row[pos])) : new StringVal(row[pos]);
				}

				public int getNumFields() {
					// The count comes from the row, so each row must have as many entries as there
					// are names.
					return row.length;
				}
			});
		}
		return StreamRun.channel(model, records);
	}

	static Document run(Parameters params) throws Exception {
		// Passes null as the last argument and reads only the first container of the output.
		ReadableContainer c = StreamRun.run(new SRComponent(), params, input(DATA, "x", "z", "w", "y"), null)
				.getContainerChannel().getContainerIterator().next();
		c.open();
		// Takes the first name of the entry set, so the output is expected to hold its XML as one
		// entry.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(c.getEntry(c.getEntriesSet().iterator().next()).getData());
	}

	static String get(Document doc, String xpath) throws Exception {
		// XPathConstants.STRING yields an empty string when nothing matches, and num then fails on
		// Double.parseDouble of that empty string.
		return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING);
	}

	static double num(Document doc, String xpath) throws Exception {
		return Double.parseDouble(get(doc, xpath));
	}

	@Test
	public void significantOneWayReportOfContinuousTarget() throws Exception {
		Document doc = run(new Parameters(Parameter.makeStringParam("targetField", "y")));
		// x: means 2 and 7 around 4.5, SSB = 8 * 2.5^2 = 50, SSW = 4 on 6 df: F = 50 / (4 / 6) = 75
		assertEquals(1, num(doc, "count(//OneWayReports/Report)"));
		assertEquals("x", get(doc, "//OneWayReports/Report/@fields"));
		assertEquals(75, num(doc, "//OneWayReports/Report/@statistic"), 1e-9);
		// df2 is 8 records less 2 groups of x.
		assertEquals(6, num(doc, "//OneWayReports/Report/@df2"), 1e-9);
		// etaSquare is SSB over the total sum of squares, 50 + 4 = 54.
		assertEquals(50.0 / 54, num(doc, "//OneWayReports/Report/@etaSquare"), 1e-9);
		assertTrue(num(doc, "//OneWayReports/Report/@pValue") < 1e-3);
		// the cell means of x and z add up exactly, so no two-way report; 3 one-way and 3 pair tests
		assertEquals(0, num(doc, "count(//TwoWayReports/Report)"));
		assertEquals(3, num(doc, "//Summary/@oneWayTotal"));
		assertEquals(6, num(doc, "//Summary/@twoWayTotal"));
		// Only x is eligible: z's means 4 and 5 differ by 1 where x's differ by 5.
		assertEquals(1, num(doc, "//Summary/@oneWayEligible"));
	}

	@Test
	public void manyInputsPairOnlyTheTopKOfTheOneWayTests() throws Exception {
		// 3 inputs above thresholdL 2: one-way first, then pairs of its 2 most significant inputs
		Document doc = run(new Parameters(Parameter.makeStringParam("targetField", "y"),
				Parameter.makeIntParam("thresholdL", 2), Parameter.makeIntParam("thresholdK", 2)));
		// thresholdL limits only which inputs go into pairs, so all 3 one-way tests still run.
		assertEquals(3, num(doc, "//Summary/@oneWayTotal"));
		assertEquals(4, num(doc, "//Summary/@twoWayTotal"));
		// x still heads the one-way reports whatever the pairing limit.
		assertEquals("x", get(doc, "//OneWayReports/Report/@fields"));
	}

	@Test
	public void likelihoodRatioReportOfCategoricalTarget() throws Exception {
		// c follows x exactly and is independent of z: G2 = 2 (4 ln 2 + 4 ln 2) on 1 df for x
		String[][] rows = { { "p", "u", "a" }, { "p", "v", "a" }, { "p", "u", "a" }, { "p", "v", "a" },
				{ "q", "u", "b" }, { "q", "v", "b" }, { "q", "u", "b" }, { "q", "v", "b" } };
		// Builds its own three-field table with target c instead of using run, which is fixed to
		// DATA and target y.
		ReadableContainer c = StreamRun.run(new SRComponent(),
				new Parameters(Parameter.makeStringParam("targetField", "c")), input(rows, "x", "z", "c"), null)
				.getContainerChannel().getContainerIterator().next();
		c.open();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(c.getEntry(c.getEntriesSet().iterator().next()).getData());
		// targetType is categorical because c is a nominal string field.
		assertEquals("categorical", get(doc, "//SmartReports/@targetType"));
		assertEquals(1, num(doc, "count(//OneWayReports/Report)"));
		assertEquals("x", get(doc, "//OneWayReports/Report/@fields"));
		// Observed counts are 4, 0, 0, 4 against expected 2 each; empty cells add nothing, so G2 =
		// 2 (4 ln 2 + 4 ln 2) = 16 ln 2, about 11.09.
		assertEquals(16 * Math.log(2), num(doc, "//OneWayReports/Report/@statistic"), 1e-9);
		// df1 = (2 - 1)(2 - 1) = 1 for two categories of x by two of c.
		assertEquals(1, num(doc, "//OneWayReports/Report/@df1"), 1e-9);
	}

	@Test
	public void unknownTargetIsRefusedWithItsMessage() {
		// nope names no field of DATA; the code is searched across the whole cause chain, as in
		// the SDP refusal test.
		Throwable e = assertThrows(Throwable.class,
				() -> run(new Parameters(Parameter.makeStringParam("targetField", "nope"))));
		StringBuilder messages = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQAC0008E"), messages.toString());
	}
}
