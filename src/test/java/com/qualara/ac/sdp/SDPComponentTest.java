/*
 * Runs the SDP, RA and RRA components end to end through StreamRun on eight synthetic records,
 * then reads back the JSON output container and the filtered record channel to check which fields
 * each job keeps. model builds the data model and data builds records whose values follow the same
 * field order. run wires a component, its reducer, the RRA map component and the field filter map
 * and reduce pair into one stream. output and records pull the two kinds of result back out. The
 * last test runs SDP on a model whose nominal field lists no valid values and expects a given
 * message code somewhere in the cause chain.
 */
package com.qualara.ac.sdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.ac.sdp.ra.RAComponent;
import com.qualara.ac.sdp.ra.RAReduceComponent;
import com.qualara.ac.sdp.rra.RRAComponent;
import com.qualara.ac.sdp.rra.RRAMapComponent;
import com.qualara.ac.sdp.rra.RRAReduceComponent;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The SDP jobs through the framework's stream executor. Target y = 1..8; x1 = y with neighbours
 * swapped (r = 38/42, p about 0.002); x2 = 10 x1, redundant with x1; x3 unrelated (r = 0); c
 * splits y into {1,2,3,5} and {4,6,7,8} (F = 24.5 / (17.5 / 6) = 8.4, p about 0.03) and is not
 * related to x1 (F = 12.5 / (29.5 / 6), p about 0.16).
 */
public class SDPComponentTest {

	/**
	 * Columns of the test records: row i is Y[i], X1[i], 10 * X1[i], X3[i], C[i], in the field
	 * order set in model.
	 */
	static final double[] Y = { 1, 2, 3, 4, 5, 6, 7, 8 };
	static final double[] X1 = { 2, 1, 4, 3, 6, 5, 8, 7 };
	/**
	 * Centred on 1.5 this gives -0.5, 0.5, 0.5, -0.5 twice, and its products with Y minus 4.5
	 * (1.75, -1.25, -0.75, 0.25, -0.25, 0.75, 1.25, -1.75) sum to 0, hence r = 0.
	 */
	static final double[] X3 = { 1, 2, 2, 1, 1, 2, 2, 1 };
	static final String[] C = { "a", "a", "a", "b", "a", "b", "b", "b" };

	/**
	 * withCategories decides whether c carries the valid values a and b; without them c is a
	 * nominal field with no listed categories, the case the refusal test depends on.
	 */
	static DataModel model(boolean withCategories) {
		// The instance initializer of an anonymous subclass assigns baseFieldContent after the
		// Field constructor has run.
		final Field c = withCategories ? new Field("c", Measure.NOMINAL, Storage.STRING, Role.INPUT) {
			{
				baseFieldContent = new BaseFieldContent.Builder().setValues(new ValidValues.Builder()
						.setValidValues(Arrays.asList(new ValidValue.Builder().setValue("a").build(),
								new ValidValue.Builder().setValue("b").build()))
						.build()).build();
			}
		} : new Field("c", Measure.NOMINAL, Storage.STRING, Role.INPUT);
		return new DataModel() {
			{
				// y is the only TARGET field; x1, x2, x3 and c are inputs, and this order must
				// match the value order built in data.
				fields = new Fields(new Field("y", Measure.CONTINUOUS, Storage.REAL, Role.TARGET),
						new Field("x1", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
						new Field("x2", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
						new Field("x3", Measure.CONTINUOUS, Storage.REAL, Role.INPUT), c);
			}
		};
	}

	static List<Record> data() {
		List<Record> out = new ArrayList<Record>();
		for (int i = 0; i < Y.length; i++) {
			// x2 is computed as 10 * X1[i], so it correlates perfectly with x1 and is the field
			// expected to be flagged redundant.
			final DataVal[] values = { new RealVal(Y[i]), new RealVal(X1[i]), new RealVal(10 * X1[i]),
					new RealVal(X3[i]), new StringVal(C[i]) };
			out.add(new Record() {
				// Indexes straight into the captured array, so a position means the same field as
				// in model.
				public DataVal getField(int pos) {
					return values[pos];
				}

				public int getNumFields() {
					return values.length;
				}
			});
		}
		return out;
	}

	static ComponentOutput run(AnalyticComponent component, Parameters params, boolean withCategories,
			AnalyticComponent reducer) throws Exception {
		// The same RRAMapComponent and field filter pair are used for all three jobs; only the
		// component under test and its reducer change. The fourth argument is passed as null.
		return StreamRun.run(component, params, StreamRun.channel(model(withCategories), data()), null,
				new RRAMapComponent(), reducer, new FieldFilterMapComponent(), new FieldFilterReduceComponent());
	}

	static JSONObject output(ComponentOutput out, String entry) throws Exception {
		// Only the first container of the output is read, and it is opened before its entry is
		// fetched.
		ReadableContainer container = out.getContainerChannel().getContainerIterator().next();
		container.open();
		// The named entry is parsed as JSON and only its output object is returned, so tests index
		// from there.
		return (JSONObject) JSONObject.parse(container.getEntry(entry).getData()).get("output");
	}

	/** @return the names of the fields of the records, then the number of records */
	static List<Object> records(ComponentOutput out) {
		// Only the first record channel is used. Field names come from its data model; the loop
		// calls next just to advance and count the records.
		RecordChannel channel = out.getRecordChannels().next();
		List<Object> result = new ArrayList<Object>();
		for (Field f : channel.getDataModel().getFields()) {
			result.add(f.getName());
		}
		int n = 0;
		for (RecordIterator it = channel.getRecordIterator(); it.hasNext(); it.next()) {
			n++;
		}
		result.add(n);
		return result;
	}

	@Test
	public void sdpKeepsTheModelingFieldsOfTheTarget() throws Exception {
		// isRunRRA is set so the SDP output also holds the RRA section read below.
		ComponentOutput out = run(new SDPComponent(), new Parameters(Parameter.makeBoolParam("isRunRRA", true)), true,
				new SDPReduceComponent());
		JSONObject insight = (JSONObject) ((List<?>) ((JSONObject) output(out, "SDPOutput.json").get("RRA"))
				.get("insightForEachTarget")).get(0);
		assertEquals(Arrays.asList("x1", "x2", "c"), insight.get("rankedExploreFields"));
		// x2 drops out of the modeling fields as redundant with x1, and differenceRank holds
		// exactly that dropped field.
		assertEquals(Arrays.asList("x1", "c"), insight.get("rankedModelingFields"));
		assertEquals(Arrays.asList("x2"), insight.get("differenceRank"));
		JSONObject x1 = (JSONObject) ((List<?>) insight.get("redundantInsights")).get(0);
		assertEquals(Arrays.asList("x2"), x1.get("highCorFields"));
		// The filtered records keep the target y plus the modeling fields, and all 8 rows.
		assertEquals(Arrays.asList("y", "x1", "c", 8), records(out));
	}

	@Test
	public void raKeepsTheRelevantFields() throws Exception {
		// RA runs with no parameters and only reports relevance, so x2 stays both in its list and
		// in the filtered records.
		ComponentOutput out = run(new RAComponent(), new Parameters(), true, new RAReduceComponent());
		JSONObject ra = (JSONObject) ((List<?>) output(out, "RAOutput.json").get("RA")).get(0);
		assertEquals("y", ra.get("targetName"));
		assertEquals(Arrays.asList("x1", "x2", "c"), ra.get("relevantFields"));
		assertEquals(Arrays.asList("y", "x1", "x2", "c", 8), records(out));
	}

	@Test
	public void rraWritesTheRedundantPairs() throws Exception {
		// x3 is listed as an input as well, yet it is absent from totalExploreFields; the only
		// redundant pair is x1 with x2.
		Parameters params = new Parameters(new Parameter("inputFieldList",
				new ListParamValue(new StringParamValue("x1"), new StringParamValue("x2"), new StringParamValue("x3"))));
		JSONObject rra = (JSONObject) output(run(new RRAComponent(), params, true, new RRAReduceComponent()),
				"RRAOutput.json").get("RRA");
		assertEquals(Arrays.asList("x1", "x2"), rra.get("totalExploreFields"));
		assertEquals(Arrays.asList(Arrays.asList("x1", "x2")), rra.get("redundantPairs"));
	}

	@Test
	public void categoricalFieldWithoutCategoriesIsRefused() {
		// Throwable is caught and the messages of the whole cause chain are joined, so the code is
		// found at whatever depth the executor wraps it.
		Throwable e = assertThrows(Throwable.class,
				() -> run(new SDPComponent(), new Parameters(), false, new SDPReduceComponent()));
		StringBuilder messages = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQAC0006E"), messages.toString());
	}
}
