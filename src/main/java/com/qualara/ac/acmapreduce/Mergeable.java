package com.qualara.ac.acmapreduce;

/**
 * A result that merges another result of its type into itself.
 */
public interface Mergeable<T> {

  void merge(T other);

  /**
   * @return how many results this one holds, itself and those merged into it
   */
  default int getNMerged() {
    return 1;
  }
}
