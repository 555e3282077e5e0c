package com.qualara.ac.association.util;

/**
 * The outcome of a rule mining or export step.
 */
public enum SPSSMCStatus {
	OK,
	FAILED
}
