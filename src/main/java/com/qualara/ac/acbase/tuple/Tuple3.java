/*
 * A mutable triple of any values, compared element by element with Objects.equals and hashed with
 * Objects.hash, so nulls are allowed in each place.
 */
package com.qualara.ac.acbase.tuple;

import java.util.Objects;

/**
 * A mutable tuple of 3 values.
 */
public class Tuple3<A, B, C> {
  public A first;
  public B second;
  public C third;

  public Tuple3(A first, B second, C third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Tuple3)) {
      return false;
    }
    Tuple3<?, ?, ?> o = (Tuple3<?, ?, ?>) obj;
    return Objects.equals(first, o.first) && Objects.equals(second, o.second) && Objects.equals(third, o.third);
  }

  @Override
  public int hashCode() {
    // The hash follows the fields, so a tuple must not change while it keys a hash map.
    return Objects.hash(first, second, third);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ", " + third + ")";
  }
}
