package com.qualara.ac.complexSampling;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.direct;
import static com.qualara.ac.sampling.util.StreamRun.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.complexSampling.director.ComplexSamplingDirector;
import com.qualara.ac.complexSampling.mapper.ComplexSamplingMapComponent;
import com.qualara.ac.complexSampling.reducer.ComplexSamplingReduceComponent;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the complex sampling director's map and reduce plan as the framework runs it, over records
 * (region, id, freq): region 0 holds ids 1..6 with freq 1, region 1 ids 7..10 with freq 2, region 2
 * ids 11..12 with freq 1.
 */
public class ComplexSamplingDirectorTest {

	static final DataModel MODEL = new DataModel() {
		{
			fields = new Fields(new Field("region", Measure.NOMINAL, Storage.INT, Role.INPUT),
					new Field("id", Measure.CONTINUOUS, Storage.INT, Role.INPUT),
					new Field("freq", Measure.CONTINUOUS, Storage.INT, Role.INPUT));
		}
	};

	static List<Record> data() {
		List<Record> out = new ArrayList<Record>();
		for (int id = 1; id <= 12; id++) {
			final long[] row = { id <= 6 ? 0 : id <= 10 ? 1 : 2, id, id >= 7 && id <= 10 ? 2 : 1 };
			out.add(new Record() {
				public DataVal getField(int pos) {
					return new IntVal(row[pos]);
				}

				public int getNumFields() {
					return 3;
				}
			});
		}
		return out;
	}

	/** @return a stratum of the given region, with samplingCount or samplingRatio and recordCount */
	static ParamValue stratum(long region, Parameter size, Long recordCount) {
		List<Parameter> l = new ArrayList<Parameter>();
		l.add(new Parameter("key", new ListParamValue(new IntParamValue(region))));
		l.add(size);
		if (recordCount != null) {
			l.add(new Parameter("recordCount", new IntParamValue(recordCount)));
		}
		return new StructParamValue(l);
	}

	static List<Record> sample(String keyField, String frequencyField, boolean repeatable, ParamValue... strata)
			throws Exception {
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("rt").toString());
		provider.addComponent(new ComplexSamplingMapComponent());
		provider.addComponent(new ComplexSamplingReduceComponent());
		provider.addDirector(new ComplexSamplingDirector());
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("stratification",
				new StructParamValue(new Parameter("keyFields", new ListParamValue(new StringParamValue(keyField))),
						new Parameter("strata", new ListParamValue(strata)))));
		params.add(new Parameter("randomSeed", new IntParamValue(11)));
		params.add(new Parameter("repeatable", new BoolParamValue(repeatable)));
		if (frequencyField != null) {
			params.add(new Parameter("frequencyField", new StringParamValue(frequencyField)));
		}
		List<Record> out = direct(provider, "complexSampling", "director", new Parameters(params), channel(MODEL, data()));
		for (Record r : out) {
			// the output has the input fields only
			assertEquals(3, r.getNumFields());
		}
		return out;
	}

	/** @return the sum of field 2 (freq) of the records of the region */
	static double weights(List<Record> records, long region) {
		double sum = 0;
		for (Record r : records) {
			sum += r.getField(0).equals(new IntVal(region)) ? ((IntVal) r.getField(2)).getVal() : 0;
		}
		return sum;
	}

	@Test
	void drawsTheCountOfEachStratumInUnitsOfTheFrequency() throws Exception {
		// region 0: 3 of 6 units; region 1: 5 of its 8 units (4 records of freq 2); region 2 has no
		// stratum and is left out; the counts come from the mappers' summary records; the
		// repeatable run gives the same records twice
		ParamValue s0 = stratum(0, new Parameter("samplingCount", new IntParamValue(3)), null);
		ParamValue s1 = stratum(1, new Parameter("samplingCount", new IntParamValue(5)), null);
		List<Record> out = sample("region", "freq", true, s0, s1);
		assertEquals(3.0, weights(out, 0));
		assertEquals(5.0, weights(out, 1));
		assertEquals(column(out, 1), column(sample("region", "freq", true, s0, s1), 1));
		List<Double> ids = column(out, 1);
		assertEquals(ids.size(), ids.stream().distinct().count());
		for (Record r : out) {
			long id = ((IntVal) r.getField(1)).getVal(), region = ((IntVal) r.getField(0)).getVal();
			long w = ((IntVal) r.getField(2)).getVal();
			assertTrue(region == 0 ? id <= 6 && w == 1 : region == 1 && id >= 7 && id <= 10 && w >= 1 && w <= 2,
					id + ":" + w);
		}
	}

	@Test
	void givenRecordCountsAndRatiosTakeTheRecordsAsTheyCome() throws Exception {
		// region 0 all with ratio 1, region 1 two of its 4 records (no frequency field), each count
		// given, so no summary records: a record whose first field is 0 is data
		List<Record> out = sample("region", null, false,
				stratum(0, new Parameter("samplingRatio", new RealParamValue(1.0)), 6L),
				stratum(1, new Parameter("samplingCount", new IntParamValue(2)), 4L));
		assertEquals(8, out.size());
		assertEquals(6.0, weights(out, 0));
		assertEquals(4.0, weights(out, 1));
	}

	@Test
	void aContinuousKeyFieldIsRefused() {
		LocException e = assertThrows(LocException.class, () -> sample("id", null, false,
				stratum(1, new Parameter("samplingCount", new IntParamValue(3)), null)));
		assertEquals("AEQFC3844E", e.getLocMsg().getCode());
		assertEquals("id", e.getLocMsg().getParams()[0]);
	}
}
