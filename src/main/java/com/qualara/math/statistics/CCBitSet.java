package com.qualara.math.statistics;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A bit set with a logical size: size() is the number of flags held, which grows when a flag is
 * set or appended past the end. A flag past the end reads as false.
 * <p>
 * In sweeps a set flag marks a pivot that was swept, a clear flag a redundant one.
 */
public class CCBitSet implements Serializable {

	private static final long serialVersionUID = 3177349571520604455L;

	private final BitSet bits = new BitSet();
	private int size = 0;

	public CCBitSet() {
	}

	/**
	 * @param size number of flags, all false
	 */
	public CCBitSet(int size) {
		this.size = size;
	}

	public int size() {
		return size;
	}

	public boolean get(int index) {
		return bits.get(index);
	}

	public boolean isIn(int index) {
		return bits.get(index);
	}

	public void set(int index, boolean value) {
		bits.set(index, value);
		if (index >= size) {
			size = index + 1;
		}
	}

	/**
	 * Sets the flags from..to, both included.
	 */
	public void setRange(int from, int to, boolean value) {
		if (to >= from) {
			bits.set(from, to + 1, value);
			if (to >= size) {
				size = to + 1;
			}
		}
	}

	public void append(boolean value) {
		set(size, value);
	}

	/**
	 * Changes the number of flags; flags beyond a smaller size are dropped.
	 */
	public void resize(int size) {
		if (size < this.size) {
			bits.clear(size, this.size);
		}
		this.size = size;
	}

	/**
	 * Sets every flag to false; the size is kept.
	 */
	public void clear() {
		bits.clear();
	}

}
