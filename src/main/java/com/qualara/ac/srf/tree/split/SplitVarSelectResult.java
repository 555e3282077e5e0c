package com.qualara.ac.srf.tree.split;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.settings.SRFSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The split statistics of one node for the fields sampled for it, and, once the scan of the data
 * is over, the best split among them.
 */
public class SplitVarSelectResult implements ACSerializable {

	private final List<SplitStatistics> statistics = new ArrayList<SplitStatistics>();
	private int targetIndex;
	private SplitRule bestSplit;
	private SplitStatistics bestStatistics;

	public SplitVarSelectResult() {
	}

	/**
	 * @param candidates the record positions of the fields sampled for the node
	 */
	public SplitVarSelectResult(VarList varList, SRFSettings settings, int[] candidates) {
		targetIndex = settings.getTargetFieldIndex();
		Variable target = varList.getVar(targetIndex);
		boolean clsTarget = !target.isContinuous();
		int numCats = clsTarget && target.getEncoder() != null ? target.getEncoder().getNumOfCategories() : 0;
		for (int index : candidates) {
			Variable var = varList.getVar(index);
			boolean continuous = var.isContinuous();
			// a continuous field has at most numberOfBins bins and one for missing values
			int bins = continuous || var.getEncoder() == null ? settings.getNumberOfBins() + 1
					: var.getEncoder().getNumOfCategories();
			statistics.add(clsTarget ? new ClsSplitStatistics(index, continuous, bins, numCats)
					: new RegSplitStatistics(index, continuous, bins));
		}
	}

	/**
	 * Adds an encoded case with its weight in the tree's sample. Cases out of the bag do not take
	 * part in choosing the split.
	 */
	public void update(double[] record, double weight, boolean isOOB) {
		if (isOOB || weight <= 0) {
			return;
		}
		double target = record[targetIndex];
		for (SplitStatistics s : statistics) {
			s.update((int) record[s.getVarIndex()], target, weight);
		}
	}

	/** Adds the statistics gathered for the same node from another part of the data. */
	public void merge(SplitVarSelectResult other) {
		for (int i = 0; i < statistics.size() && i < other.statistics.size(); i++) {
			statistics.get(i).merge(other.statistics.get(i));
		}
	}

	/**
	 * Chooses the split with the largest decrease of impurity over the sampled fields; the first
	 * field wins a tie.
	 */
	public void updateFinish(SRFSettings settings, VarList varList, TargetCategoricalDistribute dist) {
		bestSplit = null;
		bestStatistics = statistics.isEmpty() ? null : statistics.get(0);
		for (SplitStatistics s : statistics) {
			SplitRule rule = s.findBestSplit();
			if (rule != null && (bestSplit == null || rule.getImprovement() > bestSplit.getImprovement())) {
				bestSplit = rule;
				bestStatistics = s;
			}
		}
	}

	/** @return the best split, or null when no field splits the node's cases */
	public SplitRule getBestSplit() {
		return bestSplit;
	}

	/** @return the statistics of the field of the best split, or of the first field */
	public SplitStatistics getBestStatistics() {
		return bestStatistics;
	}

	@Override
	public String toString() {
		return "best split:" + (bestSplit == null ? "none" : bestSplit.toString());
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(targetIndex);
		out.writeInt(statistics.size());
		for (SplitStatistics st : statistics) {
			st.write(out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		targetIndex = in.readInt();
		statistics.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			statistics.add(SplitStatistics.read(in));
		}
		return this;
	}
}
