/*
 * Checks TSDPOutput, which parses a JSON description of prepared time-series data. The tests cover
 * its field names and flags, and the DateTimeConvertor it builds from the time settings and listed
 * time values, for a monthly date series and for cyclic periods. The last test runs
 * FieldRecordIterator over in-memory records. It checks that each series is keyed by the encoder
 * codes of its dimension fields and that a record with an unknown category is dropped.
 */
package com.qualara.ac.actimeseries.meta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;
import com.qualara.datarecord.StringVal;

/**
 * Reads the output of the time-series data preparation as the later time-series components do, and
 * the series records that go with it.
 */
class TSDPOutputTest {

	/**
	 * Wraps the JSON text in a UTF-8 byte stream; every test passes the same two boolean flags.
	 */
	private static TSDPOutput output(String json) {
		return new TSDPOutput(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), true, true);
	}

	/**
	 * Whole days since 1970-01-01, not seconds.
	 */
	private static double days(int year, int month, int day) {
		return LocalDate.of(year, month, day).toEpochDay();
	}

	@Test
	void monthlyDatesGiveTheirConvertor() {
		TSDPOutput out = output("{\"fieldName\":{\"dimFieldNameList\":[\"region\"],\"metricFieldName\":\"metric\","
				+ "\"valuesFieldName\":\"values\"},\"settings\":{\"encodeSeriesID\":true,\"timeInterval\":\"MONTH\","
				+ "\"increments\":1},\"output\":{\"timeFormat\":\"date\",\"timeVariable\":[" + days(2024, 1, 31) + ","
				+ days(2024, 2, 29) + "," + days(2024, 3, 31) + "]}}");
		assertEquals(Arrays.asList("region"), out.getDimFields());
		assertEquals("values", out.getValueField());
		assertTrue(out.getEncodeFlag());
		// The timeFormat "date" gives Date storage.
		assertEquals(VariableStorage.Date, out.getDateTimeStorage());
		DateTimeConvertor convertor = out.getDateTimeConvertor();
		// the dates are in days, the convertor in seconds
		assertEquals(3, convertor.getNumOfPoints());
		double feb29 = LocalDate.of(2024, 2, 29).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
		// February 29 is the second listed time, so it is index 1; one day later is not a listed
		// point, which gives -1 and an invalid time.
		assertEquals(1, convertor.mapTime2Index(feb29));
		assertEquals(-1, convertor.mapTime2Index(feb29 + 24 * 3600));
		assertFalse(convertor.isValid(feb29 + 24 * 3600));
	}

	@Test
	void cyclicPeriodsStepThroughTheirLevels() {
		// levels 1..3 and 0..10 in steps of 5: (2, 5) is code 1 * 3 + 1 = 4; two steps on is
		// code 6, that is (3, 0)
		TSDPOutput out = output("{\"fieldName\":{},\"settings\":{\"timeInterval\":\"CYCLIC_PERIOD\","
				+ "\"cyclicRanges\":[[1,3,1],[0,10,5]]},\"output\":{\"timeFormat\":\"CYCLIC_PERIOD\",\"timeVariable\":[4,8]}}");
		DateTimeConvertor convertor = out.getDateTimeConvertor();
		// Codes 4 through 8 give 5 points; index 0 is code 4, (2, 5), and index 2 is code 6, (3,
		// 0), where the second range wraps from 10 back to 0.
		assertEquals(5, convertor.getNumOfPoints());
		// The normalizer turns a convertor time back into one level per cyclic range.
		DateTimeNormalizer normalizer = new DateTimeNormalizer(convertor.getConvertorSettings(), VariableStorage.Integer);
		assertArrayEquals(new double[] { 2, 5 }, normalizer.back2NonStdDateTime(convertor.mapIndex2Time(0)));
		assertArrayEquals(new double[] { 3, 0 }, normalizer.back2NonStdDateTime(convertor.mapIndex2Time(2)));
	}

	@Test
	void seriesRecordsAreIdentifiedByTheirEncodedDimensions() {
		// Each dimension variable gets a categorical encoder whose list order fixes the codes:
		// north 0, south 1, sales 0 and cost 1.
		Variable region = new Variable() {
			{
				name = "region";
			}
		};
		region.setEncoder(new CategoricalEncoder(Arrays.<DataVal>asList(new StringVal("north"), new StringVal("south"))));
		Variable metric = new Variable() {
			{
				name = "metric";
			}
		};
		metric.setEncoder(new CategoricalEncoder(Arrays.<DataVal>asList(new StringVal("sales"), new StringVal("cost"))));
		// The third, plain variable sits at position 2, the index passed below for the list of
		// series values.
		VarList varList = new VarList(Arrays.asList(region, metric, new Variable()));
		// a region that the encoder does not know belongs to no series
		final Iterator<Record> records = Arrays.<Record>asList(
				new RecordUtils.ListValsRecord(Arrays.<DataVal>asList(new StringVal("east"), new StringVal("sales"),
						new ListVal(DataVal.DataType.REAL, Arrays.<DataVal>asList(new RealVal(1), new RealVal(2))))),
				new RecordUtils.ListValsRecord(Arrays.<DataVal>asList(new StringVal("south"), new StringVal("sales"),
						new ListVal(DataVal.DataType.REAL, Arrays.<DataVal>asList(new RealVal(1.5), RealVal.makeNull()))))).iterator();
		// Feeds the two in-memory records one by one and reports zero progress.
		RecordIterator it = new RecordIterator() {
			public boolean hasNext() {
				return records.hasNext();
			}

			public Record next() {
				return records.next();
			}

			public float getProgress() {
				return 0;
			}
		};
		// Columns 0 and 1 are the dimensions and column 2 the values; the "east" record is
		// skipped, so the first series returned is south with sales.
		FieldRecordIterator series = new FieldRecordIterator(varList, it, new int[] { 0, 1 }, 2, false);
		FieldRecord record = series.next();
		// The ID joins the codes with a dash, south (1) and then sales (0).
		assertEquals(new FieldID("1-0"), record.getFieldID());
		assertEquals("1-0", record.getFieldID().toString());
		// The null entry in the values list comes back as NaN.
		assertArrayEquals(new double[] { 1.5, Double.NaN }, record.getSeriesData());
		assertFalse(series.hasNext());
		// An asterisk in place of a code marks a wildcard ID, and a fully coded ID has none.
		assertTrue(new FieldID("1-*").hasWildcard());
		assertFalse(record.getFieldID().hasWildcard());
	}
}
