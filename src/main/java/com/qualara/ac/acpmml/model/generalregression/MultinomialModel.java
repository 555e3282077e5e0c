package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acpmml.model.ScoreModel;

/**
 * Common part of the general regression models of a categorical target: one linear predictor y
 * and one probability per target category.
 */
public abstract class MultinomialModel extends GeneralRegressionModel {

	protected double[] y;
	protected double[] probability;

	public MultinomialModel(ScoreModel parent) {
		super(parent);
	}

	public abstract int getTargetCategoryCount();
}
