package com.qualara.ac.complexSampling.common;

/**
 * Common base of the complex sampling module's descriptors (director, mapper and reducer); each
 * subclass gives its own ids, description and the parameters of {@link ComplexSamplingSettings}.
 */
public abstract class ComplexSamplingDescriptor {
}
