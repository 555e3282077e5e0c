package com.qualara.ac.acpmml.common;

/**
 * Kinds of scoring models, named after their PMML elements.
 */
public enum ModelType {
	AssociationModel,
	GeneralRegressionModel,
	MiningModel,
	RegressionModel,
	SupportVectorMachineModel,
	TreeModel,
	TemporalCausalModeling,
	TCM,
	Ext_SplitModels,
	Unknown
}
