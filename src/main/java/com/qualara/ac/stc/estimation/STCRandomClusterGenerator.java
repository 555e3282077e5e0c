/*
 * Produces one-hot vectors that place each point in one randomly chosen cluster, repeatable for a
 * given seed.
 */
package com.qualara.ac.stc.estimation;

import java.util.Random;

public class STCRandomClusterGenerator {

	private Random random = null;
	private int cluster = 0;

	public STCRandomClusterGenerator(int clusters, long randomSeed) {
		if (clusters > 0) {
			cluster = clusters;
		}
		random = new Random();
		random.setSeed(randomSeed);
	}

	public double[] nextPoint() {
		double zJ[] = new double[cluster];
		// With zero clusters, nextInt(0) throws IllegalArgumentException.
		int assignedCluster = random.nextInt(zJ.length);
		zJ[assignedCluster] = 1.0;
		return zJ;
	}
}
