/*
 * Runs the SDC component over a six-field model and two records, with its map and reduce
 * components deployed alongside, and checks the output. The listed inputs must be merged into a
 * continuous and a categorical list field, and the mapped flag must become a list holding its name
 * when set. Fields that are not listed must come first, and a JSON entry in the output container
 * must name the subfields of each list field. A second test maps a continuous field and expects a
 * failure carrying a message code.
 */
package com.qualara.ac.sdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The SDC job through the framework's stream executor: scale fields and categorical fields merged
 * into list fields, flag fields mapped to the list of their names.
 */
public class SDCComponentTest {

	/** x1, x2 scale, c1, c2 nominal without values, f a 0/1 flag, id not merged */
	static DataModel model() {
		return new DataModel() {
			{
				// Of these fields, only the flag gets valid values, "0" and "1", through its base
				// field content; c1 and c2 are left without values.
				Field flag = new Field("f", Measure.FLAG, Storage.STRING, Role.INPUT) {
					{
						baseFieldContent = new BaseFieldContent.Builder().setValues(new ValidValues.Builder()
								.setValidValues(Arrays.asList(new ValidValue.Builder().setValue("0").build(),
										new ValidValue.Builder().setValue("1").build()))
								.build()).build();
					}
				};
				// The field order must match the positions in the row arrays below: x1, x2, c1,
				// c2, f, id.
				fields = new Fields(new Field("x1", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
						new Field("x2", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
						new Field("c1", Measure.NOMINAL, Storage.STRING, Role.INPUT),
						new Field("c2", Measure.NOMINAL, Storage.STRING, Role.INPUT), flag,
						new Field("id", Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
			}
		};
	}

	static List<Record> rows(final Object[]... rows) {
		List<Record> out = new ArrayList<Record>();
		for (final Object[] row : rows) {
			out.add(new Record() {
				public DataVal getField(int pos) {
					// A Double becomes a RealVal and anything else is cast to String, so an
					// Integer in a row would throw ClassCastException; that is why id is written
					// as 10.0.
					return row[pos] instanceof Double ? new RealVal((Double) row[pos]) : new StringVal((String) row[pos]);
				}

				public int getNumFields() {
					return row.length;
				}
			});
		}
		return out;
	}

	/**
	 * Builds the two list parameters: the fields to merge and the fields to map.
	 */
	static Parameters params(String[] inputs, String[] maps) {
		return new Parameters(new Parameter("inputFieldList", list(inputs)), new Parameter("mapFieldList", list(maps)));
	}

	static ListParamValue list(String... names) {
		StringParamValue[] values = new StringParamValue[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = new StringParamValue(names[i]);
		}
		return new ListParamValue(values);
	}

	static ComponentOutput run(Parameters params) throws Exception {
		// The flag f is "1" in the first record and "0" in the second, and c1 and c2 swap a and b
		// between the two.
		List<Record> data = rows(new Object[] { 1.0, 2.0, "a", "b", "1", 10.0 },
				new Object[] { 3.0, 4.0, "b", "a", "0", 20.0 });
		// There is no input container; the map and reduce components are deployed so the component
		// can run them.
		return StreamRun.run(new SDCComponent(), params, StreamRun.channel(model(), data), null,
				new SDCMapComponent(), new SDCReduceComponent());
	}

	@Test
	public void fieldsAreMergedIntoListFields() throws Exception {
		ComponentOutput out = run(params(new String[] { "x1", "x2", "c1", "c2" }, new String[] { "f" }));

		// the categories of c1 and c2 are found by the computing job: both {a, b}, so one group
		RecordChannel channel = out.getRecordChannels().next();
		List<Record> records = new ArrayList<Record>();
		for (RecordIterator it = channel.getRecordIterator(); it.hasNext();) {
			records.add(it.next());
		}
		assertEquals(2, records.size());
		// Each record reads id, then the continuous list, then the categorical list, then the flag
		// list: f = "1" gives [f] and f = "0" gives [].
		assertEquals("10.0|[1.0,2.0]|[a,b]|[f]", text(records.get(0)));
		assertEquals("20.0|[3.0,4.0]|[b,a]|[]", text(records.get(1)));
		DataModel model = channel.getDataModel();
		// The output model mirrors the record layout: the untouched id first, then the two list
		// fields.
		assertEquals("id", model.getFields().getField(0).getName());
		assertEquals("conListField", model.getFields().getField(1).getName());
		assertEquals("catListField", model.getFields().getField(2).getName());

		ReadableContainer container = out.getContainerChannel().getContainerIterator().next();
		container.open();
		// Whitespace is stripped before the comparison, so only the JSON content is checked, not
		// its layout.
		assertEquals("{\"subFieldsForEachListField\":{\"conListField\":[\"x1\",\"x2\"],\"catListField\":[\"c1\",\"c2\"]}}",
				read(container.getEntry("SDCOutput.json").getData()).replaceAll("\\s", ""));
	}

	@Test
	public void mappedFieldMustBeAFlag() {
		// x2 is continuous with no flag values, so mapping it must be refused.
		Throwable e = assertThrows(Throwable.class, () -> run(params(new String[] { "x1" }, new String[] { "x2" })));
		StringBuilder messages = new StringBuilder();
		// The code is searched for in every message along the cause chain.
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQDE2004E"), messages.toString());
	}

	/**
	 * Joins the string form of each field with "|", with no separator before the first field.
	 */
	static String text(Record r) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < r.getNumFields(); i++) {
			b.append(i > 0 ? "|" : "").append(r.getField(i));
		}
		return b.toString();
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// transferTo copies the stream to its end, and the bytes are decoded as UTF-8.
		in.transferTo(bos);
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}
}
