package com.qualara.ac.acstem.mr;

/**
 * A map/reduce result that completes its computation once all its parts are merged.
 */
public interface Finishable {
	void finish();
}
