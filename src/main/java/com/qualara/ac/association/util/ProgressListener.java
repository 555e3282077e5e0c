package com.qualara.ac.association.util;

/**
 * Is told of the progress of a long rule mining step.
 */
public interface ProgressListener {
}
