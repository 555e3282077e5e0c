package com.qualara.ac.acmapreduce;

/**
 * A result that merges another result of its type into itself.
 */
public interface Mergeable<T> {

  void merge(T other);
}
