/*
 * Drives CHAID tree building across map and reduce passes and keeps the tree in the tree field
 * between passes. createRootNode must run first, and the tree it makes goes to the map tasks
 * through getMapperInput. runMapper turns each task's cases into statistics per leaf and per
 * predictor, keyed by node id and predictor place. runReducer adds up each key and turns it into a
 * merged and tested Predictor, and growTreeByOneLevel picks each leaf's split from those
 * Predictors and reports whether growing is done. After the last pass, postModelBuild computes the
 * risk, and exportPMML and exportStatXML write the finished tree, each recursing from the root.
 */
package com.qualara.ac.tree.chaid;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.reducer.merger.math.CombinationGenerator;
import com.qualara.ac.tree.chaid.reducer.merger.math.NominalTargetPValueCalculator;
import com.qualara.ac.tree.chaid.reducer.merger.math.OrdinalTargetPValueCalculator;
import com.qualara.ac.tree.chaid.reducer.merger.math.PValueCalculator;
import com.qualara.ac.tree.chaid.statistics.CatTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.NodeStatistics;
import com.qualara.ac.tree.chaid.statistics.NodeStatisticsCatTarget;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;
import com.qualara.ac.tree.chaid.tree.ChaidTree;
import com.qualara.ac.tree.chaid.tree.Key;
import com.qualara.ac.tree.chaid.tree.Node;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.ac.tree.chaid.tree.Predictor;
import com.qualara.ac.tree.i18n.Messages;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;

import java.io.OutputStream;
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

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * The CHAID algorithm. The tree grows one level a pass: the mapper sums, for each leaf that may
 * still be split and each predictor, the crosstab of predictor categories by target (counts, or
 * sums for a continuous target); the reducer merges the categories of each crosstab that do not
 * differ significantly (chi-square or F test, above alphaMerge) and tests the merged groups with a
 * Bonferroni adjusted p value; the tree splits each leaf by its predictor of least adjusted p value
 * when that is at most alphaSplit.
 */
public class ChaidTreeAlgorithm {

    private static final Logger log = Logger.getLogger(ChaidTreeAlgorithm.class);

    private final Settings setting;
    private final VarList varList;
    private final CancelInfo cancelInfo;
    private final ApplicationInfo applicationInfo;
    /**
     * Null until createRootNode runs. getKeyCount, growTreeByOneLevel, postModelBuild and both
     * exports use it, while runMapper works on the copy it reads from the shared data.
     */
    private ChaidTree tree = null;

    public ChaidTreeAlgorithm(Settings setting, VarList varList, CancelInfo cancelInfo, ApplicationInfo applicationInfo) {
        this.setting = setting;
        this.varList = varList;
        this.cancelInfo = cancelInfo;
        this.applicationInfo = applicationInfo;
    }

    private boolean isContinuousTarget() {
        return varList.getTarget().isContinuous();
    }

    /**
     * Creates the tree with its root, checked against the target's summary.
     */
    public void createRootNode(DatasetSummaries summaries) {
        // Field summaries are passed on when present; a null summaries object gives the tree no
        // summaries.
        tree = new ChaidTree(setting, varList, summaries == null ? null : summaries.getFieldSummaries());
        tree.createRoot();
        // Stores the root's case count in the settings; runMapper does the same from its own copy
        // of the tree.
        setting.setRootCases(tree.getRootNode().getCount());
    }

    /**
     * @return the tree, which the mapper routes the cases by
     */
    public ACSerializable getMapperInput() {
        return tree;
    }

    public int getKeyCount() {
        return tree.getActiveKeyCount();
    }

    private double numeric(Record record, int varIndex) {
        // A negative index means the field is absent and gives 1, so a missing frequency or weight
        // field counts each case once.
        if (varIndex < 0) {
            return 1;
        }
        Variable var = varList.getVar(varIndex);
        // Values are taken through the variable's encoder, so categorical fields give their
        // category codes.
        return var.getEncoder().encode(record.getField(var.getValueIndex()));
    }

    /**
     * Sums the statistics of each leaf that may still be split and each predictor.
     *
     * @param sharedData the tree
     * @param data the cases
     * @return the statistics by key "nodeID_predictorIndex"
     */
    public Map<String, ACSerializable> runMapper(RecordIterator sharedData, RecordChannel data) {
        // The first shared record holds the serialized tree, which the cases are routed through.
        ChaidTree mapTree = Utility.readObject(ChaidTree.class, sharedData.next(), log);
        setting.setRootCases(mapTree.getRootNode().getCount());
        // Only leaves that may still be split collect statistics; cases that land in other leaves
        // are skipped below.
        Set<Integer> active = new HashSet<Integer>();
        for (Node node : mapTree.getNonTerminalLeafNode()) {
            active.add(node.getId());
        }
        List<Integer> inputs = setting.getInputIndexList();
        Variable target = varList.getTarget();
        int k = target.getEncoder().getNumOfCategories();
        // A TreeMap keeps the output keys in string order.
        Map<String, ACSerializable> result = new TreeMap<String, ACSerializable>();
        // Sized for all variables and indexed by variable index. Only the input places are set,
        // and each record overwrites them before they are used.
        double[] codes = new double[varList.size()];
        RecordIterator it = data.getRecordIterator();
        for (long n = 0; it.hasNext(); n++) {
            // Checks for cancel on the first record and on every 1000th record after it.
            if (n % 1000 == 0) {
                Utility.checkCancel(cancelInfo);
            }
            Record record = it.next();
            double y = numeric(record, setting.getTargetIndex());
            double frequency = numeric(record, setting.getFrequencyIndex());
            double weight = numeric(record, setting.getCaseWeightIndex());
            // Skips cases with a missing target and cases whose frequency or weight is zero,
            // negative or NaN; the negated comparison catches NaN, which no > test passes.
            if (MissingValue.isMissing(y) || Double.isNaN(y) || !(frequency > 0) || !(weight > 0)) {
                continue;
            }
            for (int i : inputs) {
                codes[i] = numeric(record, i);
            }
            // A case that routes to no leaf, or to a leaf that may no longer be split, adds
            // nothing.
            Node leaf = mapTree.getRootNode().findLeaf(codes);
            if (leaf == null || !active.contains(leaf.getId())) {
                continue;
            }
            // p is the predictor's place in the input list, not its variable index; merge maps it
            // back through the same list.
            for (int p = 0; p < inputs.size(); p++) {
                // Keys are the node id and the predictor place joined by an underscore, which is
                // the form runReducer splits and parses as two integers.
                String key = new Key(leaf.getId(), p).toShortString();
                SummaryStatistics stats = (SummaryStatistics) result.get(key);
                if (stats == null) {
                    // A continuous target sums values, while a categorical one counts by its k
                    // categories. Each new statistics object gets the minimum child size that
                    // merge checks later.
                    stats = isContinuousTarget() ? new SummaryStatistics() : new CatTargetSummaryStatistics(k);
                    stats.setMinChildCases(setting.getMinChildCases());
                    result.put(key, stats);
                }
                double code = codes[inputs.get(p)];
                // A missing predictor value goes into its own MISSING category; other codes are
                // cut to int category numbers.
                stats.add(MissingValue.isMissing(code) ? SummaryStatistics.MISSING : (int) code, y, frequency, weight);
            }
        }
        return result;
    }

    /**
     * Adds up the mappers' statistics of each key and merges its predictor's categories.
     *
     * @return the merged predictor by key
     */
    public Map<String, ACSerializable> runReducer(RecordIterator mapResults) {
        Map<String, SummaryStatistics> byKey = new LinkedHashMap<String, SummaryStatistics>();
        // The type must match what runMapper built for this target, so that the records
        // deserialize.
        Class<? extends SummaryStatistics> type = isContinuousTarget() ? SummaryStatistics.class
                : CatTargetSummaryStatistics.class;
        // A null iterator gives an empty result.
        while (mapResults != null && mapResults.hasNext()) {
            Record record = mapResults.next();
            String key = ((KeyedRecord) record).getKey();
            SummaryStatistics stats = Utility.readObject(type, record, log);
            SummaryStatistics sum = byKey.get(key);
            // The first statistics read for a key become its running sum, and later ones from
            // other map tasks are merged into it.
            if (sum == null) {
                byKey.put(key, stats);
            } else {
                sum.merge(stats);
            }
        }
        Map<String, ACSerializable> result = new LinkedHashMap<String, ACSerializable>();
        for (Map.Entry<String, SummaryStatistics> e : byKey.entrySet()) {
            Utility.checkCancel(cancelInfo);
            // Example: key 7_2 gives node 7 and predictor place 2.
            String[] ids = e.getKey().split("_");
            Key key = new Key(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
            result.put(e.getKey(), merge(key, e.getValue()));
        }
        return result;
    }

    private PValueCalculator calculator() {
        Variable target = varList.getTarget();
        // Continuous targets use the base calculator; categorical targets use the ordinal or the
        // nominal one, chosen by the target's level.
        if (target.isContinuous()) {
            return new PValueCalculator();
        }
        return target.isOrdinal() ? new OrdinalTargetPValueCalculator(setting)
                : new NominalTargetPValueCalculator(setting);
    }

    /**
     * Returns the list 0 to n-1, which names each group by its place.
     */
    private static List<Integer> indexes(int n) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            result.add(i);
        }
        return result;
    }

    /**
     * @return the p value of the test between the given groups of categories
     */
    private static double pValue(PValueCalculator calc, SummaryStatistics stats, List<List<Integer>> groups) {
        // stats.group pools the statistics of each group, and the calculator tests the pooled
        // groups against each other; merge uses the same call to test the final split.
        return calc.calculate(indexes(groups.size()), stats.group(groups), true).getPValue();
    }

    /**
     * Keeps the groups of an ordinal predictor in the order of their categories, a group of only
     * missing values last.
     */
    private static void sortGroups(List<List<Integer>> groups) {
        // Each group is sorted inside first, so that first() and contiguous see its categories in
        // ascending order.
        for (List<Integer> g : groups) {
            Collections.sort(g);
        }
        // Ordering groups by their least non-missing category puts neighbouring groups next to
        // each other, which allowed relies on for ordinal predictors.
        Collections.sort(groups, new Comparator<List<Integer>>() {
            @Override
            public int compare(List<Integer> a, List<Integer> b) {
                return Integer.compare(first(a), first(b));
            }
        });
    }

    private static int first(List<Integer> group) {
        for (int c : group) {
            if (c != SummaryStatistics.MISSING) {
                return c;
            }
        }
        // A group of only missing values has no category to sort by, so it gets the largest int
        // and sorts last.
        return Integer.MAX_VALUE;
    }

    /**
     * @return whether two groups may merge: any two for a nominal predictor; for an ordinal one,
     *         neighbours, or a group of only missing values with any
     */
    private static boolean allowed(List<List<Integer>> groups, int a, int b, boolean ordinal) {
        if (!ordinal) {
            return true;
        }
        // After sortGroups, places a and a+1 hold neighbouring categories, so b == a + 1 is the
        // neighbour test; the missing-only group may pair with any group.
        return b == a + 1 || first(groups.get(a)) == Integer.MAX_VALUE || first(groups.get(b)) == Integer.MAX_VALUE;
    }

    /**
     * @return the pair of groups that may merge with the largest p value, with that p value; only
     *         pairs holding group "with" when it is not negative
     */
    private static Tuple2<int[], Double> mostSimilar(List<List<Integer>> groups, SummaryStatistics stats,
            PValueCalculator calc, boolean ordinal, int with) {
        // bestP starts at -1, below any p value in [0, 1], so the first allowed pair with such a
        // value is taken; best stays null when no pair is allowed.
        int[] best = null;
        double bestP = -1;
        for (int a = 0; a < groups.size(); a++) {
            for (int b = a + 1; b < groups.size(); b++) {
                // When with is set, only pairs that hold that group are tried, as merge does for a
                // group below the minimum child size.
                if ((with >= 0 && a != with && b != with) || !allowed(groups, a, b, ordinal)) {
                    continue;
                }
                double p = pValue(calc, stats, Arrays.asList(groups.get(a), groups.get(b)));
                // The test is strictly greater, so among equal p values the first pair found wins.
                if (p > bestP) {
                    bestP = p;
                    best = new int[] { a, b };
                }
            }
        }
        return new Tuple2<int[], Double>(best, bestP);
    }

    private static List<Integer> join(List<List<Integer>> groups, int[] pair) {
        // The merged group lists the first group's categories, then the second's; sortGroups
        // reorders them later.
        List<Integer> merged = new ArrayList<Integer>(groups.get(pair[0]));
        merged.addAll(groups.get(pair[1]));
        // pair[1] is the larger place, since mostSimilar gives a < b, so it is removed first and
        // pair[0] still points at the right group.
        groups.remove(pair[1]);
        groups.remove(pair[0]);
        groups.add(merged);
        return merged;
    }

    /**
     * Merges the categories of a node's predictor and tests the groups.
     */
    Predictor merge(Key key, SummaryStatistics stats) {
        // The key's predictor place is mapped to a variable through the input list, the same way
        // runMapper built the key.
        boolean ordinal = varList.getVar(setting.getInputIndexList().get(key.getPredictorIndex())).isOrdinal();
        PValueCalculator calc = calculator();
        List<Integer> categories = stats.getCategories();
        List<List<Integer>> groups = new ArrayList<List<Integer>>();
        for (int c : categories) {
            // Each category starts in a group of its own.
            groups.add(new ArrayList<Integer>(Collections.singletonList(c)));
        }
        sortGroups(groups);
        // merge the most similar pair while it does not differ at alphaMerge
        for (int guard = 0; groups.size() > 1 && guard < 100 * categories.size(); guard++) {
            // The loop guard caps the passes at 100 per category, because a resplit can raise the
            // number of groups again.
            Tuple2<int[], Double> pair = mostSimilar(groups, stats, calc, ordinal, -1);
            // Stops once even the most similar pair has a p value at or below alphaMerge, that is,
            // once that pair differs significantly.
            if (pair._1() == null || pair._2() <= setting.getAlphaMerge()) {
                break;
            }
            List<Integer> merged = join(groups, pair._1());
            // Only a group of three or more categories is tried for a resplit, because the one
            // binary split of a two-category group would just undo the merge.
            if (setting.isSplitMergedCategories() && merged.size() >= 3) {
                resplit(groups, merged, stats, calc, ordinal);
            }
            sortGroups(groups);
        }
        // a group smaller than a child is merged with its most similar neighbour
        while (groups.size() > 1) {
            // Looks for the group with the least total frequency; on a tie the first group is
            // kept.
            int smallest = 0;
            for (int g = 1; g < groups.size(); g++) {
                if (frequency(stats, groups.get(g)) < frequency(stats, groups.get(smallest))) {
                    smallest = g;
                }
            }
            // Stops when even the smallest group has enough cases for a child.
            if (frequency(stats, groups.get(smallest)) >= stats.getMinChildCases()) {
                break;
            }
            // The smallest group joins its most similar allowed partner, which for an ordinal
            // predictor is a neighbour or the missing-only group.
            join(groups, mostSimilar(groups, stats, calc, ordinal, smallest)._1());
            sortGroups(groups);
        }
        // Statistics are pooled once more for the final groups and kept on the Predictor.
        Predictor predictor = new Predictor(key, categories.size(), groups, stats.group(groups));
        // A single group gives no split, so no p value is set on the Predictor.
        if (groups.size() > 1) {
            PValue p = calc.calculate(indexes(groups.size()), predictor.getGroupStatistics(), true);
            double adjusted = p.getPValue();
            if (setting.isBonferroniAdjustment()) {
                // The raw p value is multiplied by the number of ways the categories could have
                // been grouped and is capped at 1. The missing category counts as one of the
                // categories, and its presence marks the ordinal case as floating.
                adjusted = Math.min(1, adjusted * bonferroni(categories.size(), groups.size(), ordinal,
                        categories.contains(SummaryStatistics.MISSING)));
            }
            predictor.setPValue(p, adjusted);
        }
        return predictor;
    }

    /**
     * Sums the frequencies of the group's categories.
     */
    private static double frequency(SummaryStatistics stats, List<Integer> group) {
        double f = 0;
        for (int c : group) {
            f += stats.getFrequency(c);
        }
        return f;
    }

    /**
     * Splits a merged group in two again when its best binary split differs at alphaMerge.
     */
    private void resplit(List<List<Integer>> groups, List<Integer> merged, SummaryStatistics stats,
            PValueCalculator calc, boolean ordinal) {
        // Sorting lets contiguous compare the ends of the group in category order.
        Collections.sort(merged);
        // CombinationGenerator gives two lists of parts, and the s-th entries of the two lists
        // together form one candidate split.
        Tuple2<List<List<Integer>>, List<List<Integer>>> splits = new CombinationGenerator(merged).generate();
        // bestP starts at 2, above any p value in [0, 1], so the first candidate with such a value
        // is taken.
        double bestP = 2;
        int best = -1;
        for (int s = 0; s < splits._1().size(); s++) {
            List<Integer> a = splits._1().get(s);
            List<Integer> b = splits._2().get(s);
            // For an ordinal predictor, only splits in which one part is a run at an end of the
            // sorted group are tried.
            if (ordinal && !(contiguous(merged, a) || contiguous(merged, b))) {
                continue;
            }
            double p = pValue(calc, stats, Arrays.asList(a, b));
            if (p < bestP) {
                bestP = p;
                best = s;
            }
        }
        // The split is kept only when its parts differ at alphaMerge; otherwise the merged group
        // stays whole.
        if (best >= 0 && bestP <= setting.getAlphaMerge()) {
            // merged is still in groups, since join added it, and it is replaced here by the two
            // parts.
            groups.remove(merged);
            groups.add(new ArrayList<Integer>(splits._1().get(best)));
            groups.add(new ArrayList<Integer>(splits._2().get(best)));
        }
    }

    /**
     * @return whether the part is a run of neighbouring categories at one end of the group
     */
    private static boolean contiguous(List<Integer> group, List<Integer> part) {
        List<Integer> values = new ArrayList<Integer>(group);
        // The missing category is taken out of both lists, so it never breaks a run, and a part
        // made only of missing values counts as a run.
        values.remove(Integer.valueOf(SummaryStatistics.MISSING));
        List<Integer> rest = new ArrayList<Integer>(part);
        rest.remove(Integer.valueOf(SummaryStatistics.MISSING));
        // Example: in group [1, 2, 3, 4], the part [1, 2] is a run at the start, while the part
        // [2, 3] is at neither end.
        return rest.isEmpty() || values.subList(0, rest.size()).equals(rest)
                || values.subList(values.size() - rest.size(), values.size()).equals(rest);
    }

    private static double binomial(int n, int k) {
        if (k < 0 || k > n) {
            return 0;
        }
        // Built as a running product that stays a whole number at each step; for example,
        // binomial(4, 2) goes 3, then 6.
        double r = 1;
        for (int i = 1; i <= k; i++) {
            r = r * (n - k + i) / i;
        }
        return r;
    }

    /**
     * The Bonferroni multiplier for c categories merged into r groups.
     */
    static double bonferroni(int c, int r, boolean ordinal, boolean floating) {
        // Ordinal example: 4 categories in 2 groups give binomial(3, 1) = 3; when a missing
        // category is among them, the result is binomial(2, 0) + 2 * binomial(2, 1) = 5.
        if (ordinal) {
            return floating ? binomial(c - 2, r - 2) + r * binomial(c - 2, r - 1) : binomial(c - 1, r - 1);
        }
        // the number of ways to divide c categories into r nonempty groups
        double b = 0;
        // factorial holds i! as the loop goes. The i = r term is left out because its power of
        // zero is 0 for any c above zero. Example: c = 3 and r = 2 give 8/2 - 1/1 = 4 - 1 = 3.
        double factorial = 1;
        for (int i = 0; i < r; i++) {
            if (i > 0) {
                factorial *= i;
            }
            double term = Math.pow(r - i, c) / (factorial * factorial(r - i));
            b += i % 2 == 0 ? term : -term;
        }
        return b;
    }

    private static double factorial(int n) {
        double f = 1;
        for (int i = 2; i <= n; i++) {
            f *= i;
        }
        return f;
    }

    /**
     * Splits each leaf by its predictor of least adjusted p value, when at most alphaSplit.
     *
     * @return whether the tree is finished
     */
    public boolean growTreeByOneLevel(RecordIterator reducerResults) {
        // Predictors come from runReducer and are grouped here by node id, in id order.
        Map<Integer, List<Predictor>> byNode = new TreeMap<Integer, List<Predictor>>();
        while (reducerResults != null && reducerResults.hasNext()) {
            Predictor p = Utility.readObject(Predictor.class, reducerResults.next(), log);
            List<Predictor> list = byNode.get(p.getKey().getNodeID());
            if (list == null) {
                byNode.put(p.getKey().getNodeID(), list = new ArrayList<Predictor>());
            }
            list.add(p);
        }
        Map<Integer, Predictor> best = new TreeMap<Integer, Predictor>();
        boolean allConstant = true;
        // Only leaves that may still be split are considered; a leaf whose predictors did not come
        // back is left as it is.
        for (Node node : tree.getNonTerminalLeafNode()) {
            List<Predictor> list = byNode.get(node.getId());
            if (list == null) {
                continue;
            }
            if (node.getStatistics() == null) {
                // A node without statistics takes the totals of its first predictor's pooled
                // statistics; in runMapper, every predictor of a node got the same cases.
                node.setStatistics(list.get(0).getGroupStatistics().getTotalStatistics());
            }
            Predictor chosen = null;
            for (Predictor p : list) {
                // allConstant stays true only while every predictor seen has fewer than two
                // categories, and it also stays true when no predictor came back at all.
                allConstant &= p.getNumberOfCategories() < 2;
                // A predictor qualifies when it can split and its adjusted p value is at most
                // alphaSplit. The least adjusted p value wins, and a tie goes to the larger test
                // statistic.
                if (p.canSplit() && p.getAdjustedPValue() <= setting.getAlphaSplit()
                        && (chosen == null || p.getAdjustedPValue() < chosen.getAdjustedPValue()
                        || (p.getAdjustedPValue() == chosen.getAdjustedPValue()
                        && p.getPValue().getTestStatistic() > chosen.getPValue().getTestStatistic()))) {
                    chosen = p;
                }
            }
            if (chosen != null) {
                best.put(node.getId(), chosen);
            }
        }
        // A root that cannot split is an error, and the message tells whether all predictors were
        // constant or the stopping rules blocked the split.
        if (tree.getTreeDepth() == 0 && best.isEmpty()) {
            throw new ACException(allConstant ? Messages.ALL_PREDICTOR_CONSTANT
                    : Messages.STOPING_RULES_PREVENT_TREE_GROWTH);
        }
        if (best.isEmpty()) {
            // no leaf splits: the tree is finished at its present depth
            return true;
        }
        // checkStoppingRule runs only when growOneLevel returns false, and either one returning
        // true ends the growing.
        return tree.growOneLevel(best) || tree.checkStoppingRule();
    }

    /**
     * Computes the risk and the classification table of the finished tree.
     */
    public void postModelBuild() {
        tree.computeRiskEstimationModelExplanation();
    }

    public ChaidTree getTree() {
        return tree;
    }

    private static String text(DataVal val) {
        return val == null || val.getUnderlyingValue() == null ? "" : val.getUnderlyingValue().toString();
    }

    private String categoryValue(Variable var, int category) {
        String s = text(var.getEncoder().decode(category));
        // Falls back to the category number when the decoded value is null or empty, so every
        // category has a label.
        return s.isEmpty() ? Integer.toString(category) : s;
    }

    private static String dataType(Variable var) {
        return var.getStorage() == VariableStorage.Integer ? "integer"
                : var.getStorage() == VariableStorage.Real ? "double" : "string";
    }

    private static String optype(Variable var) {
        return var.isContinuous() ? "continuous" : var.isOrdinal() ? "ordinal" : "categorical";
    }

    /**
     * Writes the tree as a PMML TreeModel.
     */
    public void exportPMML(OutputStream os) throws XMLStreamException {
        Variable target = varList.getTarget();
        // The target comes first, then the predictors the tree uses, mapped from input places to
        // variables.
        List<Variable> fields = new ArrayList<Variable>();
        fields.add(target);
        for (int p : tree.getMiningField()) {
            fields.add(varList.getVar(setting.getInputIndexList().get(p)));
        }
        XMLStreamWriter w = XMLHelper.newXMLStreamWriter(os);
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement("PMML");
        w.writeAttribute("version", "4.2");
        w.writeDefaultNamespace("http://www.dmg.org/PMML-4_2");
        w.writeStartElement("Header");
        w.writeAttribute("description", "CHAID tree");
        w.writeEmptyElement("Application");
        w.writeAttribute("name", "analytics");
        w.writeEndElement();
        w.writeStartElement("DataDictionary");
        w.writeAttribute("numberOfFields", Integer.toString(fields.size()));
        for (Variable var : fields) {
            w.writeStartElement("DataField");
            w.writeAttribute("name", var.getName());
            w.writeAttribute("optype", optype(var));
            w.writeAttribute("dataType", dataType(var));
            // Categorical and ordinal fields list every category of their encoder; continuous
            // fields list none.
            for (int c = 0; !var.isContinuous() && c < var.getEncoder().getNumOfCategories(); c++) {
                w.writeEmptyElement("Value");
                w.writeAttribute("value", categoryValue(var, c));
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeStartElement("TreeModel");
        w.writeAttribute("modelName", "CHAID");
        w.writeAttribute("functionName", target.isContinuous() ? "regression" : "classification");
        w.writeAttribute("algorithmName", "CHAID");
        w.writeAttribute("splitCharacteristic", "multiSplit");
        w.writeAttribute("missingValueStrategy", "none");
        w.writeAttribute("noTrueChildStrategy", "returnLastPrediction");
        w.writeStartElement("MiningSchema");
        for (Variable var : fields) {
            w.writeEmptyElement("MiningField");
            w.writeAttribute("name", var.getName());
            w.writeAttribute("usageType", var == target ? "predicted" : "active");
        }
        w.writeEndElement();
        // The root has no split variable, so it gets a True predicate.
        writeNode(w, tree.getRootNode(), null);
        w.writeEndElement();
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
    }

    private void writeNode(XMLStreamWriter w, Node node, Variable splitVar) throws XMLStreamException {
        Variable target = varList.getTarget();
        NodeStatistics stats = node.getStatistics();
        w.writeStartElement("Node");
        w.writeAttribute("id", Integer.toString(node.getId()));
        // A continuous target scores the node's assigned value, while a categorical one scores the
        // label of its assigned category.
        w.writeAttribute("score", target.isContinuous() ? Double.toString(stats.getAssignment())
                : categoryValue(target, (int) stats.getAssignment()));
        w.writeAttribute("recordCount", Double.toString(stats.getNF()));
        writePredicate(w, node.getCategories(), splitVar);
        if (stats instanceof NodeStatisticsCatTarget) {
            double[] cf = ((NodeStatisticsCatTarget) stats).getCellFrequency();
            for (int j = 0; j < cf.length; j++) {
                w.writeEmptyElement("ScoreDistribution");
                w.writeAttribute("value", categoryValue(target, j));
                w.writeAttribute("recordCount", Double.toString(cf[j]));
                // Confidence is the category's share of the node count, and 0 for an empty node,
                // which avoids dividing by zero.
                w.writeAttribute("confidence", Double.toString(stats.getNF() > 0 ? cf[j] / stats.getNF() : 0));
            }
        }
        // Children are tested on this node's split variable; a leaf has no children and passes
        // null.
        Variable var = node.isLeaf() ? null : varList.getVar(node.getSplitVarIndex());
        for (Node child : node.getDirectChild()) {
            writeNode(w, child, var);
        }
        w.writeEndElement();
    }

    private void writePredicate(XMLStreamWriter w, List<Integer> categories, Variable var) throws XMLStreamException {
        if (var == null) {
            w.writeEmptyElement("True");
            return;
        }
        List<String> values = new ArrayList<String>();
        // The missing category is kept apart, because it is tested with isMissing rather than by
        // value.
        for (int c : categories) {
            if (c != SummaryStatistics.MISSING) {
                values.add(categoryValue(var, c));
            }
        }
        boolean missing = categories.contains(SummaryStatistics.MISSING);
        // Values and missing together are wrapped in an or. For example, two values plus missing
        // give a set predicate and an isMissing predicate inside one CompoundPredicate.
        if (missing && !values.isEmpty()) {
            w.writeStartElement("CompoundPredicate");
            w.writeAttribute("booleanOperator", "or");
        }
        if (values.size() == 1) {
            w.writeEmptyElement("SimplePredicate");
            w.writeAttribute("field", var.getName());
            w.writeAttribute("operator", "equal");
            w.writeAttribute("value", values.get(0));
        } else if (!values.isEmpty()) {
            w.writeStartElement("SimpleSetPredicate");
            w.writeAttribute("field", var.getName());
            w.writeAttribute("booleanOperator", "isIn");
            w.writeStartElement("Array");
            w.writeAttribute("n", Integer.toString(values.size()));
            w.writeAttribute("type", var.getStorage() == VariableStorage.String ? "string"
                    : var.getStorage() == VariableStorage.Integer ? "int" : "real");
            StringBuilder sb = new StringBuilder();
            for (String v : values) {
                // Each value is quoted, any quotes inside it are escaped with a backslash, and the
                // values are separated by spaces.
                sb.append(sb.length() > 0 ? " " : "").append('"').append(v.replace("\"", "\\\"")).append('"');
            }
            w.writeCharacters(sb.toString());
            w.writeEndElement();
            w.writeEndElement();
        }
        if (missing) {
            w.writeEmptyElement("SimplePredicate");
            w.writeAttribute("field", var.getName());
            w.writeAttribute("operator", "isMissing");
            if (!values.isEmpty()) {
                // This end closes the CompoundPredicate opened above, since the isMissing
                // predicate was written as an empty element.
                w.writeEndElement();
            }
        }
    }

    /**
     * Writes the tree's summary, its nodes with their splits and tests, and its risk as StatXML.
     */
    public void exportStatXML(OutputStream os, DataModel dataModel, Parameters parameters) throws XMLStreamException {
        Variable target = varList.getTarget();
        XMLStreamWriter w = XMLHelper.newXMLStreamWriter(os);
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement("StatXML");
        w.writeStartElement("TreeSummary");
        w.writeAttribute("method", "CHAID");
        w.writeAttribute("target", target.getName());
        w.writeAttribute("depth", Integer.toString(tree.getTreeDepth()));
        w.writeAttribute("nodes", Integer.toString(tree.getNodeCount()));
        // Without a data model, the field count falls back to the number of variables.
        w.writeAttribute("fields", Integer.toString(dataModel == null ? varList.size() : dataModel.getFields().getNumberOfFields()));
        w.writeEndElement();
        w.writeStartElement("Nodes");
        // The root is written with parent -1.
        writeStatNode(w, tree.getRootNode(), -1);
        w.writeEndElement();
        w.writeStartElement("Risk");
        w.writeAttribute("estimate", Double.toString(tree.getTreeRiskEstimation()));
        long[][] table = tree.getClassificationTable();
        // A null table writes no rows.
        for (int i = 0; table != null && i < table.length; i++) {
            w.writeStartElement("Predicted");
            // Rows are labelled as predicted target categories and their cells as observed ones,
            // by their place in the table.
            w.writeAttribute("category", categoryValue(target, i));
            for (int j = 0; j < table[i].length; j++) {
                w.writeEmptyElement("Observed");
                w.writeAttribute("category", categoryValue(target, j));
                w.writeAttribute("count", Long.toString(table[i][j]));
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
    }

    private void writeStatNode(XMLStreamWriter w, Node node, int parent) throws XMLStreamException {
        // Written as an empty element, so the children follow as siblings and the parent attribute
        // carries the tree's shape.
        w.writeEmptyElement("Node");
        w.writeAttribute("id", Integer.toString(node.getId()));
        w.writeAttribute("parent", Integer.toString(parent));
        w.writeAttribute("count", Double.toString(node.getStatistics().getNF()));
        Predictor p = node.getSplitPredictor();
        // Only split nodes get the split field and its test; leaves carry just id, parent and
        // count.
        if (p != null) {
            w.writeAttribute("split", varList.getVar(node.getSplitVarIndex()).getName());
            w.writeAttribute("statistic", Double.toString(p.getPValue().getTestStatistic()));
            w.writeAttribute("df", Double.toString(p.getPValue().getDegreesOfFreedom()));
            w.writeAttribute("adjustedP", Double.toString(p.getAdjustedPValue()));
        }
        for (Node child : node.getDirectChild()) {
            writeStatNode(w, child, node.getId());
        }
    }
}
