/*
 * Gathers the field statistics the forest build checks before it runs, filled either through the
 * setters or by parsing StatXML from the container given to setContainer. checkStatistics parses
 * that container lazily and then requires positive record counts, statistics for each input not
 * filtered, and, for a categorical target, a non-empty category count map. The SAX handler writes
 * straight into the shared maps, so values read from StatXML replace those set earlier for the
 * same field. writeObject and readObject carry the counts, categories, target counts, imputing
 * values, cut points, interestingness and the identity and constant sets, in one fixed order.
 */
package com.qualara.ac.srf.extractstats;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.VarFilteredReason;
import com.qualara.ac.srf.extractstats.saxhelper.DiscretizeBin;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.mimetype.MimeType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Statistics of the fields that the forest build needs: record counts, equal frequency bins of the
 * continuous fields, categories of the categorical fields, the values that replace missing values,
 * and which fields are identities or constants. They come from the data model, or from the StatXML
 * that the descriptives job writes into a container.
 */
public class StatsInfo implements ACSerializable {

	/**
	 * Null means not yet known; checkStatistics treats null or a count of zero or less as
	 * incomplete, and writeObject stores null as -1.
	 */
	private Integer totalNumOfCases = null;
	private Integer totalFreqCount = null;
	private Map<String, List<String>> varCategories = new HashMap<String, List<String>>();
	/**
	 * A linked map, so the target categories keep the order in which they were added or read.
	 */
	private Map<String, Long> targetCategories = new LinkedHashMap<String, Long>();
	private Map<String, AbstractImputingMissingValue> missingValues = new HashMap<String, AbstractImputingMissingValue>();
	private Map<String, double[]> binCuts = new HashMap<String, double[]>();
	/**
	 * Missing share per field as read from StatXML, e.g. 10 missing of 100 values gives 0.1; it is
	 * not part of the serialized form.
	 */
	private Map<String, Double> missingPercentages = new HashMap<String, Double>();
	private Map<String, Double> coefficientsOfVariation = new HashMap<String, Double>();
	/**
	 * Share of the largest category in percent, e.g. weights 30 and 70 give 70.0.
	 */
	private Map<String, Double> maxCategoryPercentages = new HashMap<String, Double>();
	private Map<String, Double> interestingness = new HashMap<String, Double>();
	private Set<String> identityVars = new HashSet<String>();
	private Set<String> constantVars = new HashSet<String>();

	private ContainerChannel container;
	/**
	 * Whether the current container was already read; setContainer resets it so a new container is
	 * parsed on the next check.
	 */
	private boolean containerParsed = false;

	public void setContainer(ContainerChannel container) {
		this.container = container;
		this.containerParsed = false;
	}

	/**
	 * Checks that every input field, and a categorical target, has the statistics the build needs,
	 * and adds the identity and constant inputs to the filtered fields with their reasons.
	 *
	 * @param useContainer whether the StatXML of the container is read first
	 * @param isCheckingDescriptive whether the statistics come from the descriptives job
	 * @return whether the statistics are complete
	 */
	public boolean checkStatistics(List<String> inputFields, VarList varList, SRFSettings settings,
			List<String> filteredVars, List<VarFilteredReason> reasons, boolean useContainer,
			boolean isCheckingDescriptive) {
		// The flag is set only after every entry was read, so a container that failed to parse is
		// tried again on the next call.
		if (useContainer && container != null && !containerParsed) {
			parseContainer();
		}
		if (totalNumOfCases == null || totalNumOfCases <= 0 || totalFreqCount == null || totalFreqCount <= 0) {
			return false;
		}
		// filteredVars and reasons grow together, one reason for each added name, so their indexes
		// stay aligned.
		for (String name : inputFields) {
			if (filteredVars.contains(name)) {
				continue;
			}
			// Identity is checked before constant, so a field in both sets is filtered as an
			// identity.
			if (identityVars.contains(name)) {
				filteredVars.add(name);
				reasons.add(VarFilteredReason.IDENTITY_VAR);
				continue;
			}
			if (constantVars.contains(name)) {
				filteredVars.add(name);
				reasons.add(VarFilteredReason.CONSTANT_VAR);
				continue;
			}
			// Returns at the first input without statistics; names filtered earlier in the loop
			// stay in the lists.
			if (!hasStatistics(varList.getVar(name))) {
				return false;
			}
		}
		Variable target = varList.getVar(settings.getTargetFieldIndex());
		if (!target.isContinuous()) {
			// A categorical target also needs category counts; the StatXML counts are used only
			// when none were set.
			return hasStatistics(target) && !fillTargetCategories(target.getName()).isEmpty();
		}
		return true;
	}

	/**
	 * A continuous field needs a cut point entry, where an empty array means one bin, and a
	 * continuous imputing value; a categorical field needs at least one category and a categorical
	 * imputing value with a mode.
	 */
	private boolean hasStatistics(Variable var) {
		String name = var.getName();
		AbstractImputingMissingValue value = missingValues.get(name);
		if (var.isContinuous()) {
			return binCuts.containsKey(name) && value instanceof ContinousImputingMissingValue;
		}
		return varCategories.containsKey(name) && !varCategories.get(name).isEmpty()
				&& value instanceof CategoricaImputingMissingValue
				&& ((CategoricaImputingMissingValue) value).getMode() != null;
	}

	/** Reads the StatXML entries of the containers; what they hold replaces what was known. */
	private void parseContainer() {
		ContainerIterator it = container.getContainerIterator();
		while (it != null && it.hasNext()) {
			ReadableContainer con = it.next();
			// The finally block closes each opened container, also when it has no StatXML entry
			// and the loop continues.
			con.open();
			try {
				ContainerReadEntry entry = con.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType());
				if (entry == null) {
					continue;
				}
				InputStream in = entry.getData();
				try {
					try {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						// External entities and DTDs are not loaded while parsing.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						factory.newSAXParser().parse(in, new StatXMLHandler());
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// Any failure, including a number that does not parse, is raised as an XML
					// parse error and leaves the container marked unparsed.
					throw new ACException(e, ACMessages.XML_PARSE_ERROR);
				}
			} finally {
				con.close();
			}
		}
		containerParsed = true;
	}

	/**
	 * Reads the record counts, the Field elements of the descriptives and the cut points of their
	 * binning rules.
	 */
	private class StatXMLHandler extends DefaultHandler {
		/**
		 * Nesting depth, so RecordCounts is taken only as a direct child of the root element.
		 */
		private int depth = 0;
		/**
		 * Name of the Field being read; it is null outside a Field, so Percentile, Category and
		 * Mode elements elsewhere are not taken.
		 */
		private String field;
		private boolean continuous;
		private double min;
		private double max;
		private Double median;
		private Double mean;
		private String mode;
		private List<String> cats;
		private Map<String, Long> catCounts;
		/**
		 * Field of the Rule being read; CutPoint elements count only while this is set.
		 */
		private String ruleField;
		private List<Double> cuts;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			depth++;
			if ("RecordCounts".equals(qName) && depth == 2) {
				totalNumOfCases = (int) num(atts, "unweightedCount", 0);
				totalFreqCount = (int) num(atts, "weightedCount", 0);
			} else if ("Field".equals(qName)) {
				field = atts.getValue("name");
				continuous = "Continuous".equals(atts.getValue("measure"));
				min = num(atts, "min", Double.NaN);
				max = num(atts, "max", Double.NaN);
				// Mean stays null when the attribute is absent, which skips the coefficient of
				// variation below.
				mean = atts.getValue("mean") == null ? null : num(atts, "mean", 0);
				median = null;
				mode = null;
				cats = new ArrayList<String>();
				catCounts = new LinkedHashMap<String, Long>();
				double valid = num(atts, "valid", 0);
				double missing = num(atts, "missing", 0);
				double invalid = num(atts, "invalid", 0);
				// Missing share over all values, e.g. valid 90, invalid 0 and missing 10 give 0.1;
				// skipped when the three sum to zero.
				if (valid + invalid + missing > 0) {
					missingPercentages.put(field, missing / (valid + invalid + missing));
				}
				double sd = num(atts, "stdDev", Double.NaN);
				// Absolute ratio of standard deviation to mean, e.g. 5 over -10 gives 0.5; skipped
				// for a zero mean so there is no division by zero.
				if (mean != null && mean != 0 && !Double.isNaN(sd)) {
					coefficientsOfVariation.put(field, Math.abs(sd / mean));
				}
			} else if (field != null && "Percentile".equals(qName) && num(atts, "percent", 0) == 50.0) {
				median = num(atts, "value", Double.NaN);
			} else if (field != null && "Category".equals(qName)) {
				String v = atts.getValue("value");
				cats.add(v);
				catCounts.put(v, (long) num(atts, "weight", 0));
			} else if (field != null && "Mode".equals(qName) && mode == null) {
				mode = atts.getValue("value");
			} else if ("Rule".equals(qName)) {
				ruleField = atts.getValue("field");
				cuts = new ArrayList<Double>();
			} else if (ruleField != null && "CutPoint".equals(qName)) {
				cuts.add(num(atts, "value", Double.NaN));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			depth--;
			if ("Field".equals(qName) && field != null) {
				if (continuous) {
					ContinousImputingMissingValue value = new ContinousImputingMissingValue();
					value.setVarName(field);
					value.setMean(mean);
					value.setMedian(median);
					missingValues.put(field, value);
					// Equal min and max mark the field constant; a NaN min, from a missing
					// attribute, never does.
					if (!Double.isNaN(min) && min == max) {
						constantVars.add(field);
					}
					// Cut points stored by a Rule read before this Field are kept.
					if (!binCuts.containsKey(field)) {
						// one bin until a binning rule gives the cut points
						binCuts.put(field, new double[0]);
					}
				} else {
					CategoricaImputingMissingValue value = new CategoricaImputingMissingValue();
					value.setVarName(field);
					value.setMode(mode);
					missingValues.put(field, value);
					varCategories.put(field, cats);
					// Fewer than two categories, including none, mark the field constant.
					if (cats.size() < 2) {
						constantVars.add(field);
					}
					// Kept for every categorical field, since the target is only known when
					// checkStatistics is called.
					targetCandidates.put(field, catCounts);
					double total = 0;
					double top = 0;
					for (Long c : catCounts.values()) {
						total += c;
						top = Math.max(top, c);
					}
					if (total > 0) {
						maxCategoryPercentages.put(field, top * 100.0 / total);
					}
				}
				field = null;
			} else if ("Rule".equals(qName) && ruleField != null) {
				// An empty Rule leaves earlier cut points or the one-bin entry in place; a
				// non-empty one replaces them.
				if (!cuts.isEmpty()) {
					double[] c = new double[cuts.size()];
					for (int i = 0; i < c.length; i++) {
						c[i] = cuts.get(i);
					}
					binCuts.put(ruleField, c);
				}
				ruleField = null;
			}
		}

		private double num(Attributes atts, String name, double def) {
			String v = atts.getValue(name);
			// A value that is not a number throws here, which ends the parse through
			// parseContainer.
			return v == null ? def : Double.parseDouble(v);
		}
	}

	/** Category counts of the categorical fields of the StatXML, to pick the target's from. */
	private Map<String, Map<String, Long>> targetCandidates = new HashMap<String, Map<String, Long>>();

	/**
	 * @return the category counts of the target, taken from the StatXML when no others are set
	 */
	private Map<String, Long> fillTargetCategories(String targetName) {
		// Counts set through setTargetCategories, or read from a stream, take precedence over the
		// StatXML counts.
		if (targetCategories.isEmpty() && targetCandidates.containsKey(targetName)) {
			targetCategories.putAll(targetCandidates.get(targetName));
		}
		return targetCategories;
	}

	public Map<String, Long> getTargetCategories() {
		return targetCategories;
	}

	public void setTargetCategories(Map<String, Long> targetCategories) {
		// Copied into a linked map, so later changes to the caller's map do not reach this one and
		// the order is kept.
		this.targetCategories = new LinkedHashMap<String, Long>(targetCategories);
	}

	/**
	 * @return the equal frequency bins of a continuous field: one bin up to each cut point, and the
	 *         last one up to the field's maximum
	 */
	public List<DiscretizeBin> getEqualFreqBinning(String name) {
		// Cut points 10 and 20 give the bins (-inf, 10], (10, 20] and (20, +inf); an empty array
		// gives one bin over all values, and an unknown field gives an empty list.
		double[] cuts = binCuts.get(name);
		List<DiscretizeBin> bins = new ArrayList<DiscretizeBin>();
		if (cuts == null) {
			return bins;
		}
		double left = Double.NEGATIVE_INFINITY;
		for (double cut : cuts) {
			bins.add(new DiscretizeBin(left, cut));
			left = cut;
		}
		bins.add(new DiscretizeBin(left, Double.POSITIVE_INFINITY));
		return bins;
	}

	public AbstractImputingMissingValue getMissingValue(String name) {
		return missingValues.get(name);
	}

	public void setImputingMissingValue(AbstractImputingMissingValue value, String name) {
		missingValues.put(name, value);
	}

	public List<String> getVarCategories(String name) {
		return varCategories.get(name);
	}

	public void setVarCategories(List<String> categories, String name) {
		varCategories.put(name, categories);
	}

	public Integer getTotalNumOfCases() {
		return totalNumOfCases;
	}

	public void setTotalNumberOfCases(int totalNumOfCases) {
		this.totalNumOfCases = totalNumOfCases;
	}

	public Integer getTotalFreqCount() {
		return totalFreqCount;
	}

	public void setTotalFreqCount(int totalFreqCount) {
		this.totalFreqCount = totalFreqCount;
	}

	public void SetIsIdentityVariable(boolean isIdentity, String name) {
		if (isIdentity) {
			identityVars.add(name);
		} else {
			identityVars.remove(name);
		}
	}

	public void setIsConstantVariable(boolean isConstant, String name) {
		if (isConstant) {
			constantVars.add(name);
		} else {
			constantVars.remove(name);
		}
	}

	public void setMissingValuePercentage(double percent, String name) {
		missingPercentages.put(name, percent);
	}

	public void setAbsoluteCoefficientOfVariation(Double value, String name) {
		coefficientsOfVariation.put(name, value);
	}

	public void setMaxCategoryPopulationPercentageValue(Double value, String name) {
		maxCategoryPercentages.put(name, value);
	}

	/** @return the interestingness of the inputs for the target, by field name */
	public Map<String, Double> getAssociationInterestnessIndexes() {
		return interestingness;
	}

	public void setAssociationInterestnessIndexes(Map<String, Double> indexes) {
		this.interestingness = indexes;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// -1 stands for an unknown count; readObject turns any negative number back into null.
		out.writeInt(totalNumOfCases == null ? -1 : totalNumOfCases);
		out.writeInt(totalFreqCount == null ? -1 : totalFreqCount);
		out.writeInt(varCategories.size());
		for (Map.Entry<String, List<String>> e : varCategories.entrySet()) {
			out.writeUTF(e.getKey());
			SRFStatisticsCollectionUtils.writePrimitiveObjectList(e.getValue(), out);
		}
		SRFStatisticsCollectionUtils.writeMapLongObject(targetCategories, out);
		out.writeInt(missingValues.size());
		for (Map.Entry<String, AbstractImputingMissingValue> e : missingValues.entrySet()) {
			out.writeUTF(e.getKey());
			// The flag tells readObject which subclass to create before reading its fields.
			out.writeBoolean(e.getValue() instanceof ContinousImputingMissingValue);
			e.getValue().writeObject(out);
		}
		out.writeInt(binCuts.size());
		for (Map.Entry<String, double[]> e : binCuts.entrySet()) {
			out.writeUTF(e.getKey());
			ACSerializationUtils.writeDoubleArray(e.getValue(), out);
		}
		// Missing shares, coefficients of variation and largest category percentages are not
		// written, so readObject leaves them as they were on the reading instance.
		SRFStatisticsCollectionUtils.writeMapDoubleObject(interestingness, out);
		SRFStatisticsCollectionUtils.writePrimitiveObjectList(new ArrayList<String>(identityVars), out);
		SRFStatisticsCollectionUtils.writePrimitiveObjectList(new ArrayList<String>(constantVars), out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// Reads in exactly the order writeObject writes; a change to one needs the same change to
		// the other.
		int n = in.readInt();
		totalNumOfCases = n < 0 ? null : n;
		n = in.readInt();
		totalFreqCount = n < 0 ? null : n;
		varCategories.clear();
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			String key = in.readUTF();
			varCategories.put(key, SRFStatisticsCollectionUtils.readPrimitiveObjectList(in, String.class));
		}
		Map<String, Long> targets = SRFStatisticsCollectionUtils.readHashMapLongObject(in);
		// A null map from the stream becomes an empty linked map, so later lookups need no null
		// check.
		targetCategories = targets == null ? new LinkedHashMap<String, Long>() : new LinkedHashMap<String, Long>(targets);
		missingValues.clear();
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			String key = in.readUTF();
			AbstractImputingMissingValue value = in.readBoolean() ? new ContinousImputingMissingValue()
					: new CategoricaImputingMissingValue();
			value.readObject(in);
			missingValues.put(key, value);
		}
		binCuts.clear();
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			String key = in.readUTF();
			binCuts.put(key, ACSerializationUtils.readDoubleArray(in));
		}
		Map<String, Double> inte = SRFStatisticsCollectionUtils.readHashMapDoubleObject(in);
		interestingness = inte == null ? new HashMap<String, Double>() : inte;
		// Null lists read from the stream become empty sets.
		identityVars = new HashSet<String>(listOrEmpty(SRFStatisticsCollectionUtils.readPrimitiveObjectList(in, String.class)));
		constantVars = new HashSet<String>(listOrEmpty(SRFStatisticsCollectionUtils.readPrimitiveObjectList(in, String.class)));
		return this;
	}

	private static List<String> listOrEmpty(List<String> l) {
		return l == null ? new ArrayList<String>() : l;
	}
}
