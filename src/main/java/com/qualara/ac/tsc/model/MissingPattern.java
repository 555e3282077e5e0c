package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;

/**
 * Missing value patterns of a series.
 */
@FromCppClass("MissingPattern")
public class MissingPattern {

	/**
	 * Drops the missing values at the start and the end of the span; skip[0] tells whether
	 * missing values remain inside the span.
	 */
	public static void TSInitEndMissing(TSDataSeries series, TSSpan span, boolean[] skip) {
		int begin = span.Begin();
		int end = span.End();
		while (begin < end && series.IsMissing(begin)) {
			begin++;
		}
		while (end > begin && series.IsMissing(end - 1)) {
			end--;
		}
		span.SetSpan(begin, end - begin);
		skip[0] = series.NonMissingCount(span) < span.Length();
	}
}
