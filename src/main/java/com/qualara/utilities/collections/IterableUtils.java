package com.qualara.utilities.collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers over iterables.
 */
public class IterableUtils {

	/**
	 * @return a new modifiable set of the items, in their order
	 */
	@SafeVarargs
	public static <T> Set<T> asSet(T... items) {
		return new LinkedHashSet<T>(Arrays.asList(items));
	}

	/**
	 * @return the items joined by commas, e.g. "a,b,c"
	 */
	public static String mkString(Iterable<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
