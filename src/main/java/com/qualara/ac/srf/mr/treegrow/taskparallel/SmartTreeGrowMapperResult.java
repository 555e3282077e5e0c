/*
 * Carries what one task parallel mapper sends back: the trees it grew, its out of bag evaluations
 * and its data counts, each of which may be null. writeObject and readObject handle the three
 * parts in the same fixed order, so that order must stay aligned between them.
 */
package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.tree.RFTree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A result of a task parallel tree growing mapper: the trees it finished with the counts of its
 * data, or its out of bag evaluations.
 */
public class SmartTreeGrowMapperResult implements ACSerializable {

	/**
	 * These are the trees this mapper finished growing.
	 */
	private List<RFTree> trees;
	/**
	 * These are the out of bag evaluation results.
	 */
	private List<MEResult> evaluations;
	/**
	 * These are the counts of the data the mapper read.
	 */
	private CountStatistics countStats;

	public List<RFTree> getTrees() {
		return trees;
	}

	public void setTrees(List<RFTree> trees) {
		this.trees = trees;
	}

	public List<MEResult> getEvaluations() {
		return evaluations;
	}

	public void setEvaluations(List<MEResult> evaluations) {
		this.evaluations = evaluations;
	}

	public CountStatistics getCountStats() {
		return countStats;
	}

	public void setCountStats(CountStatistics countStats) {
		this.countStats = countStats;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The write order here must match the read order in readObject.
		SRFStatisticsCollectionUtils.writeObjectList(RFTree.class, trees, out);
		SRFStatisticsCollectionUtils.writeObjectList(MEResult.class, evaluations, out);
		SRFStatisticsCollectionUtils.writeObject(CountStatistics.class, countStats, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		trees = SRFStatisticsCollectionUtils.readObjectArrayList(RFTree.class, in);
		evaluations = SRFStatisticsCollectionUtils.readObjectArrayList(MEResult.class, in);
		countStats = SRFStatisticsCollectionUtils.readObject(CountStatistics.class, in);
		return this;
	}
}
