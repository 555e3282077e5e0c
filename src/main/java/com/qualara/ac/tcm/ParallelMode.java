package com.qualara.ac.tcm;

/**
 * How the TCM model building is parallelized: chosen automatically, by tasks (each mapper builds
 * the models of its own targets over the whole data) or by data (map/reduce passes of the worker
 * director).
 */
public enum ParallelMode {
	AUTO_SELECT, TASK_PARALLEL, DATA_PARALLEL;

	public static String[] allStringValues() {
		ParallelMode[] values = values();
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].toString();
		}
		return names;
	}
}
