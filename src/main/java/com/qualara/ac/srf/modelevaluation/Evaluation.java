package com.qualara.ac.srf.modelevaluation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Out of bag evaluation of a growing forest. The trees already in the model come first, then the
 * newly finished ones; result i is the accuracy of the model with the first i+1 new trees added.
 * Each case is predicted only by the trees that left it out of their samples: by majority vote for
 * a categorical target (the smaller code wins a tie), by the mean for a continuous one.
 */
public class Evaluation {

	private final boolean categorical;
	private final int targetIndex;
	private double[] correct;
	private double[] weight;
	private double[] sse;
	private double[] evalSumY;
	private double[] evalSumY2;
	private int baseCount;

	public Evaluation(SRFSettings settings, VarList varList) {
		targetIndex = settings.getTargetFieldIndex();
		categorical = !varList.getVar(targetIndex).isContinuous();
	}

	/**
	 * @param inModelFlags which in-model trees left the case out of their samples
	 * @param nReachedFlags which new trees left the case out of their samples
	 * @param freqVal the frequency weight of the case
	 * @param isGrowing whether the mapper grows trees besides evaluating; the evaluation is the same
	 */
	public void update(double[] record, List<RFTree> inModelTrees, CCBitSet inModelFlags, List<RFTree> nReachedTrees,
			CCBitSet nReachedFlags, double freqVal, boolean isGrowing) {
		int n = nReachedTrees.size();
		if (correct == null) {
			correct = new double[n];
			weight = new double[n];
			sse = new double[n];
			evalSumY = new double[n];
			evalSumY2 = new double[n];
			baseCount = inModelTrees.size();
		}
		Map<Double, Double> votes = new HashMap<Double, Double>();
		double sum = 0;
		int count = 0;
		for (int i = 0; i < inModelTrees.size(); i++) {
			if (inModelFlags.get(i)) {
				double p = inModelTrees.get(i).predict(record);
				sum += p;
				count++;
				add(votes, p);
			}
		}
		double y = record[targetIndex];
		for (int i = 0; i < n; i++) {
			if (nReachedFlags.get(i)) {
				double p = nReachedTrees.get(i).predict(record);
				sum += p;
				count++;
				add(votes, p);
			}
			if (count == 0) {
				continue;
			}
			weight[i] += freqVal;
			if (categorical) {
				if (winner(votes) == y) {
					correct[i] += freqVal;
				}
			} else {
				double e = y - sum / count;
				sse[i] += freqVal * e * e;
				evalSumY[i] += freqVal * y;
				evalSumY2[i] += freqVal * y * y;
			}
		}
	}

	private static void add(Map<Double, Double> votes, double p) {
		Double v = votes.get(p);
		votes.put(p, v == null ? 1.0 : v + 1);
	}

	private static double winner(Map<Double, Double> votes) {
		double best = Double.NaN;
		double max = -1;
		for (Map.Entry<Double, Double> e : votes.entrySet()) {
			if (e.getValue() > max || (e.getValue() == max && e.getKey() < best)) {
				max = e.getValue();
				best = e.getKey();
			}
		}
		return best;
	}

	/** @return one result for each new tree, in their order */
	public List<MEResult> getEvaluationResultList() {
		List<MEResult> list = new ArrayList<MEResult>();
		if (correct == null) {
			return list;
		}
		for (int i = 0; i < correct.length; i++) {
			double acc;
			if (categorical) {
				acc = weight[i] > 0 ? correct[i] / weight[i] : 0;
			} else {
				double sst = weight[i] > 0 ? evalSumY2[i] - evalSumY[i] * evalSumY[i] / weight[i] : 0;
				acc = sst > 0 ? 1 - sse[i] / sst : 0;
			}
			list.add(new MEResult(baseCount + i + 1, new EvaluationMeasure(acc, weight[i])));
		}
		return list;
	}
}
