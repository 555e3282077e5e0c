package com.qualara.ac.tcm.modeling.parameter;

/**
 * The pass of the worker director: the data preparation pass, a greedy (group orthogonal
 * matching pursuit) selection pass, or the pass after model building.
 */
public enum JobType {
	DataPreparationMR, GOMPMR, PostModelBuilding
}
