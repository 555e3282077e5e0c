package com.qualara.ac.srf.tree.node;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.tree.split.SplitRule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree of the forest. Nodes are numbered as in a heap: the root is 1 and the children
 * of node n are 2n and 2n+1. A node with a split rule has two children; a leaf marked stop is
 * finished, and its score is the predicted category code or the predicted value.
 */
public class RFTreeNode implements ACSerializable {

	private int nodeID;
	private int treeID;
	private RFTreeNode parent;
	private RFTreeNode leftChild;
	private RFTreeNode rightChild;
	private SplitRule splitRule;
	private long caseCount;
	private double score;
	private boolean stop;
	private Map<Double, Long> targetCatCounts;

	/**
	 * @return the bytes that the statistics of growing one node need at most, e.g. for a target of
	 *         3 categories and 11 bins 3 * 11 counts of 8 bytes and a fixed part
	 */
	public static long memBytes(int targetCatNum, int maxBins) {
		return 64L + 8L * Math.max(targetCatNum, 1) * Math.max(maxBins, 1);
	}

	/** @return the depth of the node, 0 for the root */
	public int getDepth() {
		return 31 - Integer.numberOfLeadingZeros(Math.max(nodeID, 1));
	}

	public boolean isLeaf() {
		return leftChild == null && rightChild == null;
	}

	/** Adds the leaves below this node that are not finished, in node id order of each level. */
	public void collectGrowLeaves(List<RFTreeNode> out) {
		if (isLeaf()) {
			if (!stop) {
				out.add(this);
			}
			return;
		}
		leftChild.collectGrowLeaves(out);
		rightChild.collectGrowLeaves(out);
	}

	/** @return the leaf the encoded record falls into */
	public RFTreeNode findLeaf(double[] record) {
		RFTreeNode node = this;
		while (!node.isLeaf() && node.splitRule != null) {
			node = node.splitRule.goLeft(record) ? node.leftChild : node.rightChild;
		}
		return node;
	}

	/**
	 * Takes over what was grown for the same node elsewhere: split, score, counts and children,
	 * whose parent becomes this node. A finished leaf keeps the case count its parent's split gave
	 * it.
	 */
	public void copyContentFromOther(RFTreeNode other) {
		this.splitRule = other.splitRule;
		if (other.splitRule != null) {
			this.caseCount = other.caseCount;
		}
		this.score = other.score;
		this.stop = other.stop;
		this.targetCatCounts = other.targetCatCounts;
		this.leftChild = other.leftChild;
		this.rightChild = other.rightChild;
		if (leftChild != null) {
			leftChild.parent = this;
		}
		if (rightChild != null) {
			rightChild.parent = this;
		}
	}

	public int getNodeID() {
		return nodeID;
	}

	public void setNodeID(int nodeID) {
		this.nodeID = nodeID;
	}

	public int getTreeID() {
		return treeID;
	}

	public void setTreeID(int treeID) {
		this.treeID = treeID;
	}

	public RFTreeNode getParent() {
		return parent;
	}

	public void setParent(RFTreeNode parent) {
		this.parent = parent;
	}

	public RFTreeNode getLeftChild() {
		return leftChild;
	}

	public void setLeftChild(RFTreeNode leftChild) {
		this.leftChild = leftChild;
	}

	public RFTreeNode getRightChild() {
		return rightChild;
	}

	public void setRightChild(RFTreeNode rightChild) {
		this.rightChild = rightChild;
	}

	public SplitRule getSplitRule() {
		return splitRule;
	}

	public void setSplitRule(SplitRule splitRule) {
		this.splitRule = splitRule;
	}

	public long getCaseCount() {
		return caseCount;
	}

	public void setCaseCount(long caseCount) {
		this.caseCount = caseCount;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	/** @return the weight of each target category code among the node's cases, or null */
	public Map<Double, Long> getTargetCatCounts() {
		return targetCatCounts;
	}

	public void setTargetCatCounts(Map<Double, Long> targetCatCounts) {
		this.targetCatCounts = targetCatCounts;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(nodeID);
		out.writeInt(treeID);
		out.writeLong(caseCount);
		out.writeDouble(score);
		out.writeBoolean(stop);
		out.writeBoolean(targetCatCounts != null);
		if (targetCatCounts != null) {
			out.writeInt(targetCatCounts.size());
			for (Map.Entry<Double, Long> e : targetCatCounts.entrySet()) {
				out.writeDouble(e.getKey());
				out.writeLong(e.getValue());
			}
		}
		out.writeBoolean(splitRule != null);
		if (splitRule != null) {
			splitRule.writeObject(out);
		}
		out.writeBoolean(!isLeaf());
		if (!isLeaf()) {
			leftChild.writeObject(out);
			rightChild.writeObject(out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		nodeID = in.readInt();
		treeID = in.readInt();
		caseCount = in.readLong();
		score = in.readDouble();
		stop = in.readBoolean();
		targetCatCounts = null;
		if (in.readBoolean()) {
			targetCatCounts = new HashMap<Double, Long>();
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				targetCatCounts.put(in.readDouble(), in.readLong());
			}
		}
		splitRule = null;
		if (in.readBoolean()) {
			splitRule = new SplitRule();
			splitRule.readObject(in);
		}
		leftChild = null;
		rightChild = null;
		if (in.readBoolean()) {
			leftChild = new RFTreeNode();
			leftChild.readObject(in);
			leftChild.parent = this;
			rightChild = new RFTreeNode();
			rightChild.readObject(in);
			rightChild.parent = this;
		}
		return this;
	}
}
