package com.qualara.ac.acbase.collections;

/**
 * An object whose state can be copied from another of its type.
 */
public interface Assignable<T> {

  /**
   * Copy the state of rhs into this object
   * @return this object
   */
  T assign(T rhs);
}
