package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;

/**
 * Constants shared by the time series model builders.
 */
@FromCppClass("BFSharedConst")
public class BFSharedConst {

	/**
	 * Transformation of a series before modelling.
	 */
	public enum TSFunctionType {
		kNone("none"), kLog("logarithmic"), kSqrt("squareroot");

		private final String name;

		TSFunctionType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * @return the type of that name, or null for an unknown name
		 */
		public static TSFunctionType fromString(String name) {
			for (TSFunctionType type : values()) {
				if (type.name.equals(name)) {
					return type;
				}
			}
			return null;
		}

		public static String[] valueBounds() {
			return names(values());
		}
	}

	/**
	 * Type of an outlier.
	 */
	public enum OutlierType {
		kOAdditive("additive"), kOLevelShift("levelShift"), kOInnovational("innovational"), kOTransient("transient"),
		kOSeasonalAdditive("seasonalAdditive"), kOLocalTrend("localTrend");

		private final String name;

		OutlierType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		public static String[] valueBounds() {
			return names(values());
		}
	}

	private static String[] names(Enum<?>[] values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
