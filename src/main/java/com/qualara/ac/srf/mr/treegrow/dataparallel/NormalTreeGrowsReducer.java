/*
 * Adds up, per tree and per leaf node, the split statistics that the data parallel mappers send,
 * and then grows each leaf once from the summed statistics. reduce reads every mapper record and
 * merges its nodes, target distribution, case counts and evaluations into the first record seen
 * for the same part. It then turns each summed node into either a split node with two empty
 * children or a stopped leaf with a score. getRecordChannel triggers the whole pass and hands the
 * result on as a channel of named results, one per tree plus an optional summary.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.modelevaluation.EvaluationMeasure;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.rule.StopRule;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.ac.srf.tree.split.RegSplitStatistics;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.ac.srf.tree.split.SplitStatistics;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reducer of a data parallel tree growing job: adds up the mappers' split statistics of each leaf
 * being grown and grows it, splitting it on the best split or finishing it with its score as the
 * task parallel mapper does; adds up the case counts, and the evaluations weighted by the cases
 * they were measured on.
 */
public class NormalTreeGrowsReducer {

	/**
	 * Built once from the parameters and the shared variable list; grow passes it to the
	 * statistics, the stop rule and the score computation.
	 */
	private final SRFSettings settings;
	private final RecordChannel dataRecordChannel;
	/**
	 * One stop rule serves every node this reducer grows.
	 */
	private final StopRule stopRule = new StopRule();

	public NormalTreeGrowsReducer(Parameters parameters, NormalTreeGrowSharedData sharedData,
			RecordChannel dataRecordChannel) {
		VarList varList = sharedData.getVarList();
		this.settings = new SRFSettings(parameters, varList);
		this.dataRecordChannel = dataRecordChannel;
	}

	/**
	 * The result maps "tree_<id>" to the grown nodes of that tree and "summary" to the counts and
	 * evaluations. Trees keep the order in which their first record arrived.
	 */
	private Map<String, ACSerializable> reduce() {
		// The first output of each tree is kept and becomes the accumulator, so later outputs of
		// that tree are merged into its objects in place.
		Map<Integer, NormalTreeGrowsMapper.MapperOutput> trees = new LinkedHashMap<Integer, NormalTreeGrowsMapper.MapperOutput>();
		CountStatistics count = null;
		List<MEResult> evaluations = null;
		RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(dataRecordChannel.getRecordIterator());
		while (it.hasNext()) {
			Record record = it.next();
			NormalTreeGrowsMapper.MapperOutput o = ACSerializationUtils.readObject(NormalTreeGrowsMapper.MapperOutput.class, record);
			// A record may carry any mix of tree nodes, counts and evaluations, so each part is
			// checked on its own.
			if (o.getNodes() != null) {
				NormalTreeGrowsMapper.MapperOutput sum = trees.get(o.getTreeID());
				if (sum == null) {
					trees.put(o.getTreeID(), o);
				} else {
					for (Map.Entry<Integer, SplitVarSelectResult> e : o.getNodes().entrySet()) {
						// Nodes are matched by node ID against the first output's node map, so
						// every mapper has to send the same node IDs for a tree.
						sum.getNodes().get(e.getKey()).merge(e.getValue());
					}
					// The target distribution is summed only when both sides have one; otherwise
					// the accumulator keeps what it had.
					if (sum.getTargetDist() != null && o.getTargetDist() != null) {
						sum.getTargetDist().merge(o.getTargetDist());
					}
				}
			}
			if (o.getCountStat() != null) {
				if (count == null) {
					count = o.getCountStat();
				} else {
					count.merge(o.getCountStat());
				}
			}
			if (o.getEvaluations() != null) {
				// The first list is taken as it is, and each later list is combined with it by a
				// weighted average.
				evaluations = evaluations == null ? o.getEvaluations() : mergeEvaluations(evaluations, o.getEvaluations());
			}
		}
		Map<String, ACSerializable> out = new LinkedHashMap<String, ACSerializable>();
		for (NormalTreeGrowsMapper.MapperOutput o : trees.values()) {
			NormalTreeGrowReducerResult r = new NormalTreeGrowReducerResult();
			r.setTreeID(o.getTreeID());
			r.setTargetDist(o.getTargetDist());
			Map<Integer, RFTreeNode> grown = new HashMap<Integer, RFTreeNode>();
			for (Map.Entry<Integer, SplitVarSelectResult> e : o.getNodes().entrySet()) {
				// Each node is grown with its tree's merged target distribution.
				grown.put(e.getKey(), grow(o.getTreeID(), e.getKey(), e.getValue(), o.getTargetDist()));
			}
			r.setGrowedNodes(grown);
			out.put("tree_" + o.getTreeID(), r);
		}
		// The summary entry is written only when at least one mapper sent counts or evaluations.
		if (count != null || evaluations != null) {
			NormalTreeGrowReducerResult r = new NormalTreeGrowReducerResult();
			r.setCountStat(count);
			r.setEvaluationResult(evaluations);
			out.put("summary", r);
		}
		return out;
	}

	/**
	 * Returns a split node whose two children are empty, or a stopped leaf. Which one depends on
	 * the stop rule applied to the best split of the summed statistics.
	 */
	private RFTreeNode grow(int treeID, int nodeID, SplitVarSelectResult result, TargetCategoricalDistribute dist) {
		RFTreeNode node = new RFTreeNode();
		node.setNodeID(nodeID);
		node.setTreeID(treeID);
		// This runs before getBestSplit and getBestStatistics so that both read the statistics
		// completed with the tree's target distribution.
		result.updateFinish(settings, null, dist);
		SplitRule rule = result.getBestSplit();
		if (!stopRule.acceptStop(node, rule, settings)) {
			node.setSplitRule(rule);
			// The parent's case count is the sum of the two sides of the split.
			node.setCaseCount(rule.getLeftCaseCount() + rule.getRightCaseCount());
			RFTreeNode left = new RFTreeNode();
			// Children are numbered as in a binary heap: for example, node 3 gets children 6 and
			// 7, so IDs stay unique within a tree.
			left.setNodeID(nodeID * 2);
			left.setTreeID(treeID);
			left.setParent(node);
			left.setCaseCount(rule.getLeftCaseCount());
			node.setLeftChild(left);
			RFTreeNode right = new RFTreeNode();
			right.setNodeID(nodeID * 2 + 1);
			right.setTreeID(treeID);
			right.setParent(node);
			right.setCaseCount(rule.getRightCaseCount());
			node.setRightChild(right);
			return node;
		}
		// Stopped leaf: classification scores from the category frequencies; regression uses the
		// average target. If there are no statistics, the leaf is stopped without a score.
		SplitStatistics stats = result.getBestStatistics();
		if (stats instanceof ClsSplitStatistics) {
			long[] freq = ((ClsSplitStatistics) stats).getTargetCatFrequency();
			node.setScore(SRFUtility.computeClsScore((ClsSplitStatistics) stats, dist, settings.getPrior(),
					settings.getMissingClassifingCost(), freq));
			// The counts are keyed by category index as a double: for example, frequencies {5, 0,
			// 7} give {0.0=5, 1.0=0, 2.0=7}.
			Map<Double, Long> counts = new HashMap<Double, Long>();
			for (int c = 0; c < freq.length; c++) {
				counts.put((double) c, freq[c]);
			}
			node.setTargetCatCounts(counts);
		} else if (stats != null) {
			node.setScore(((RegSplitStatistics) stats).getTotalAvgY());
		}
		node.setStop(true);
		return node;
	}

	/** @return the accuracies of the two lists averaged, weighted by the cases each was measured on */
	private static List<MEResult> mergeEvaluations(List<MEResult> a, List<MEResult> b) {
		List<MEResult> merged = new ArrayList<MEResult>();
		// Entries are paired by position, and the result is as long as the shorter list.
		for (int i = 0; i < a.size() && i < b.size(); i++) {
			EvaluationMeasure ma = a.get(i).getEvaluationMeasure();
			EvaluationMeasure mb = b.get(i).getEvaluationMeasure();
			double w = ma.getEvaluatedWeight() + mb.getEvaluatedWeight();
			// Example: accuracy 0.8 on weight 100 and 0.6 on weight 300 gives (80 + 180) / 400 =
			// 0.65 with weight 400. A total weight of zero gives accuracy 0.
			double acc = w > 0 ? (ma.getAcc() * ma.getEvaluatedWeight() + mb.getAcc() * mb.getEvaluatedWeight()) / w : 0;
			// The tree count is taken from the first list.
			merged.add(new MEResult(a.get(i).getTreeCount(), new EvaluationMeasure(acc, w)));
		}
		return merged;
	}

	/**
	 * Runs the whole reduce again on each call.
	 */
	public RecordChannel getRecordChannel() {
		return RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", reduce());
	}
}
