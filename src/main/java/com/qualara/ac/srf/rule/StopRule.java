package com.qualara.ac.srf.rule;

import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that stop the growing of a node or tree, and the rule that stops adding trees once the
 * accuracy of the forest no longer grows.
 */
public class StopRule {

	private int accTreeIndex = -1;

	/**
	 * Without a split rule the node is stopped when nothing below it is left to grow (a node
	 * without children always is). With a rule it is stopped at the maximum tree depth, or when
	 * the split leaves no cases on one side or does not decrease the impurity.
	 */
	public boolean acceptStop(RFTreeNode node, SplitRule rule, SRFSettings settings) {
		if (rule == null) {
			if (node.isLeaf()) {
				return true;
			}
			List<RFTreeNode> open = new ArrayList<RFTreeNode>();
			node.collectGrowLeaves(open);
			return open.isEmpty();
		}
		if (node.getDepth() >= settings.getMaxTreeDepth()) {
			return true;
		}
		if (rule.getLeftCaseCount() <= 0 || rule.getRightCaseCount() <= 0) {
			return true;
		}
		return !(rule.getImprovement() > 0);
	}

	/**
	 * The accuracies are those of the forest after each added tree. Adding trees stops when the
	 * best accuracy was reached before the last tree; accTreeIndex is then the number of trees up
	 * to the best one. For example 0.8, 0.9, 0.85 stops with accTreeIndex 2.
	 */
	public boolean acceptStop(SRFSettings settings, List<Double> accList) {
		if (accList == null || accList.size() < 2) {
			return false;
		}
		int best = 0;
		for (int i = 1; i < accList.size(); i++) {
			if (accList.get(i) > accList.get(best)) {
				best = i;
			}
		}
		if (best < accList.size() - 1) {
			accTreeIndex = best + 1;
			return true;
		}
		return false;
	}

	/** @return the number of trees kept by the last accepted accuracy stop, -1 before one */
	public int getAccTreeIndex() {
		return accTreeIndex;
	}
}
