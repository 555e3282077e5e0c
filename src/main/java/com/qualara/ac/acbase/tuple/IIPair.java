/*
 * Holds two public, mutable ints with value equality and a matching hash, so it can key a hash map
 * as long as its fields stay unchanged while it is in one.
 */
package com.qualara.ac.acbase.tuple;

/**
 * A pair of ints, usable as a map key.
 */
public class IIPair {
  public int first;
  public int second;

  public IIPair(int first, int second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof IIPair)) {
      return false;
    }
    IIPair o = (IIPair) obj;
    return first == o.first && second == o.second;
  }

  @Override
  public int hashCode() {
    return 31 * first + second;
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
