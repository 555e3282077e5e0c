/*
 * Bundles the input of a growing job's mappers and reducers and serializes it as data information,
 * the three tree lists and the field list, in that order. The constructor sets the data
 * information and the tree lists; the field list is set separately through setVarList and must be
 * set before writing if it is to travel with the object. readObject rebuilds every field in the
 * same order writeObject uses.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.tree.RFTree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * What the mappers and reducers of a data parallel tree growing job share: the data information,
 * the trees to grow one level, the trees already in the model and the newly finished trees to
 * evaluate (both may be null), and the fields.
 */
public class NormalTreeGrowSharedData implements ACSerializable {

	private DataInformation dataInfo;
	private List<RFTree> modelTrees;
	private List<RFTree> baseEvaluationTrees;
	private List<RFTree> freshEvaluationTrees;
	private VarList varList;

	/**
	 * Left empty for readObject to fill.
	 */
	public NormalTreeGrowSharedData() {
	}

	public NormalTreeGrowSharedData(DataInformation dataInfo, List<RFTree> modelTrees, List<RFTree> baseEvaluationTrees,
			List<RFTree> freshEvaluationTrees) {
		this.dataInfo = dataInfo;
		this.modelTrees = modelTrees;
		this.baseEvaluationTrees = baseEvaluationTrees;
		this.freshEvaluationTrees = freshEvaluationTrees;
	}

	public DataInformation getDataInfo() {
		return dataInfo;
	}

	/** @return the trees to grow */
	public List<RFTree> getModelTrees() {
		return modelTrees;
	}

	public List<RFTree> getBaseEvaluationTrees() {
		return baseEvaluationTrees;
	}

	public List<RFTree> getFreshEvaluationTrees() {
		return freshEvaluationTrees;
	}

	public VarList getVarList() {
		return varList;
	}

	public void setVarList(VarList varList) {
		this.varList = varList;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// dataInfo is written directly and so must be set; the tree lists and field list go
		// through the collection helpers.
		dataInfo.writeObject(out);
		SRFStatisticsCollectionUtils.writeObjectList(RFTree.class, modelTrees, out);
		SRFStatisticsCollectionUtils.writeObjectList(RFTree.class, baseEvaluationTrees, out);
		SRFStatisticsCollectionUtils.writeObjectList(RFTree.class, freshEvaluationTrees, out);
		SRFStatisticsCollectionUtils.writeObject(VarList.class, varList, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		dataInfo = new DataInformation();
		dataInfo.readObject(in);
		// Any change to the write order must be mirrored here field by field.
		modelTrees = SRFStatisticsCollectionUtils.readObjectArrayList(RFTree.class, in);
		baseEvaluationTrees = SRFStatisticsCollectionUtils.readObjectArrayList(RFTree.class, in);
		freshEvaluationTrees = SRFStatisticsCollectionUtils.readObjectArrayList(RFTree.class, in);
		varList = SRFStatisticsCollectionUtils.readObject(VarList.class, in);
		return this;
	}
}
