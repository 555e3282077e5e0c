package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;

/**
 * A span of time points of a series: the first index, the number of points, and the number of
 * points to forecast past its end.
 */
@FromCppClass("TSSpan")
public class TSSpan {
	private int fBegin;
	private int fLength;
	private int fHorizon;

	public TSSpan() {
		this(0, 0, 0);
	}

	public TSSpan(int begin, int length) {
		this(begin, length, 0);
	}

	public TSSpan(int begin, int length, int horizon) {
		fBegin = begin;
		fLength = length;
		fHorizon = horizon;
	}

	public int Begin() {
		return fBegin;
	}

	public int Length() {
		return fLength;
	}

	public int Horizon() {
		return fHorizon;
	}

	/**
	 * @return the index one past the last point of the span
	 */
	public int End() {
		return fBegin + fLength;
	}

	public void SetSpan(int begin, int length) {
		fBegin = begin;
		fLength = length;
	}
}
