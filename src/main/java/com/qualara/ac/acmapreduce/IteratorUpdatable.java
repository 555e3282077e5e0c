package com.qualara.ac.acmapreduce;

import com.qualara.analyticframework.api.Traversable;

/**
 * A result that is updated from the rows of an iterator.
 */
public interface IteratorUpdatable {

  void updateForIterator(Traversable<double[]> iter);
}
