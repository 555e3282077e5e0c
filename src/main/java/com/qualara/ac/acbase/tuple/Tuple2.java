/*
 * A mutable pair of any two values, equal to another Tuple2 whose elements match by
 * Objects.equals, so nulls are allowed.
 */
package com.qualara.ac.acbase.tuple;

import java.util.Objects;

/**
 * A mutable tuple of 2 values.
 */
public class Tuple2<A, B> {
  public A first;
  public B second;

  public Tuple2(A first, B second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object obj) {
    // The check is on the raw type, so tuples with different type arguments but equal elements are
    // equal.
    if (!(obj instanceof Tuple2)) {
      return false;
    }
    Tuple2<?, ?> o = (Tuple2<?, ?>) obj;
    return Objects.equals(first, o.first) && Objects.equals(second, o.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
