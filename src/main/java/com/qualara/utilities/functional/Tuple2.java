package com.qualara.utilities.functional;

/**
 * An immutable pair. Two pairs are equal when both their elements are equal, so pairs can be kept
 * in sets and used as map keys.
 */
public class Tuple2<A, B> {
	private final A first;
	private final B second;

	public Tuple2(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A _1() {
		return first;
	}

	public B _2() {
		return second;
	}

	@Override
	public int hashCode() {
		return 31 * ((first == null) ? 0 : first.hashCode()) + ((second == null) ? 0 : second.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Tuple2))
			return false;
		Tuple2<?, ?> other = (Tuple2<?, ?>) obj;
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second));
	}

	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
