package com.qualara.analyticframework.directorapi.plans.mixins;

/**
 * A plan that reads its data from named sources instead of the current data: external inputs of
 * the director, or the results of an earlier iteration.
 */
public interface IterationDataPointer {

	/**
	 * A source of data for the plan.
	 */
	interface Source {
	}

	/**
	 * An input of the director, by the location of its data.
	 */
	interface ExternalSource extends Source {
		String get();
	}

	/**
	 * The results of an earlier iteration of the director, by its number.
	 */
	interface IterationSource extends Source {
		int get();
	}

	/**
	 * @return the sources to read, or null to read the current data
	 */
	Source[] readDataFromInputs();
}
