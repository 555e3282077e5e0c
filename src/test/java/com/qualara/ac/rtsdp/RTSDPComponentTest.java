/*
 * Checks the RTSDP component, with its map and reduce components, against a small TSDP-shaped
 * input. The input is records of region, metric name and a list of three monthly values, plus a
 * JSON container describing those field names, the monthly time settings and the output's time
 * points. run renders the single output channel as comma-joined lines, header first, so a test can
 * compare whole tables. The expected table has one record per region and month, a column per
 * metric, a derived time label and a flag for months after the container's last time point.
 * Without a container the job must fail with AEQTD9001E.
 */
package com.qualara.ac.rtsdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The RTSDP job through the framework's stream executor: series records of a TSDP output turned
 * back into one record a month, the metrics side by side.
 */
public class RTSDPComponentTest {

	/** region, Metric (sales, cost), Values: a list of 3 months */
	static DataModel model() {
		// Anonymous subclasses set protected fields in instance initializers. Metric is a nominal
		// string limited to sales and cost, Values is a real list with an element count of 3, and
		// region is a plain nominal string.
		return new DataModel() {
			{
				Field metric = new Field("Metric", Measure.NOMINAL, Storage.STRING, Role.INPUT) {
					{
						baseFieldContent = new BaseFieldContent.Builder().setValues(new ValidValues.Builder()
								.setValidValues(Arrays.asList(new ValidValue.Builder().setValue("sales").build(),
										new ValidValue.Builder().setValue("cost").build()))
								.build()).build();
					}
				};
				Field values = new Field("Values", Measure.CONTINUOUS, Storage.REAL, Role.INPUT) {
					{
						structure = Structure.LIST;
						elementCount = 3;
					}
				};
				fields = new Fields(new Field("region", Measure.NOMINAL, Storage.STRING, Role.INPUT), metric, values);
			}
		};
	}

	/**
	 * Values are placed in the model's field order (region, Metric, Values), since getField is
	 * read by position.
	 */
	static Record row(final String region, final String metric, double... values) {
		List<DataVal> list = new ArrayList<DataVal>();
		for (double v : values) {
			list.add(new RealVal(v));
		}
		final DataVal[] fields = { new StringVal(region), new StringVal(metric), new ListVal(DataVal.DataType.REAL, list) };
		return new Record() {
			public DataVal getField(int pos) {
				return fields[pos];
			}

			public int getNumFields() {
				return fields.length;
			}
		};
	}

	/** TSDP output of months from 2020-01 (18262 days) to 2020-02 (18293 days) */
	static ContainerChannel tsdpOutput() {
		// These names must match the model's fields: region is the only dimension, and Metric and
		// Values are the metric and values fields.
		JSONObject names = new JSONObject();
		names.put("dimFieldNameList", Arrays.asList("region"));
		names.put("metricFieldName", "Metric");
		names.put("valuesFieldName", "Values");
		// Monthly steps of 1 are read from the field named date, with no cyclic fields and series
		// IDs left unencoded.
		JSONObject settings = new JSONObject();
		settings.put("dateTimeField", "date");
		settings.put("cyclicFieldList", new ArrayList<String>());
		settings.put("encodeSeriesID", false);
		settings.put("timeInterval", "MONTH");
		settings.put("increments", 1);
		JSONObject output = new JSONObject();
		output.put("timeFormat", "date");
		// These are day counts since the epoch. For example, 18262 × 86400 = 1,577,836,800
		// seconds, which the output prints as 1.5778368E9.
		output.put("timeVariable", Arrays.asList(18262.0, 18293.0));
		JSONObject inner = new JSONObject();
		// The input data model is carried as XML text under innerUsedInfo.
		inner.put("inputDataModel", model().toXmlString());
		JSONObject json = new JSONObject();
		json.put("fieldName", names);
		json.put("settings", settings);
		json.put("output", output);
		json.put("innerUsedInfo", inner);
		return StreamRun.container("TSDPOutput.json", json.toString());
	}

	static List<String> run(ContainerChannel container) throws Exception {
		// East has both metrics but west has only sales, so west's cost column must come out
		// empty.
		List<Record> data = Arrays.asList(row("east", "sales", 1, 2, 3), row("east", "cost", 4, 5, 6),
				row("west", "sales", 7, 8, 9));
		// 2 values an emit over 2 metrics: blocks of one month each
		Parameters params = new Parameters(Parameter.makeIntParam("numOfValuesPerEmit", 2),
				Parameter.makeBoolParam("exportFutureFlag", true), Parameter.makeBoolParam("isDeriveTimeField", true));
		// Only the first record channel of the stream's output is read.
		RecordChannel out = StreamRun.run(new RTSDPComponent(), params, StreamRun.channel(model(), data), container,
				new RTSDPMapComponent(), new RTSDPReduceComponent()).getRecordChannels().next();
		List<String> lines = new ArrayList<String>();
		StringBuilder header = new StringBuilder();
		for (Field f : out.getDataModel().getFields()) {
			header.append(header.length() > 0 ? "," : "").append(f.getName());
		}
		lines.add(header.toString());
		// Each record becomes one line. A null field becomes an empty string and any other field
		// its underlying value's text, so reals appear as Double.toString gives them, such as 1.0
		// or 1.5778368E9.
		for (RecordIterator it = out.getRecordIterator(); it.hasNext();) {
			Record r = it.next();
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < r.getNumFields(); i++) {
				DataVal v = r.getField(i);
				b.append(i > 0 ? "," : "").append(v.isNull() ? "" : v.getUnderlyingValue());
			}
			lines.add(b.toString());
		}
		return lines;
	}

	/**
	 * The third month follows the second by 29 days: (18293 + 29) × 86400 = 1,583,020,800, printed
	 * as 1.5830208E9. It lies past the container's last time point, so it gets FutureFlag 1.
	 */
	@Test
	public void seriesAreTransposedToOneRecordAMonth() throws Exception {
		// 2020-01-01, 02-01 and 03-01 in seconds; March lies after the TSDP's last month
		assertEquals(Arrays.asList("region,date,DerivedTime,sales,cost,FutureFlag",
				"east,1.5778368E9,2020-01,1.0,4.0,0", "east,1.5805152E9,2020-02,2.0,5.0,0",
				"east,1.5830208E9,2020-03,3.0,6.0,1",
				"west,1.5778368E9,2020-01,7.0,,0", "west,1.5805152E9,2020-02,8.0,,0",
				"west,1.5830208E9,2020-03,9.0,,1"), run(tsdpOutput()));
	}

	@Test
	public void inputContainerIsRequired() {
		// With no container the run must fail, and the code is searched for in the messages joined
		// along the cause chain.
		Throwable e = assertThrows(Throwable.class, () -> run(null));
		StringBuilder messages = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQTD9001E"), messages.toString());
	}
}
