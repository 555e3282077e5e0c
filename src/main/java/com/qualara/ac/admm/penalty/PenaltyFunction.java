package com.qualara.ac.admm.penalty;

import com.qualara.ac.admm.setting.OptimSettings;

import java.util.List;

/**
 * The penalty g(z) on the global parameters and the ADMM update of z: the minimizer of
 * g(z) + N rho/2 |z - (xAvg + uAvg)|^2 over N blocks.
 * <p>
 * The penalties are lambda |z|_1 (L1), lambda |z|^2 (L2), lambda1 |z|_1 + lambda2 |z|^2 (elastic
 * net) and lambda times the sum of the groups' Euclidean norms (group lasso). Groups start at the
 * parameters penaltyGroupStartingParams names, each parameter a group when it names none; the
 * groups that noPenaltyGroupStartingParams names are not penalized.
 */
public class PenaltyFunction {

	private final OptimSettings settings;
	private final int nBlocks;

	public PenaltyFunction(OptimSettings settings, int nBlocks) {
		this.settings = settings;
		this.nBlocks = nBlocks;
	}

	/**
	 * Sets z from the averages of the blocks' parameters and multipliers.
	 */
	public void computeZ(double[] z, double[] xAvg, double[] uAvg) {
		double nRho = nBlocks * settings.getRho();
		int p = z.length;
		for (int i = 0; i < p; i++) {
			z[i] = xAvg[i] + uAvg[i];
		}
		int[] starts = groupStarts(p);
		for (int g = 0; g < starts.length; g++) {
			int from = starts[g];
			int to = g + 1 < starts.length ? starts[g + 1] : p;
			if (settings.getNoPenaltyGroupStarts().contains(from)) {
				continue;
			}
			switch (settings.getPenaltyType()) {
			case L1Regularization:
				for (int i = from; i < to; i++) {
					z[i] = softThreshold(z[i], settings.getLambda() / nRho);
				}
				break;
			case L2Regularization:
				for (int i = from; i < to; i++) {
					z[i] *= nRho / (nRho + 2 * settings.getLambda());
				}
				break;
			case ElasticNet:
				for (int i = from; i < to; i++) {
					z[i] = softThreshold(z[i], settings.getLambda1() / nRho) * nRho
							/ (nRho + 2 * settings.getLambda2());
				}
				break;
			case GroupLasso:
				double norm = norm(z, from, to);
				double shrink = norm > 0 ? Math.max(0.0, 1.0 - settings.getLambda() / (nRho * norm)) : 0.0;
				for (int i = from; i < to; i++) {
					z[i] *= shrink;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @return g(z)
	 */
	public double computePenalty(double[] z) {
		int p = z.length;
		int[] starts = groupStarts(p);
		double penalty = 0.0;
		for (int g = 0; g < starts.length; g++) {
			int from = starts[g];
			int to = g + 1 < starts.length ? starts[g + 1] : p;
			if (settings.getNoPenaltyGroupStarts().contains(from)) {
				continue;
			}
			double abs = 0.0;
			double sq = 0.0;
			for (int i = from; i < to; i++) {
				abs += Math.abs(z[i]);
				sq += z[i] * z[i];
			}
			switch (settings.getPenaltyType()) {
			case L1Regularization:
				penalty += settings.getLambda() * abs;
				break;
			case L2Regularization:
				penalty += settings.getLambda() * sq;
				break;
			case ElasticNet:
				penalty += settings.getLambda1() * abs + settings.getLambda2() * sq;
				break;
			case GroupLasso:
				penalty += settings.getLambda() * Math.sqrt(sq);
				break;
			default:
				break;
			}
		}
		return penalty;
	}

	private int[] groupStarts(int p) {
		List<Integer> listed = settings.getPenaltyGroupStarts();
		if (listed.isEmpty()) {
			int[] starts = new int[p];
			for (int i = 0; i < p; i++) {
				starts[i] = i;
			}
			return starts;
		}
		int[] starts = new int[listed.size()];
		for (int i = 0; i < starts.length; i++) {
			starts[i] = listed.get(i);
		}
		return starts;
	}

	private static double softThreshold(double v, double k) {
		return v > k ? v - k : (v < -k ? v + k : 0.0);
	}

	private static double norm(double[] v, int from, int to) {
		double s = 0.0;
		for (int i = from; i < to; i++) {
			s += v[i] * v[i];
		}
		return Math.sqrt(s);
	}
}
