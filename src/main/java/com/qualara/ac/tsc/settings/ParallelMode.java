package com.qualara.ac.tsc.settings;

/**
 * How the models are spread over the mappers: by target series (task parallel), by records (data
 * parallel), or chosen from the number of targets.
 */
public enum ParallelMode {
	AUTO_SELECT, TASK_PARALLEL, DATA_PARALLEL;

	public static String[] allStringValues() {
		ParallelMode[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
