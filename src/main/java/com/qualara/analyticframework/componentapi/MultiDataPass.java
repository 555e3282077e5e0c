package com.qualara.analyticframework.componentapi;

/**
 * Marks a component that reads its input data more than once, so its inputs must be
 * channels whose record iterators can be requested again.
 */
public interface MultiDataPass {
}
