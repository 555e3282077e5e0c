package com.qualara.ac.srf.tree;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.tree.node.RFTreeNode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One tree of the forest: its id, the seed of its bootstrap sample and of the fields sampled at its
 * nodes, and its nodes from the root.
 */
public class RFTree implements ACSerializable {

	private int id;
	private long seed;
	private RFTreeNode root;
	private TargetCategoricalDistribute targetDist;
	private Long trainningCaseCount;

	public RFTree() {
	}

	public RFTree(int id, long seed, RFTreeNode root) {
		this.id = id;
		this.seed = seed;
		this.root = root;
	}

	public int id() {
		return id;
	}

	public long getSeed() {
		return seed;
	}

	public RFTreeNode getRoot() {
		return root;
	}

	/** @return the leaves still to grow, empty once the tree is finished */
	public List<RFTreeNode> getLastGrowLevel() {
		List<RFTreeNode> nodes = new ArrayList<RFTreeNode>();
		root.collectGrowLeaves(nodes);
		return nodes;
	}

	/** @return the score of the leaf the encoded record falls into */
	public double predict(double[] record) {
		return root.findLeaf(record).getScore();
	}

	public TargetCategoricalDistribute getTargetDist() {
		return targetDist;
	}

	public void setTargetDist(TargetCategoricalDistribute targetDist) {
		this.targetDist = targetDist;
	}

	/** @return the cases at the root */
	public long getTotalCaseCount() {
		return root.getCaseCount();
	}

	/** @return the cases in the tree's sample, or null before the first scan */
	public Long getTrainningCaseCount() {
		return trainningCaseCount;
	}

	public void setTrainningCaseCount(long trainningCaseCount) {
		this.trainningCaseCount = trainningCaseCount;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(id);
		out.writeLong(seed);
		root.writeObject(out);
		out.writeBoolean(targetDist != null);
		if (targetDist != null) {
			targetDist.writeObject(out);
		}
		out.writeLong(trainningCaseCount == null ? -1 : trainningCaseCount);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		id = in.readInt();
		seed = in.readLong();
		root = new RFTreeNode();
		root.readObject(in);
		targetDist = null;
		if (in.readBoolean()) {
			targetDist = new TargetCategoricalDistribute();
			targetDist.readObject(in);
		}
		long count = in.readLong();
		trainningCaseCount = count < 0 ? null : count;
		return this;
	}
}
