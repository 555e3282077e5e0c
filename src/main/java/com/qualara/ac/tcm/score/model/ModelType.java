package com.qualara.ac.tcm.score.model;

/**
 * The kind of a series' model: a TCM model of a target, or none for a series that only predicts.
 */
public enum ModelType {
	TCM, NONE
}
