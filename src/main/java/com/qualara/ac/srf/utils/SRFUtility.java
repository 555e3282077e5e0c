package com.qualara.ac.srf.utils;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.sampling.MCRNGUCongruential;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the forest build: sampling of fields and cases, passing cases down a tree, and the
 * score of a classification node.
 */
public class SRFUtility {

	/**
	 * @return the Poisson rate that draws a case into the validation set: a fixed rate when one is
	 *         set, else the one that takes validPercent of the cases a tree leaves out of its
	 *         sample of rate sizeOfSample, e.g. 0.5 of exp(-1)
	 */
	public static double getOOBSamplingRate(double sizeOfSample, double validPercent, long totalCase,
			double staticRate) {
		if (staticRate > 0) {
			return staticRate;
		}
		double share = validPercent * Math.exp(-sizeOfSample);
		return share >= 1 ? Double.MAX_VALUE : -Math.log(1 - share);
	}

	/**
	 * @return the interestingness of the fields scaled to sum to 1, a missing or non-positive one
	 *         counted as 0; equal shares when none is positive
	 */
	public static List<Double> getSelectionProbabilitiesByInterestingnessIndex(List<Double> indexes) {
		List<Double> probs = new ArrayList<Double>();
		double total = 0;
		for (Double v : indexes) {
			total += v != null && v > 0 ? v : 0;
		}
		for (Double v : indexes) {
			if (total > 0) {
				probs.add(v != null && v > 0 ? v / total : 0);
			} else {
				probs.add(1.0 / indexes.size());
			}
		}
		return probs;
	}

	/**
	 * Draws count of the fields without replacement, each with equal chance or with the given
	 * probabilities; the same seed gives the same fields.
	 */
	public static List<Integer> selectPredictors(boolean weighted, List<Integer> inputs, int count,
			List<Double> probabilities, long seed) {
		MCRNGUCongruential random = new MCRNGUCongruential(seed);
		List<Integer> pool = new ArrayList<Integer>(inputs);
		List<Double> weights = new ArrayList<Double>();
		for (int i = 0; i < pool.size(); i++) {
			weights.add(weighted && probabilities != null ? probabilities.get(i) : 1.0);
		}
		List<Integer> selected = new ArrayList<Integer>();
		while (selected.size() < count && !pool.isEmpty()) {
			double total = 0;
			for (double w : weights) {
				total += w;
			}
			int pick = pool.size() - 1;
			if (total > 0) {
				double u = random.nextDouble() * total;
				for (int i = 0; i < pool.size(); i++) {
					u -= weights.get(i);
					if (u < 0) {
						pick = i;
						break;
					}
				}
			} else {
				pick = (int) (random.nextDouble() * pool.size());
			}
			selected.add(pool.remove(pick));
			weights.remove(pick);
		}
		return selected;
	}

	/**
	 * Passes an encoded case down the tree and adds it to the statistics of the leaf it reaches,
	 * when that leaf is being grown.
	 */
	public static void passTree(RFTree tree, Map<Integer, SplitVarSelectResult> nodes, double[] record,
			double weight, boolean isOOB) {
		RFTreeNode leaf = tree.getRoot().findLeaf(record);
		SplitVarSelectResult result = nodes.get(leaf.getNodeID());
		if (result != null) {
			result.update(record, weight, isOOB);
		}
	}

	/**
	 * @return the category code a node predicts: the one of least expected cost, with the node's
	 *         counts divided by the sample's counts under equal priors
	 */
	public static double computeClsScore(ClsSplitStatistics stats, TargetCategoricalDistribute dist, String prior,
			double[][] costs, long[] targetCatFreq) {
		int k = targetCatFreq.length;
		double[] p = new double[k];
		double[] sample = dist == null ? null : dist.getInBagDistribution();
		for (int c = 0; c < k; c++) {
			p[c] = targetCatFreq[c];
			if ("equal".equals(prior) && sample != null && c < sample.length) {
				p[c] = sample[c] > 0 ? p[c] / sample[c] : 0;
			}
		}
		int best = 0;
		double bestValue = Double.NaN;
		for (int j = 0; j < k; j++) {
			double value;
			if (costs != null) {
				// expected cost of predicting j, taken with its sign turned so the largest wins
				value = 0;
				for (int i = 0; i < k; i++) {
					value -= p[i] * (i < costs.length && j < costs[i].length ? costs[i][j] : (i == j ? 0 : 1));
				}
			} else {
				value = p[j];
			}
			if (Double.isNaN(bestValue) || value > bestValue) {
				bestValue = value;
				best = j;
			}
		}
		return best;
	}

	/**
	 * @param trim whether trailing blanks are removed first
	 * @return the value of a string in the storage
	 */
	public static DataVal toDataVal(String str, VariableStorage storage, boolean trim) {
		if (str != null && trim) {
			str = str.replaceAll("\\s+$", "");
		}
		return VarListHelper.toDataVal(str, storage);
	}

	/** @return the serialized object as shared data of the named channel */
	public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
		return ComponentUtils.asSharedData(name, data);
	}
}
