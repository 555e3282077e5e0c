/*
 * Holds what one reducer returns for one key and writes it in a fixed order: tree id, a presence
 * flag and the grown nodes by id, then the target distribution, case counts and evaluation list
 * through the collection helpers. readObject reads that order back and replaces every field, so a
 * reused instance keeps nothing from an earlier read. Fields that were never set stay null.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.tree.node.RFTreeNode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A result of a data parallel tree growing reducer: the nodes of one tree grown by one level (split
 * with new children, or finished), or the case counts, or the out of bag evaluations.
 */
public class NormalTreeGrowReducerResult implements ACSerializable {

	/**
	 * Defaults to -1 until a tree is assigned with setTreeID.
	 */
	private int treeID = -1;
	private Map<Integer, RFTreeNode> growedNodes;
	private TargetCategoricalDistribute targetDist;
	private CountStatistics countStat;
	private List<MEResult> evaluationResult;

	public int getTreeID() {
		return treeID;
	}

	public void setTreeID(int treeID) {
		this.treeID = treeID;
	}

	/** @return the grown nodes by node id, or null */
	public Map<Integer, RFTreeNode> getGrowedNodes() {
		return growedNodes;
	}

	public void setGrowedNodes(Map<Integer, RFTreeNode> growedNodes) {
		this.growedNodes = growedNodes;
	}

	public TargetCategoricalDistribute getTargetDist() {
		return targetDist;
	}

	public void setTargetDist(TargetCategoricalDistribute targetDist) {
		this.targetDist = targetDist;
	}

	public CountStatistics getCountStat() {
		return countStat;
	}

	public void setCountStat(CountStatistics countStat) {
		this.countStat = countStat;
	}

	public List<MEResult> getEvaluationResult() {
		return evaluationResult;
	}

	public void setEvaluationResult(List<MEResult> evaluationResult) {
		this.evaluationResult = evaluationResult;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(treeID);
		// The flag lets a null map come back as null rather than as an empty map.
		out.writeBoolean(growedNodes != null);
		if (growedNodes != null) {
			out.writeInt(growedNodes.size());
			// Each node is written after its integer id; the size written just before tells
			// readObject how many pairs follow.
			for (Map.Entry<Integer, RFTreeNode> e : growedNodes.entrySet()) {
				out.writeInt(e.getKey());
				e.getValue().writeObject(out);
			}
		}
		SRFStatisticsCollectionUtils.writeObject(TargetCategoricalDistribute.class, targetDist, out);
		SRFStatisticsCollectionUtils.writeObject(CountStatistics.class, countStat, out);
		SRFStatisticsCollectionUtils.writeObjectList(MEResult.class, evaluationResult, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		treeID = in.readInt();
		growedNodes = null;
		if (in.readBoolean()) {
			// Nodes come back in a HashMap, so the order in which they were written is not kept.
			growedNodes = new HashMap<Integer, RFTreeNode>();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				int id = in.readInt();
				RFTreeNode node = new RFTreeNode();
				node.readObject(in);
				growedNodes.put(id, node);
			}
		}
		targetDist = SRFStatisticsCollectionUtils.readObject(TargetCategoricalDistribute.class, in);
		countStat = SRFStatisticsCollectionUtils.readObject(CountStatistics.class, in);
		evaluationResult = SRFStatisticsCollectionUtils.readObjectArrayList(MEResult.class, in);
		return this;
	}
}
