package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.tree.RFTree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * The work of one mapper of a task parallel tree growing job: the trees it grows, and the trees it
 * evaluates out of the bag, those already in the model and the newly finished ones. A list may be
 * null.
 */
public class SmartTreeGrowInstruction implements ACSerializable {

	private List<RFTree> trees;
	private List<RFTree> inModelTrees;
	private List<RFTree> nReachedTrees;

	public SmartTreeGrowInstruction() {
	}

	public SmartTreeGrowInstruction(List<RFTree> trees, List<RFTree> inModelTrees, List<RFTree> nReachedTrees) {
		this.trees = trees;
		this.inModelTrees = inModelTrees;
		this.nReachedTrees = nReachedTrees;
	}

	public List<RFTree> getTrees() {
		return trees;
	}

	public List<RFTree> getInModelTrees() {
		return inModelTrees;
	}

	public List<RFTree> getNReachedTrees() {
		return nReachedTrees;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		SRFStatisticsCollectionUtils.writeObjectList(RFTree.class, trees, out);
		SRFStatisticsCollectionUtils.writeObjectList(RFTree.class, inModelTrees, out);
		SRFStatisticsCollectionUtils.writeObjectList(RFTree.class, nReachedTrees, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		trees = SRFStatisticsCollectionUtils.readObjectArrayList(RFTree.class, in);
		inModelTrees = SRFStatisticsCollectionUtils.readObjectArrayList(RFTree.class, in);
		nReachedTrees = SRFStatisticsCollectionUtils.readObjectArrayList(RFTree.class, in);
		return this;
	}
}
