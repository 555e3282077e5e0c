package com.qualara.ac.admm.mr;

/**
 * Takes the client's own minimizer of the block's augmented objective as the new parameters.
 */
public class ClientOptimMapper extends ADMMMapper {

	@Override
	protected void solve() {
		x = clientMinimizer.clone();
	}
}
