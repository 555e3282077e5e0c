package com.qualara.ac.acpmml.model.miningmodel;

/**
 * Kinds of mining models: embedded models, or segments combined by a scorer.
 */
public enum MiningModelType {
	embeddedModel,
	segmentation,
	unknown
}
