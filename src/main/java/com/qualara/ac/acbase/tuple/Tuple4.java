/*
 * A mutable tuple of four values of any types, compared element by element with Objects.equals and
 * hashed with Objects.hash, so any element may be null.
 */
package com.qualara.ac.acbase.tuple;

import java.util.Objects;

/**
 * A mutable tuple of 4 values.
 */
public class Tuple4<A, B, C, D> {
  public A first;
  public B second;
  public C third;
  public D fourth;

  public Tuple4(A first, B second, C third, D fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Tuple4)) {
      return false;
    }
    Tuple4<?, ?, ?, ?> o = (Tuple4<?, ?, ?, ?>) obj;
    // All four elements must match, and a Tuple3 never equals a Tuple4 because the instanceof
    // check fails first.
    return Objects.equals(first, o.first) && Objects.equals(second, o.second) && Objects.equals(third, o.third) && Objects.equals(fourth, o.fourth);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second, third, fourth);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ", " + third + ", " + fourth + ")";
  }
}
