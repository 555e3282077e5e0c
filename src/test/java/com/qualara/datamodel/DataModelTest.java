/*
 * Builds a data model that uses every storage, measure and role plus every optional part, then
 * checks that it survives writing to and reading from XML and a binary stream as an equal object
 * with identical text. Smaller tests feed hand-written XML to fromXMLString to pin down defaults,
 * the skipping of unknown elements and the failures for a bad storage name or a model with no
 * fields. The dataset summaries are also round-tripped on their own through their statistics XML,
 * and malformed summaries must raise DataModelException with the expected message code. Several
 * tests share fullModel, so any change to it changes what each round trip covers.
 */
package com.qualara.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.Cluster;
import com.qualara.datamodel.dataSummaries.ContinuousStat;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.DiscreteStat;
import com.qualara.datamodel.dataSummaries.DistributionSummary;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.datamodel.dataSummaries.OverallSummaries;
import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataModelTest {

	/**
	 * Takes storage before measure, while the Field constructor takes measure before storage; the
	 * helper reorders them and then sets the content field directly, so passing null leaves the
	 * field with no content.
	 */
	private static Field field(String name, Storage s, Measure m, Role r, BaseFieldContent content) {
		Field f = new Field(name, m, s, r);
		f.baseFieldContent = content;
		return f;
	}

	/**
	 * Reads the arguments as value, label pairs: values("r", "red", "g", "green") gives two valid
	 * values, and an odd count would index past the end at i + 1.
	 */
	private static ValidValues values(String... valueAndLabel) {
		ValidValues.Builder b = new ValidValues.Builder();
		for (int i = 0; i < valueAndLabel.length; i += 2) {
			b.addValidValue(new ValidValue.Builder().setValue(valueAndLabel[i]).setDisplayLabel(valueAndLabel[i + 1]).build());
		}
		return b.build();
	}

	/**
	 * Wraps the categories in a distribution summary marked discrete, the form that the discrete
	 * statistics of a field summary carry.
	 */
	private static DistributionSummary categories(Category... cats) {
		return new DistributionSummary.Builder().setDiscrete(true).setCategories(Arrays.asList(cats)).build();
	}

	/** A model with fields of every storage, measure and role, and every optional part. */
	static DataModel fullModel() {
		Field intField = field("age", Storage.INT, Measure.CONTINUOUS, Role.INPUT, new BaseFieldContent.Builder()
				.setDisplayLabels(Arrays.asList(new DisplayLabel("Age", "en"), new DisplayLabel("Alter", "de")))
				.setRange(new Range.Builder().setMinValue(18L).setMaxValue(99L).build())
				.setMissingValues(new MissingValues(values("-1", "unknown")))
				.setFieldFormat(new FieldFormat(new NumberFormat.Builder().setName("n").setWidth(8).setDecimalPlaces(0)
						.setDecimalSymbol(DecimalSymbol.COMMA).setGroupingSymbol(NumberGroupingSymbol.PERIOD)
						.setFormatType(NumberFormatType.STANDARD).setAlignment(FormatAlignmentType.RIGHT).build()))
				.setModelField(new ModelField("AGE"))
				.setContinuousStatistics(new ContinuousStatistics.Builder().setSumFreqWts(10.0).setSumCompWts(10.0).setMean(40.5).build())
				.build());
		// With null content this field carries only its storage, measure, role and list shape, so
		// the round trip also covers a field without content.
		Field realField = field("scores", Storage.REAL, Measure.ORDINAL, Role.TARGET, null);
		// A list of three elements at depth 1; the geometry field below uses depth 2, so the two
		// list shapes differ.
		realField.structure = Structure.LIST;
		realField.elementCount = 3;
		realField.depth = 1;
		Field stringField = field("colour", Storage.STRING, Measure.NOMINAL, Role.BOTH, new BaseFieldContent.Builder()
				.setValues(values("r", "red", "g", "green"))
				.setValueLabels(new ValueLabels(values("r", "Red")))
				.setDiscreteStatistics(new DiscreteStatistics.Builder()
						.addCategoryFreq(new CategoryFreq.Builder().setCategory("r").setSumFreqWts(3.0).build()).build())
				.build());
		stringField.maxStringLength = 12;
		Field geoField = field("shape", Storage.UNKNOWN, Measure.TYPELESS, Role.NONE, new BaseFieldContent.Builder()
				.setGeoElement(new GeoElement.Builder().setType(GeometryType.POLYGON).setCoordinates(2)
						.setEnvelope(new GeoEnvelope(0, 0, 4.5, 3)).build())
				.build());
		geoField.structure = Structure.LIST;
		geoField.depth = 2;
		Fields fields = new Fields(intField, realField, stringField,
				field("born", Storage.DATE, Measure.FLAG, Role.NONE, null),
				field("at", Storage.TIME, Measure.DISCRETE, Role.RECORD_ID, null),
				field("stamp", Storage.TIMESTAMP, Measure.TYPELESS, Role.INPUT, null),
				geoField);

		// The third count, 5, is what getMissingCount returns in datasetSummariesReadFromStatXml;
		// the continuous part carries two clusters, 18 to 50 and 50 to 99.
		FieldSummary ageSummary = new FieldSummary("age", 90L, 10L, 5L, new ContinuousStat(40.5, 4.0, 0.05,
				new DistributionSummary.Builder().setClusters(Arrays.asList(new Cluster(18, 50, 60), new Cluster(50, 99, 30))).build()), null);
		// The second category passes null as its third value, so the summaries must also write and
		// read back an absent number.
		FieldSummary colourSummary = new FieldSummary("colour", 100L, 0L, 0L, null, new DiscreteStat.Builder().setMode("r")
				.setDistributionSummary(categories(new Category("r", 70, 70.0), new Category("g", 30, null))).build());
		DatasetSummaries summaries = new DatasetSummaries.Builder().setOverallSummaries(new OverallSummaries(100L))
				.setFieldSummaries(new FieldSummaries.Builder().addFieldSummary(ageSummary).addFieldSummary(colourSummary).build())
				.build();

		return new DataModel.Builder()
				.setFieldFormats(new FieldFormats(new FieldFormat(new StringFormat.Builder().setName("s").setWidth(12).build())))
				.setFieldGroups(new FieldGroups.Builder().addFieldGroup(new FieldGroup("g", "age", "colour")).build())
				.setRecordCounts(new RecordCounts.Builder().setUnweightedCounts(100.0).setWeightedCount(100.0).setDroppedCount(0.0).build())
				.setFields(fields)
				.setDataSummaries(summaries)
				.build();
	}

	@Test
	void xmlRoundTripKeepsEveryPart() {
		DataModel dm = fullModel();
		String xml = dm.toXmlString();
		DataModel back = new DataModel();
		// The flag is true here, as in the validation tests, where it makes malformed input raise
		// DataModelValidationException.
		back.fromXMLString(xml, true);

		// The objects and the rewritten text must both be equal, so reading must lose nothing and
		// writing must give the same text each time.
		assertEquals(dm, back);
		assertEquals(xml, back.toXmlString());
		assertEquals(Structure.LIST, back.getFields().getField("shape").getStructure());
		assertEquals(2, back.getFields().getField("shape").getDepth());
		// Positions count from zero in the order given to Fields: age 0, scores 1, colour 2.
		assertEquals(Integer.valueOf(2), back.getFields().getFieldPos("colour"));
	}

	@Test
	void binaryRoundTripReadsBackWhatWasWritten() throws Exception {
		DataModel dm = fullModel();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The drained bytes are read back with readUTF, so drain must write the XML in that
		// length-prefixed form.
		dm.drain(out);
		DataModel back = new DataModel();
		back.fromXMLString(new DataInputStream(new ByteArrayInputStream(out.toByteArray())).readUTF());
		assertEquals(dm, back);

		DataModel fromStream = new DataModel();
		// asBinary, by contrast, must yield the bare UTF-8 bytes of the XML with no length prefix.
		fromStream.fromXMLString(new String(dm.asBinary().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(dm, fromStream);
	}

	@Test
	void fieldWithoutStructureIsPrimitiveAndUnknownStorageFails() {
		DataModel dm = new DataModel();
		// No structure attribute is given, so the field must default to PRIMITIVE; storage names
		// are lower-case words such as "real".
		dm.fromXMLString("<DataModel><Fields><Field name=\"a\" storage=\"real\"/></Fields></DataModel>");
		assertEquals(Structure.PRIMITIVE, dm.getFields().getField("a").getStructure());
		assertEquals(Storage.REAL, dm.getFields().getField("a").getStorage());

		// "float" is no storage name, and even without the validation flag parsing must throw
		// DataModelException.
		assertThrows(DataModelException.class, () -> new DataModel()
				.fromXMLString("<DataModel><Fields><Field name=\"a\" storage=\"float\"/></Fields></DataModel>"));
	}

	@Test
	void unknownElementWithTextIsSkipped() {
		DataModel dm = new DataModel();
		// The reader does not know the Note element, so it and its text must be passed over
		// without affecting the Fields that follow.
		dm.fromXMLString("<DataModel><Note>made by hand</Note><Fields><Field name=\"a\" storage=\"real\"/></Fields></DataModel>");
		assertEquals(Storage.REAL, dm.getFields().getField("a").getStorage());
	}

	@Test
	void writingAModelWithoutFieldsFails() {
		// A model fresh from the no-argument constructor has no fields, and writing it must fail
		// with code AEQJL0002E.
		DataModelException e = assertThrows(DataModelException.class, () -> new DataModel().toXmlString());
		assertEquals(Messages.AEQJL0002E.getCode(), e.getLocMsg().getCode());
	}

	@Test
	void datasetSummariesReadFromStatXml() {
		DataModel dm = fullModel();
		// Serialises only the summaries and parses them with the static reader, which must give an
		// equal object.
		DatasetSummaries summaries = DatasetSummaries.fromXmlString(dm.getDataSummaries().toXmlString());
		assertEquals(dm.getDataSummaries(), summaries);

		FieldSummary age = summaries.getFieldSummaries().getFieldSummary("age");
		assertEquals(0.05, age.getContinuousStatisticsExt().getCoefficientVariation());
		assertEquals(5L, age.getMissingCount());
		FieldSummary colour = summaries.getFieldSummaries().getFieldSummary("colour");
		assertEquals("r", colour.getDiscreteStatisticsExt().getMode());
		Category first = colour.getDiscreteStatisticsExt().getDistributionSummary().getCategories().iterator().next();
		assertEquals(70L, first.getCount());
		// A name with no summary gives null rather than an exception.
		assertEquals(null, summaries.getFieldSummaries().getFieldSummary("other"));
	}

	@Test
	void summariesRejectMissingDistributionAndRepeatedOverall() {
		// A DistributionSummary element with no content inside DiscreteStatisticsExt must be
		// refused.
		assertThrows(DataModelException.class, () -> DatasetSummaries.fromXmlString(
				"<DatasetSummaries><FieldSummaries><FieldSummary fieldName=\"a\"><DiscreteStatisticsExt>"
				+ "<DistributionSummary/></DiscreteStatisticsExt></FieldSummary></FieldSummaries></DatasetSummaries>"));
		DataModelException e = assertThrows(DataModelException.class, () -> DatasetSummaries.fromXmlString(
				"<DatasetSummaries><OverallSummaries/><OverallSummaries/></DatasetSummaries>"));
		// The failure may be wrapped, so the loop walks to the deepest cause, which must be a
		// DataModelException carrying AEQJL0009E.
		Throwable t = e;
		while (t.getCause() != null) {
			t = t.getCause();
		}
		assertEquals(Messages.AEQJL0009E.getCode(), ((DataModelException) t).getLocMsg().getCode());
	}
}
