/*
 * Static helpers that turn the descriptive statistics into outputs and back. A result can be
 * wrapped in a channel of deflated records, read back from such a record, or serialized as a
 * finalizer's shared input. From the field statistics and the data descriptive result, runBDP
 * proposes data preparation rules and stores them in the results' rule list. writeContainers then
 * writes the summaries, per-field statistics, bivariate bins and those rules as one StatXML
 * document. No state is kept between calls: every method works only on what it is passed.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.descriptives.basicdatasummary.BasicDataSummaryRedResult;
import com.qualara.ac.descriptives.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.ac.descriptives.settings.UDPSettings;
import com.qualara.ac.descriptives.statistics.bivariate.ExetremeOutlier;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBin;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByIDExtremeOutliers;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByScaBin;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.FieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.ScaBin;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.ac.descriptives.transformationrules.AbstractTransformRule;
import com.qualara.ac.descriptives.transformationrules.BinningRule;
import com.qualara.ac.descriptives.transformationrules.SupervisedMergeRule;
import com.qualara.ac.descriptives.transformationrules.TransformRule;
import com.qualara.ac.descriptives.transformationrules.TreatMissingAsCategoryRule;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.Cluster;
import com.qualara.datamodel.dataSummaries.ContinuousStat;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.DiscreteStat;
import com.qualara.datamodel.dataSummaries.DistributionSummary;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.datamodel.dataSummaries.OverallSummaries;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helpers of the descriptives: values, the map output, the data preparation rules and the output
 * container.
 */
public class DEUtility {

	/**
	 * @return the number of a numeric value or of a string holding a number, else the missing
	 *         double
	 */
	public static double parseNumericValue(DataVal val) {
		// The string fallback runs only when the first conversion gives the missing double, so a
		// numeric value is never re-parsed. A string " 3.5 " is trimmed and gives 3.5, while "abc"
		// gives the missing double.
		double result = ACUtils.doubleValue(val);
		if (MissingValue.isMissing(result) && val != null && !val.isNull()
				&& val.getDataType() == DataVal.DataType.STRING) {
			try {
				result = Double.parseDouble(((StringVal) val).getVal().trim());
			} catch (NumberFormatException e) {
				result = MissingValue.getMissing();
			}
		}
		return result;
	}

	/**
	 * @return a channel of one keyed record a result, whose value is the deflated result
	 */
	public static RecordChannel generateZipCustomRecordChannel(String name, Map<String, ACSerializable> results) {
		// A LinkedHashMap keeps the entries in the order the results map iterates them, so the
		// channel's records follow that order.
		Map<String, ACSerializable> zipped = new LinkedHashMap<String, ACSerializable>();
		for (final Map.Entry<String, ACSerializable> e : results.entrySet()) {
			// Each result is wrapped, not copied; the wrapper compresses only when its writeObject
			// is called, reading the entry captured by the loop.
			zipped.put(e.getKey(), new ACSerializable() {
				@Override
				public void writeObject(DataOutput dataOutput) throws IOException {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes));
					e.getValue().writeObject(out);
					// Closing the DeflaterOutputStream finishes the deflate stream; without it the
					// last compressed block would stay unflushed and the bytes could not be
					// inflated.
					out.close();
					// The compressed bytes are written with no length before them; readZipRecord
					// inflates every byte it finds in the field's buffer.
					dataOutput.write(bytes.toByteArray());
				}

				@Override
				public Object readObject(DataInput dataInput) {
					// The wrapper only writes; results are read back through readZipRecord, which
					// inflates before deserializing.
					throw new UnsupportedOperationException();
				}
			});
		}
		return RecordChannelHelper.generateCustomRecordChannel(name, zipped);
	}

	/**
	 * Reads a result from a record of {@link #generateZipCustomRecordChannel}.
	 */
	public static <T extends ACSerializable> T readZipRecord(Record record, Class<T> clazz) {
		DataVal val = record.getField(0);
		// The result must be the record's first field and opaque; any other layout fails as a
		// serialization error.
		if (val == null || val.getDataType() != DataVal.DataType.OPAQUE) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
		// duplicate gives an independent position over the same bytes, so rewinding and reading
		// here leave the value's own buffer position unchanged; rewind makes the read start at the
		// first byte whatever that position was.
		ByteBuffer buffer = ((OpaqueVal) val).getVal().duplicate();
		buffer.rewind();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)));
		try {
			return ACSerializationUtils.readObjectDirect(clazz, in);
		} finally {
			// The stream is closed in finally, so it is closed even when deserialization throws.
			IOUtils.close(in);
		}
	}

	/**
	 * @return the summary as the finalizer's shared data
	 */
	public static DataInput prepareSharedData(DataSummaryRedResult dsResult) {
		if (dsResult == null) {
			// Without a data summary the finalizer gets no shared data.
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			dsResult.writeObject(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		// The summary is written out once and handed over as a fresh stream, so the reader starts
		// at its first byte.
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * Proposes the data preparation rules of the settings for the analysis fields: equal frequency
	 * binning of the continuous inputs, supervised merging of the categories of the categorical
	 * inputs by a continuous target, and missing values as a category of the categorical fields.
	 */
	public static void runBDP(DESettings settings, DEResults results) {
		UDPSettings udp = settings.getUdpSettings();
		DataDescriptiveRedResult dd = results.getDataDescriptiveResult();
		List<TransformRule> rules = results.getTransformRules();
		// The list is cleared first so a second run replaces the rules instead of adding to them;
		// without a data descriptive result it stays empty.
		rules.clear();
		if (dd == null) {
			return;
		}
		List<FieldStatistics> stats = results.getFieldStatistics();
		int targetPos = dd.getTargetPos();
		// Position i indexes both the results' field statistics and dd's bivariate lists, so both
		// must hold the fields in the same order.
		for (int i = 0; i < stats.size(); i++) {
			FieldStatistics fs = stats.get(i);
			DEVariable var = fs.getVar();
			// Binning applies only to non-target fields with ordinal statistics and weight in
			// their bins; a rule that would leave one value is dropped. A field "age" gets a rule
			// named "age_binned".
			if (i != targetPos && udp.isUseEqualFreqBinning() && fs.getScaOrdStat() != null
					&& fs.getScaOrdStat().getBinList().getTotalWeight() > 0) {
				BinningRule rule = binningRule(fs, udp.getNumOfBin4EFBinning());
				if (!rule.isConstantAfterRule()) {
					rules.add(name(rule, var, "_binned"));
				}
			}
			// A scale by category map exists only when the input and the target differ in being
			// continuous, so here the target is continuous and its scale statistics give the
			// standard deviation.
			if (i != targetPos && udp.isUseSupervisedMerging() && fs.getCatUniStat() != null
					&& dd.getScaByCat(i) != null) {
				SupervisedMergeRule rule = supervisedMergeRule(var, dd.getScaByCat(i),
						stats.get(targetPos).getScaUniStat(), udp.getSupervisedMergingSigLevel());
				if (rule != null) {
					rules.add(name(rule, var, "_merged"));
				}
			}
			// Unlike the two rules above, this one can also apply to the target; it needs weight
			// in the missing category and a categorical encoder, since missingAsCategoryRule casts
			// to one.
			if (udp.isUseMissingValueHandling() && fs.getCatUniStat() != null
					&& fs.getCatUniStat().getWeightOfMissingCategory() > 0
					&& var.getEncoder() instanceof CategoricalEncoder) {
				rules.add(name(missingAsCategoryRule(var), var, "_missing"));
			}
		}
	}

	/**
	 * Sets the names in place and returns the same rule, so it can be added in one call.
	 */
	private static AbstractTransformRule name(AbstractTransformRule rule, DEVariable var, String suffix) {
		rule.setOriginalName(var.getName());
		rule.setNewName(var.getName() + suffix);
		return rule;
	}

	/**
	 * Cut points at the k / n percentiles, k = 1 .. n - 1, without repeats and without an empty
	 * top bin.
	 */
	static BinningRule binningRule(FieldStatistics fs, int numOfBins) {
		BinningRule rule = new BinningRule();
		// With numOfBins 4 the cut points are the 25th, 50th and 75th percentiles, three cuts for
		// four bins; a count of 1 or less gives no cut point.
		for (int k = 1; k < numOfBins; k++) {
			rule.add(fs.getScaOrdStat().getBinList().percentile(100.0 * k / numOfBins));
		}
		rule.removeRepeatedValues();
		// Without scale statistics the maximum is taken as positive infinity.
		rule.removePossibleEmptyBins(fs.getScaUniStat() == null ? Double.POSITIVE_INFINITY
				: fs.getScaUniStat().getMax(), 1e-14);
		return rule;
	}

	/**
	 * Merges the pair of groups of categories whose target means differ least, as long as the
	 * difference is not significant: z = |m1 - m2| / (s sqrt(1 / w1 + 1 / w2)), with s the target's
	 * standard deviation, against a chi-square of one degree of freedom. Ordinal categories are
	 * merged with their neighbours only.
	 *
	 * @return the rule from category index to group, or null when no categories were merged
	 */
	static SupervisedMergeRule supervisedMergeRule(DEVariable var, Map<DataVal, ScaByCatBin> bins,
			ScaUniStat target, double sigLevel) {
		// The standard deviation is the denominator of every z below, so a missing, zero or
		// negative one gives no rule.
		if (target == null || MissingValue.isMissing(target.getStdDev()) || target.getStdDev() <= 0) {
			return null;
		}
		List<DataVal> order = new ArrayList<DataVal>(bins.keySet());
		if (var.isOrdinal()) {
			// Ordinal categories are sorted so that neighbours in the list are neighbours in
			// value; nominal ones keep the map's order.
			Collections.sort(order);
		}
		List<List<DataVal>> groups = new ArrayList<List<DataVal>>();
		List<ScaByCatBin> groupBins = new ArrayList<ScaByCatBin>();
		for (DataVal cat : order) {
			List<DataVal> g = new ArrayList<DataVal>();
			g.add(cat);
			groups.add(g);
			// Each group gets a new bin that merges the category's bin, so the later merges change
			// these copies and not the bins held by the data descriptive result.
			ScaByCatBin bin = new ScaByCatBin();
			bin.merge(bins.get(cat));
			groupBins.add(bin);
		}
		// Each pass merges the single pair whose means differ least significantly, then searches
		// again with the merged group's new weight and mean.
		while (groups.size() > 1) {
			int bestA = -1;
			int bestB = -1;
			double bestSig = -1;
			for (int a = 0; a < groups.size(); a++) {
				// For ordinal fields the inner loop stops after b = a + 1, so only adjacent groups
				// are compared.
				for (int b = a + 1; b < groups.size() && (b == a + 1 || !var.isOrdinal()); b++) {
					ScaByCatBin x = groupBins.get(a);
					ScaByCatBin y = groupBins.get(b);
					// Means 10 and 12, weights 16 and 16, standard deviation 4: z = 2 / (4 ·
					// sqrt(0.125)) ≈ 1.414, z² = 2, and the chi-square cdf of 2 with one degree of
					// freedom is about 0.843, so sig ≈ 0.157.
					double z = Math.abs(x.getMean() - y.getMean())
							/ (target.getStdDev() * Math.sqrt(1 / x.getWeight() + 1 / y.getWeight()));
					double sig = 1 - DistributionFunctions.cdfChi(z * z, 1);
					// Ties keep the first pair found, the one with the lowest a, then the lowest
					// b.
					if (sig > bestSig) {
						bestSig = sig;
						bestA = a;
						bestB = b;
					}
				}
			}
			// With sigLevel 0.05 the pair above (0.157) is merged; merging stops once even the
			// most alike pair has sig at or below the level.
			if (bestSig <= sigLevel) {
				break;
			}
			// bestB is always greater than bestA, so removing it does not shift the group at
			// bestA.
			groups.get(bestA).addAll(groups.remove(bestB));
			groupBins.get(bestA).merge(groupBins.remove(bestB));
		}
		// No merge leaves one group per category, and then no rule is made.
		if (groups.size() == order.size()) {
			return null;
		}
		Map<Integer, Integer> old2new = new HashMap<Integer, Integer>();
		for (int g = 0; g < groups.size(); g++) {
			for (DataVal cat : groups.get(g)) {
				// Each category's encoder index maps to its group number; groups are numbered 0
				// upwards in their list order.
				old2new.put((int) var.getEncoder().encodeConst(cat), g);
			}
		}
		return new SupervisedMergeRule(var.isOrdinal(), old2new);
	}

	/**
	 * The new category of the missing values follows the field's categories: "$null$" for a
	 * string field, one more than the largest category for a numeric one.
	 */
	static TreatMissingAsCategoryRule missingAsCategoryRule(DEVariable var) {
		// The cast needs a categorical encoder; runBDP checks for one before calling.
		CategoricalEncoder org = (CategoricalEncoder) var.getEncoder();
		List<DataVal> values = new ArrayList<DataVal>();
		// max starts at 0, so categories that are not numbers, or are all negative, leave it 0 and
		// the new numeric category becomes 1. Integer categories 1, 2 and 5 give 6.
		double max = 0;
		for (int j = 0; j < org.getNumOfCategories(); j++) {
			values.add(org.decode(j));
			double d = parseNumericValue(org.decode(j));
			max = MissingValue.isMissing(d) ? max : Math.max(max, d);
		}
		if (var.getStorage() == VariableStorage.Integer) {
			values.add(new IntVal((long) max + 1));
		} else if (var.getStorage() == VariableStorage.Real) {
			values.add(new RealVal(max + 1));
		} else {
			values.add(new StringVal("$null$"));
		}
		TreatMissingAsCategoryRule rule = new TreatMissingAsCategoryRule();
		rule.setOrgEncoder(org);
		// The new encoder lists the old categories in their old order and the missing category
		// last, so every old index keeps its meaning and the new one takes index n.
		rule.setNewEncoder(new CategoricalEncoder(values));
		return rule;
	}

	/**
	 * Data interestingness is not computed by this engine; the results stay as they are.
	 */
	public static void runDataInterestingness(DESettings settings, DEResults results) {
	}

	/**
	 * Time interval detection is not computed by this engine; the results stay as they are.
	 */
	public static void runTimeIntervalDetection(DESettings settings, DEResults results) {
	}

	/**
	 * Writes the results into a StatXML container: the dataset summaries and record counts as the
	 * data model holds them, then the full descriptives of the fields, the bivariate statistics and
	 * the proposed rules.
	 */
	public static void writeContainers(DESettings settings, ContainerService containerService,
			ApplicationInfo applicationInfo, DataModel dataModel, DEResults results,
			MutableParameters parameters, List<ReadableContainer> outputContainers) {
		Tuple2<WritableContainer, OutputStream> container = ContainerUtils.createStatXMLContainer(containerService);
		try {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(container._2(), "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("StatXML");
			// The dataset summaries and record counts write their own elements inside StatXML.
			createDatasetSummaries(results).write(writer);
			results.getRecordCounts().write(writer);
			writer.writeStartElement("Descriptives");
			for (FieldStatistics fs : results.getFieldStatistics()) {
				writeField(writer, fs);
			}
			writeBivariate(writer, results);
			writer.writeStartElement("TransformationRules");
			for (TransformRule rule : results.getTransformRules()) {
				writeRule(writer, rule);
			}
			// These three ends close TransformationRules, Descriptives and StatXML, so the rules
			// and the bivariate statistics sit inside Descriptives.
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
		ContainerUtils.closeContainer(container);
		outputContainers.add(container._1().asReadableContainer());
	}

	/**
	 * @return the summaries of the analysis fields in the form of the data model
	 */
	public static DatasetSummaries createDatasetSummaries(DEResults results) {
		FieldSummaries.Builder fields = new FieldSummaries.Builder();
		// Sources are tried in order: full field statistics, else the data summary's counts, else
		// the basic summary's counts; with none the field summaries are empty.
		if (!results.getFieldStatistics().isEmpty()) {
			for (FieldStatistics fs : results.getFieldStatistics()) {
				fields.addFieldSummary(fieldSummary(fs));
			}
		} else if (results.getDataSummaryResult() != null) {
			DataSummaryRedResult ds = results.getDataSummaryResult();
			for (int i = 0; i < ds.getFieldIndexes().size(); i++) {
				// A field index of the data summary selects a variable of its new variable list,
				// which supplies the name.
				fields.addFieldSummary(countSummary(ds.getNewVarList().getVar(ds.getFieldIndexes().get(i)).getName(),
						ds.getCountStats().get(i)));
			}
		} else if (results.getBasicDataSummaryResult() != null) {
			BasicDataSummaryRedResult basic = results.getBasicDataSummaryResult();
			for (int i = 0; i < basic.getFieldNames().size(); i++) {
				fields.addFieldSummary(countSummary(basic.getFieldNames().get(i), basic.getCountStats().get(i)));
			}
		}
		// The unweighted record count is rounded to a whole number; an unknown count stays null.
		Double records = results.getRecordCounts().getUnweightedCounts();
		return new DatasetSummaries.Builder()
				.setOverallSummaries(new OverallSummaries(records == null ? null : Math.round(records)))
				.setFieldSummaries(fields.build()).build();
	}

	private static FieldSummary countSummary(String name, CountStat count) {
		// A count-only summary carries no continuous or discrete statistics.
		return new FieldSummary(name, Math.round(count.getValidCount()), Math.round(count.getInvalidCount()),
				Math.round(count.getMissingCount()), null, null);
	}

	private static FieldSummary fieldSummary(FieldStatistics fs) {
		CountStat count = fs.getCountStat();
		ContinuousStat cont = null;
		DiscreteStat disc = null;
		ScaUniStat uni = fs.getScaUniStat();
		if (uni != null) {
			List<Cluster> clusters = new ArrayList<Cluster>();
			if (fs.getScaOrdStat() != null) {
				for (ScaBin bin : fs.getScaOrdStat().getBinList()) {
					// Each ordinal bin becomes a cluster with its bounds and its weight rounded to
					// a whole number.
					clusters.add(new Cluster(bin.getLower(), bin.getUpper(), Math.round(bin.getWeight())));
				}
			}
			// The third value is stdDev / mean; with a zero mean and a nonzero standard deviation
			// it is infinite, and number drops it.
			cont = new ContinuousStat(number(uni.getMean()), number(uni.getVariance()),
					number(uni.getStdDev() / uni.getMean()),
					new DistributionSummary.Builder().setClusters(clusters).setDiscrete(false).build());
		}
		CatUniStat cat = fs.getCatUniStat();
		if (cat != null) {
			Encoder encoder = fs.getVar().getEncoder();
			List<Category> categories = new ArrayList<Category>();
			for (int j = 0; j < cat.getDistributions().size(); j++) {
				// Category j is decoded from encoder index j, so the distribution lists are taken
				// as ordered by encoder index.
				categories.add(new Category(text(encoder.decode(j)), Math.round(cat.getDistributions().get(j)),
						cat.getPercentages().get(j)));
			}
			disc = new DiscreteStat.Builder()
					.setMode(cat.getModes().isEmpty() ? null : text(encoder.decode(cat.getModes().get(0))))
					.setMedian(cat.getMedian() < 0 || !fs.getVar().isOrdinal() ? null
							: text(encoder.decode(cat.getMedian())))
					.setDistributionSummary(new DistributionSummary.Builder().setCategories(categories)
							.setDiscrete(true).build())
					.build();
		}
		return new FieldSummary(fs.getVar().getName(), Math.round(count.getValidCount()),
				Math.round(count.getInvalidCount()), Math.round(count.getMissingCount()), cont, disc);
	}

	private static Double number(double d) {
		// Missing or infinite values become null, so the summary leaves them out.
		return MissingValue.isMissing(d) || Double.isInfinite(d) ? null : d;
	}

	private static String text(DataVal val) {
		return val == null || val.isNull() ? null : String.valueOf(val.getUnderlyingValue());
	}

	private static void attr(XMLStreamWriter writer, String name, double value) throws XMLStreamException {
		// Missing or infinite values are left out rather than written as attributes.
		if (!MissingValue.isMissing(value) && !Double.isInfinite(value)) {
			writer.writeAttribute(name, String.valueOf(value));
		}
	}

	private static void writeField(XMLStreamWriter writer, FieldStatistics fs) throws XMLStreamException {
		CountStat count = fs.getCountStat();
		writer.writeStartElement("Field");
		// A Field's own attributes must all come before its first child, because attributes
		// written after writeEmptyElement belong to that empty element, as for each Percentile,
		// Bin and Category below.
		writer.writeAttribute("name", fs.getVar().getName());
		writer.writeAttribute("measure", fs.getVar().getMeasureLevel().name());
		attr(writer, "valid", count.getValidCount());
		attr(writer, "missing", count.getMissingCount());
		attr(writer, "invalid", count.getInvalidCount());
		ScaUniStat uni = fs.getScaUniStat();
		if (uni != null) {
			attr(writer, "mean", uni.getMean());
			attr(writer, "stdDev", uni.getStdDev());
			attr(writer, "variance", uni.getVariance());
			attr(writer, "sum", uni.getSum());
			attr(writer, "min", uni.getMin());
			attr(writer, "max", uni.getMax());
		}
		ScaOrdStat ord = fs.getScaOrdStat();
		if (ord != null) {
			writer.writeAttribute("exact", String.valueOf(ord.isExact()));
			attr(writer, "interQuartileRange", ord.getInterQuartRange());
			attr(writer, "interQuartileMean", ord.getInterQuartMean().getMean());
			for (int j = 0; j < ord.getPercentileList().getPercents().size(); j++) {
				writer.writeEmptyElement("Percentile");
				attr(writer, "percent", ord.getPercentileList().getPercents().get(j));
				attr(writer, "value", ord.getPercentileList().getValues().get(j));
			}
			for (ScaBin bin : ord.getBinList()) {
				writer.writeEmptyElement("Bin");
				attr(writer, "lower", bin.getLower());
				attr(writer, "upper", bin.getUpper());
				attr(writer, "mean", bin.getMean());
				attr(writer, "weight", bin.getWeight());
			}
		}
		if (uni != null && uni.getLowerOutlier() != null) {
			writer.writeEmptyElement("Outliers");
			attr(writer, "lowerBoundary", uni.getLowerOutlier().getBoundary());
			attr(writer, "upperBoundary", uni.getUpperOutlier().getBoundary());
			attr(writer, "lowerWeight", uni.getLowerOutlier().getWeight());
			attr(writer, "upperWeight", uni.getUpperOutlier().getWeight());
		}
		ScaByIDExtremeOutliers extremes = fs.getExtremeOutliers();
		if (extremes != null) {
			for (ExetremeOutlier outlier : extremes.getTopNOutliers()) {
				writer.writeEmptyElement("ExtremeOutlier");
				attr(writer, "value", outlier.getValue());
				attr(writer, "weight", outlier.getWeight());
				attr(writer, "strength", outlier.getOutlierStrength());
			}
		}
		CatUniStat cat = fs.getCatUniStat();
		if (cat != null) {
			Encoder encoder = fs.getVar().getEncoder();
			for (int j = 0; j < cat.getDistributions().size(); j++) {
				writer.writeEmptyElement("Category");
				// String.valueOf turns a null category into the text "null", so the attribute is
				// always present.
				writer.writeAttribute("value", String.valueOf(text(encoder.decode(j))));
				attr(writer, "weight", cat.getDistributions().get(j));
				attr(writer, "percent", cat.getPercentages().get(j));
			}
			for (int mode : cat.getModes()) {
				writer.writeEmptyElement("Mode");
				writer.writeAttribute("value", String.valueOf(text(encoder.decode(mode))));
			}
			if (cat.getOneSampleChiTest() != null) {
				writer.writeEmptyElement("ChiSquareTest");
				attr(writer, "statistic", cat.getOneSampleChiTest().getStatistic());
				attr(writer, "df", cat.getOneSampleChiTest().getDf());
				attr(writer, "significance", cat.getOneSampleChiTest().getSignificance());
			}
		}
		writer.writeEndElement();
	}

	private static void writeBivariate(XMLStreamWriter writer, DEResults results) throws XMLStreamException {
		DataDescriptiveRedResult dd = results.getDataDescriptiveResult();
		// Bivariate statistics need both a data descriptive result and a target.
		if (dd == null || dd.getTargetPos() < 0) {
			return;
		}
		DEVariable target = dd.getFieldStats().get(dd.getTargetPos()).getVar();
		// The target is the last analysis field, so the inputs are the positions before it.
		for (int i = 0; i < dd.getTargetPos(); i++) {
			DEVariable input = dd.getFieldStats().get(i).getVar();
			Map<DataVal, ScaByCatBin> byCat = dd.getScaByCat(i);
			if (byCat != null) {
				writer.writeStartElement("ScaleByCategory");
				// The continuous field of the pair is named as the scale field, and the
				// categorical one as the category field.
				writer.writeAttribute("scaleField", input.isContinuous() ? input.getName() : target.getName());
				writer.writeAttribute("categoryField", input.isContinuous() ? target.getName() : input.getName());
				for (Map.Entry<DataVal, ScaByCatBin> e : byCat.entrySet()) {
					writer.writeEmptyElement("Group");
					writer.writeAttribute("category", String.valueOf(text(e.getKey())));
					attr(writer, "weight", e.getValue().getWeight());
					attr(writer, "mean", e.getValue().getMean());
				}
				writer.writeEndElement();
			}
			if (dd.getScaBySca(i) != null) {
				writer.writeStartElement("ScaleByScale");
				writer.writeAttribute("field", input.getName());
				writer.writeAttribute("target", target.getName());
				// The TreeMap writes the bins in ascending order of their key, the lowest input
				// value of the bin.
				for (Map.Entry<Double, ScaByScaBin> e : dd.getScaBySca(i).entrySet()) {
					writer.writeEmptyElement("Bin");
					attr(writer, "lower", e.getKey());
					attr(writer, "weight", e.getValue().getWeight());
					attr(writer, "fieldMean", e.getValue().getFirstMean());
					attr(writer, "targetMean", e.getValue().getSecondMean());
				}
				writer.writeEndElement();
			}
		}
	}

	private static void writeRule(XMLStreamWriter writer, TransformRule rule) throws XMLStreamException {
		// The cast needs every rule to be an AbstractTransformRule; runBDP adds only such rules.
		AbstractTransformRule r = (AbstractTransformRule) rule;
		writer.writeStartElement("Rule");
		writer.writeAttribute("type", rule.getType().name());
		writer.writeAttribute("field", r.getOriginalName());
		writer.writeAttribute("newField", r.getNewName());
		if (rule instanceof BinningRule) {
			writer.writeAttribute("outputLastBin", String.valueOf(((BinningRule) rule).isOutputLastBin()));
			for (double cut : ((BinningRule) rule).getCutPoints()) {
				writer.writeEmptyElement("CutPoint");
				attr(writer, "value", cut);
			}
		} else if (rule instanceof SupervisedMergeRule) {
			for (Map.Entry<Integer, Integer> e : ((SupervisedMergeRule) rule).getOld2newMap().entrySet()) {
				writer.writeEmptyElement("Merge");
				writer.writeAttribute("categoryIndex", String.valueOf(e.getKey()));
				writer.writeAttribute("group", String.valueOf(e.getValue()));
			}
		} else if (rule instanceof TreatMissingAsCategoryRule) {
			writer.writeEmptyElement("MissingCategory");
			// The written value is whatever the rule maps a null input to.
			writer.writeAttribute("value", String.valueOf(text(rule.apply(null))));
		}
		writer.writeEndElement();
	}
}
