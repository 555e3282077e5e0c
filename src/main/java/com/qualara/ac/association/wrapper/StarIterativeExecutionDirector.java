/*
 * Drives association-rule mining as a sequence of map-reduce passes. Each call to getExecutionPlan
 * builds the plan for the current phase, and postAnalyze merges that plan's reducer output and
 * moves the state on. The shared state is items, candidates, frequent, level and total: each
 * mining pass reads it and the next pass extends it. setDataModel must run before init, because
 * init builds the variable list from the data model. getContainerChannel returns the PMML only
 * once finished reports the DONE phase.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.mapreduce.ARMapperState;
import com.qualara.ac.association.mapreduce.ARReducerState;
import com.qualara.ac.association.mapreduce.GeoInfoMapperState;
import com.qualara.ac.association.mapreduce.RuleGeoInfo;
import com.qualara.ac.association.output.OutputStats;
import com.qualara.ac.association.output.RuleStats;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.ac.association.settings.SupportedParameters;
import com.qualara.ac.star.i18n.Messages;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Mines association rules level by level (Apriori): the first map-reduce pass counts the items of
 * the transactions, each later pass counts the candidate item sets made of the frequent sets of
 * the pass before, until no candidate is left or the longest set is reached. The rules are then
 * made from the frequent sets; when event coordinates are set, one more pass collects where the
 * rules took place. The rules are given as a PMML AssociationModel.
 */
public class StarIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(StarIterativeExecutionDirector.class);

	/**
	 * MINING repeats one pass per item-set length until no candidates remain; GEO runs once and
	 * only when event coordinates are set; DONE ends the iteration.
	 */
	private enum Phase { MINING, GEO, DONE }

	private Phase phase = Phase.MINING;
	private Parameters parameters;
	private DirectorContext context;
	private DataModel dataModel;
	private AprioriSettings settings;
	private OutputStats stats;

	/** The frequent items by name; an item's id is its index. */
	private List<String> items = new ArrayList<String>();
	/** The candidates of the current pass, empty in the first pass. */
	private List<int[]> candidates = new ArrayList<int[]>();
	/** The weighted count of every frequent item set. */
	private final Map<ItemSet, Double> frequent = new TreeMap<ItemSet, Double>();
	/**
	 * The number of the next pass to digest; pass n counts sets of n items, so pass 1 counts
	 * single items.
	 */
	private int level = 1;
	/**
	 * The weight of all transactions, known only after pass 1; every support divides a count by
	 * it.
	 */
	private double total = 0;
	/**
	 * Filled at most once, on the first getContainerChannel call after mining ends.
	 */
	private final List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("star", "star", "iterative director of association rules",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		this.parameters = parameters;
		this.context = context;
		VarList varList = VarListHelper.createVarList(dataModel, parameters);
		settings = new AprioriSettings(parameters, varList);
		stats = new OutputStats(settings);
	}

	/**
	 * A copy of the director parameters plus a JobType entry, so that each job can tell model
	 * building from geo collection.
	 */
	private MutableParameters jobParameters(String jobType) {
		MutableParameters params = new MutableParameters(parameters);
		params.setParameter(Parameter.makeStringParam("JobType", jobType));
		return params;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// In pass 1 both items and candidates are still empty; later passes hand the mapper the
		// frequent item names and the candidates to count.
		if (phase == Phase.MINING) {
			StarIterativeMRPlan plan = new StarIterativeMRPlan(jobParameters("ModelBuilding"));
			plan.setMappperState(new ARMapperState(items, candidates));
			plan.setReducerState(new ARReducerState());
			return plan;
		}
		if (phase == Phase.GEO) {
			StarGeoInfoMRPlan plan = new StarGeoInfoMRPlan(jobParameters("GeoInfoCollection"));
			// These lists are built in rule order, so geo info at index r belongs to rule r, which
			// is how writePMML looks it up.
			List<List<String>> ants = new ArrayList<List<String>>();
			List<List<String>> conss = new ArrayList<List<String>>();
			for (AssociationRule rule : stats.getRules()) {
				ants.add(names(rule.getAntecedent()));
				conss.add(names(rule.getConsequent()));
			}
			plan.setMappperState(new GeoInfoMapperState(ants, conss));
			return plan;
		}
		// Returns no plan once the phase is DONE.
		return null;
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		if (phase == Phase.MINING) {
			// Each data record is one serialized partial count; all of them from every result are
			// merged before the pass is digested.
			ARReducerState counts = new ARReducerState();
			for (RecordIterator it : resultRecords(results)) {
				while (it.hasNext()) {
					counts.merge(ACSerializationUtils.readObject(ARReducerState.class, it.next()));
				}
			}
			digestCounts(counts);
		} else if (phase == Phase.GEO) {
			// The first partial state becomes the accumulator and later ones merge into it; with
			// no records, stats keep no geo info.
			GeoInfoMapperState geo = null;
			for (RecordIterator it : resultRecords(results)) {
				while (it.hasNext()) {
					GeoInfoMapperState part = ACSerializationUtils.readObject(GeoInfoMapperState.class, it.next());
					if (geo == null) {
						geo = part;
					} else {
						geo.merge(part);
					}
				}
			}
			if (geo != null) {
				stats.setRuleGeoInfo(geo.getRuleGeoInfo());
				stats.setAntGeoInfo(geo.getAntGeoInfo());
				stats.setConsGeoInfo(geo.getConsGeoInfo());
				stats.setDiffGeoInfo(geo.getDiffGeoInfo());
			}
			// The phase moves to DONE even when no geo records arrived.
			phase = Phase.DONE;
		}
		return null;
	}

	private static List<RecordIterator> resultRecords(DirectorExecutionResults results) {
		List<RecordIterator> list = new ArrayList<RecordIterator>();
		if (results != null) {
			for (DirectorExecutionResults.Result r : results) {
				// Only DATA results carry records; results of other types are skipped.
				if (r.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					list.add(r.asRecordChannel().getRecordIterator());
				}
			}
		}
		return list;
	}

	/**
	 * Keeps the frequent sets of the pass just counted and makes the candidates of the next one;
	 * after the last pass, makes the rules.
	 */
	private void digestCounts(ARReducerState counts) {
		double minCount = settings.getMinSupport() * total;
		List<int[]> found = new ArrayList<int[]>();
		if (level == 1) {
			total = counts.getTotalWeight();
			stats.setNTransactions(counts.getNTransactions());
			stats.setTotalFreqWeight(total);
			// Written as a negated comparison so that a NaN total is rejected as well as zero.
			if (!(total > 0)) {
				throw new ACException(Messages.NO_VALID_RECORDS);
			}
			minCount = settings.getMinSupport() * total;
			// Copying into a TreeMap assigns ids in sorted name order. Example: counts {b=5, a=3,
			// c=1}, total 10, minimum support 0.3 give minCount 3, so a gets id 0, b gets id 1 and
			// c is dropped.
			Map<String, Double> itemCounts = new TreeMap<String, Double>(counts.getCounts());
			Map<Integer, Double> itemSupport = new LinkedHashMap<Integer, Double>();
			for (Map.Entry<String, Double> e : itemCounts.entrySet()) {
				if (e.getValue() >= minCount) {
					int id = items.size();
					items.add(e.getKey());
					frequent.put(new ItemSet(new int[] { id }), e.getValue());
					itemSupport.put(id, e.getValue() / total);
					found.add(new int[] { id });
				}
			}
			stats.setItemSupport(itemSupport);
			if (items.isEmpty()) {
				throw new ACException(Messages.NO_FREQ_ITEMS);
			}
		} else {
			for (int c = 0; c < candidates.size(); c++) {
				// The reducer keys each candidate's count by its index in candidates, written as a
				// string.
				double count = counts.getCount(String.valueOf(c));
				if (count >= minCount) {
					frequent.put(new ItemSet(candidates.get(c)), count);
					found.add(candidates.get(c));
				}
			}
		}
		// No candidates are built once level reaches the maximum length. Example: with maximum
		// length 2, pass 1 builds pairs, and pass 2 builds nothing, so rules follow.
		candidates = level < settings.getMaxLength() ? nextCandidates(found) : new ArrayList<int[]>();
		level++;
		if (candidates.isEmpty()) {
			makeRules();
			phase = settings.getEventCoordinates() == null ? Phase.DONE : Phase.GEO;
		}
	}

	/**
	 * @return the sets one item longer than the given frequent sets (each sorted, in ascending
	 *         order) whose every subset one item shorter is frequent
	 */
	static List<int[]> nextCandidates(List<int[]> sets) {
		// An Apriori join then prune. It requires that every input set has the same length and is
		// sorted ascending. Example: {0,1}, {0,2} and {1,2} are given. {0,1} and {0,2} share their
		// prefix and join into {0,1,2}, whose subsets {1,2}, {0,2} and {0,1} are all known, so it
		// is kept. {0,1} and {1,2} do not join.
		List<int[]> next = new ArrayList<int[]>();
		Set<ItemSet> known = new HashSet<ItemSet>();
		for (int[] s : sets) {
			known.add(new ItemSet(s));
		}
		for (int i = 0; i < sets.size(); i++) {
			for (int j = i + 1; j < sets.size(); j++) {
				int[] a = sets.get(i), b = sets.get(j);
				int k = a.length;
				boolean join = true;
				for (int m = 0; m < k - 1 && join; m++) {
					join = a[m] == b[m];
				}
				// Sets that differ in the prefix cannot join; equal last items would be the same
				// set.
				if (!join || a[k - 1] == b[k - 1]) {
					continue;
				}
				int[] c = Arrays.copyOf(a, k + 1);
				c[k] = b[k - 1];
				// Keeps the candidate ascending when b's last item is smaller than a's.
				Arrays.sort(c);
				boolean allFrequent = true;
				// Prunes the candidate if any subset one item shorter is missing from the given
				// frequent sets.
				for (int drop = 0; drop < c.length && allFrequent; drop++) {
					int[] sub = new int[k];
					for (int m = 0, n = 0; m < c.length; m++) {
						if (m != drop) {
							sub[n++] = c[m];
						}
					}
					allFrequent = known.contains(new ItemSet(sub));
				}
				if (allFrequent) {
					next.add(c);
				}
			}
		}
		return next;
	}

	/**
	 * Makes every rule of a frequent set split into an antecedent of antecedent fields' items and a
	 * consequent of consequent fields' items, within the length limits, that passes the support,
	 * confidence and lift thresholds; keeps the best by the rule criterion.
	 */
	private void makeRules() {
		// A Vector so that setSize can cut the sorted list to the allowed count.
		Vector<AssociationRule> rules = new Vector<AssociationRule>();
		for (Map.Entry<ItemSet, Double> e : frequent.entrySet()) {
			ItemSet set = e.getKey();
			int n = set.length();
			// A set bit i puts item i in the consequent. Example: n=3 and mask 5 (101) give items
			// 0 and 2 as the consequent and item 1 as the antecedent. Mask 0, an empty consequent,
			// is never tried.
			for (int mask = 1; mask < (1 << n); mask++) {
				int nCons = Integer.bitCount(mask);
				int nAnt = n - nCons;
				if (nCons > settings.getMaxNCons() || nAnt > settings.getMaxNAnt()
						|| (nAnt == 0 && !settings.hasRuleWithEmptyAntecedent())) {
					continue;
				}
				int[] ant = new int[nAnt], cons = new int[nCons];
				boolean roles = true;
				for (int i = 0, a = 0, c = 0; i < n; i++) {
					// Item names have the form "field=value"; the role check uses the field part.
					String field = field(items.get(set.getItemAt(i)));
					if ((mask & (1 << i)) != 0) {
						cons[c++] = set.getItemAt(i);
						roles &= settings.isConsequentField(field);
					} else {
						ant[a++] = set.getItemAt(i);
						roles &= settings.isAntecedentField(field);
					}
				}
				if (!roles) {
					continue;
				}
				ItemSet antecedent = new ItemSet(ant), consequent = new ItemSet(cons);
				// An empty antecedent counts as support 1. Any non-empty part of a frequent set
				// weighs at least as much and was counted in an earlier pass, so its count is
				// found in frequent.
				double antSupport = nAnt == 0 ? 1 : frequent.get(antecedent) / total;
				AssociationRule rule = new AssociationRule(antecedent, consequent, e.getValue() / total, antSupport,
						frequent.get(consequent) / total);
				// Confidence and lift come from AssociationRule; the rule is kept only if all
				// three thresholds pass.
				if (antSupport >= settings.getMinAntSupport() && rule.getConfidence() >= settings.getMinConfidence()
						&& rule.getLift() >= settings.getMinLift()) {
					rules.add(rule);
				}
			}
		}
		if (rules.isEmpty()) {
			throw new ACException(Messages.NO_RULES_FOR_CONFIDENCE);
		}
		final String criterion = settings.getRuleCriterion();
		// Sorts best first by the criterion measure, breaking ties by higher support.
		Collections.sort(rules, new Comparator<AssociationRule>() {
			@Override
			public int compare(AssociationRule a, AssociationRule b) {
				int c = Double.compare(measure(b, criterion), measure(a, criterion));
				return c != 0 ? c : Double.compare(b.getSupport(), a.getSupport());
			}
		});
		// Keeps only the top rules after sorting.
		if (rules.size() > settings.getMaxNRules()) {
			rules.setSize(settings.getMaxNRules());
		}
		stats.setRules(rules);
		stats.setRuleStats(new RuleStats(rules));
		log.debug("rules: " + rules.size());
	}

	/**
	 * @return the measure of the rule that the criterion names: Support, Lift, Deployability or,
	 *         by default, Confidence
	 */
	static double measure(AssociationRule rule, String criterion) {
		// Matching ignores case; an unknown or null criterion falls back to confidence.
		if ("Support".equalsIgnoreCase(criterion)) {
			return rule.getSupport();
		}
		if ("Lift".equalsIgnoreCase(criterion)) {
			return rule.getLift();
		}
		if ("Deployability".equalsIgnoreCase(criterion)) {
			return rule.getDeployability();
		}
		return rule.getConfidence();
	}

	/**
	 * Requires an '=' in the item; the field is the text before the first one.
	 */
	private static String field(String item) {
		return item.substring(0, item.indexOf('='));
	}

	/**
	 * Maps the item ids of the set back to their "field=value" names, in set order.
	 */
	private List<String> names(ItemSet set) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < set.length(); i++) {
			list.add(items.get(set.getItemAt(i)));
		}
		return list;
	}

	@Override
	public boolean finished() {
		return phase == Phase.DONE;
	}

	@Override
	public int getNumIterationsHint() {
		// Up to maxLength mining passes plus one geo pass; 1 before init has read the settings.
		return settings == null ? 1 : settings.getMaxLength() + 1;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Nothing is produced until mining, and any geo pass, is done.
		if (phase != Phase.DONE) {
			return null;
		}
		if (outputContainers.isEmpty()) {
			outputContainers.add(XMLHelper.writePMML2Container(context.getContainerService(), w -> writePMML(w)));
		}
		return AFUtils.toContainerChannel("outputContainerChannel", outputContainers);
	}

	/**
	 * Writes the rules as a PMML AssociationModel: the items (value "field=value"), the item sets
	 * of the rules, and the rules with their support, confidence and lift; with event
	 * coordinates, each rule carries the centroid and count of its transactions as extensions.
	 */
	private void writePMML(XMLStreamWriter w) {
		try {
			List<AssociationRule> rules = stats.getRules();
			// PMML ids start at 1 and follow first appearance over the rules, with the antecedent
			// before the consequent. An empty antecedent also gets an Itemset id.
			Map<ItemSet, Integer> setIds = new LinkedHashMap<ItemSet, Integer>();
			Map<Integer, Integer> itemIds = new LinkedHashMap<Integer, Integer>();
			for (AssociationRule r : rules) {
				for (ItemSet s : new ItemSet[] { r.getAntecedent(), r.getConsequent() }) {
					if (!setIds.containsKey(s)) {
						setIds.put(s, setIds.size() + 1);
					}
					for (int i = 0; i < s.length(); i++) {
						if (!itemIds.containsKey(s.getItemAt(i))) {
							itemIds.put(s.getItemAt(i), itemIds.size() + 1);
						}
					}
				}
			}
			w.writeStartElement("PMML");
			w.writeDefaultNamespace("http://www.dmg.org/PMML-4_3");
			w.writeAttribute("version", "4.3");
			w.writeStartElement("Header");
			w.writeStartElement("Application");
			w.writeAttribute("name", "star");
			w.writeEndElement();
			w.writeEndElement();
			w.writeStartElement("DataDictionary");
			w.writeAttribute("numberOfFields", String.valueOf(settings.getFields().size()));
			for (String f : settings.getFields()) {
				w.writeStartElement("DataField");
				w.writeAttribute("name", f);
				w.writeAttribute("optype", "categorical");
				w.writeAttribute("dataType", "string");
				w.writeEndElement();
			}
			w.writeEndElement();
			w.writeStartElement("AssociationModel");
			w.writeAttribute("functionName", "associationRules");
			// The cast drops any fraction of the transaction count.
			w.writeAttribute("numberOfTransactions", String.valueOf((long) stats.getNTransactions()));
			w.writeAttribute("minimumSupport", String.valueOf(settings.getMinSupport()));
			w.writeAttribute("minimumConfidence", String.valueOf(settings.getMinConfidence()));
			w.writeAttribute("numberOfItems", String.valueOf(itemIds.size()));
			w.writeAttribute("numberOfItemsets", String.valueOf(setIds.size()));
			w.writeAttribute("numberOfRules", String.valueOf(rules.size()));
			w.writeStartElement("MiningSchema");
			for (String f : settings.getFields()) {
				w.writeStartElement("MiningField");
				w.writeAttribute("name", f);
				w.writeEndElement();
			}
			w.writeEndElement();
			for (Map.Entry<Integer, Integer> e : itemIds.entrySet()) {
				String item = items.get(e.getKey());
				w.writeStartElement("Item");
				w.writeAttribute("id", String.valueOf(e.getValue()));
				w.writeAttribute("value", item);
				w.writeAttribute("field", field(item));
				// The category is everything after the first '=', so values that contain '=' stay
				// whole.
				w.writeAttribute("category", item.substring(item.indexOf('=') + 1));
				w.writeEndElement();
			}
			for (Map.Entry<ItemSet, Integer> e : setIds.entrySet()) {
				ItemSet s = e.getKey();
				w.writeStartElement("Itemset");
				w.writeAttribute("id", String.valueOf(e.getValue()));
				w.writeAttribute("numberOfItems", String.valueOf(s.length()));
				// An empty item set has no count in frequent, so it is written without support.
				if (s.length() > 0) {
					w.writeAttribute("support", String.valueOf(frequent.get(s) / total));
				}
				for (int i = 0; i < s.length(); i++) {
					w.writeStartElement("ItemRef");
					w.writeAttribute("itemRef", String.valueOf(itemIds.get(s.getItemAt(i))));
					w.writeEndElement();
				}
				w.writeEndElement();
			}
			for (int r = 0; r < rules.size(); r++) {
				AssociationRule rule = rules.get(r);
				w.writeStartElement("AssociationRule");
				w.writeAttribute("support", String.valueOf(rule.getSupport()));
				w.writeAttribute("confidence", String.valueOf(rule.getConfidence()));
				w.writeAttribute("lift", String.valueOf(rule.getLift()));
				w.writeAttribute("antecedent", String.valueOf(setIds.get(rule.getAntecedent())));
				w.writeAttribute("consequent", String.valueOf(setIds.get(rule.getConsequent())));
				if (stats.getRuleGeoInfo() != null) {
					// Relies on stats.getRules() keeping the order that the GEO plan used to build
					// its lists.
					RuleGeoInfo geo = stats.getRuleGeoInfo().get(r);
					writeExtension(w, "geoCount", String.valueOf(geo.getCount()));
					// A rule with no located transactions gets its count but no centroid.
					if (geo.getCount() > 0) {
						writeExtension(w, "geoCentroid", geo.getCentroidX() + " " + geo.getCentroidY());
					}
				}
				w.writeEndElement();
			}
			w.writeEndElement();
			w.writeEndElement();
		} catch (XMLStreamException e) {
			// Stream write failures surface as an ACException carrying the PMML export message.
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		}
	}

	private static void writeExtension(XMLStreamWriter w, String name, String value) throws XMLStreamException {
		w.writeStartElement("Extension");
		w.writeAttribute("name", name);
		w.writeAttribute("value", value);
		w.writeEndElement();
	}
}
