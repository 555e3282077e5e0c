package com.qualara.ac.tsc.settings;

import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.ArrayList;
import java.util.List;

/**
 * A target with its predictors: the series given by name, or, when predictorIsAll is set, every
 * series of the data but the target and the excluded ones.
 */
public class ComplexField {

	private final FieldID target;
	private final List<FieldID> predictors;
	private final List<FieldID> excluded;
	private final boolean predictorIsAll;

	public ComplexField(FieldID target, List<FieldID> predictors, List<FieldID> excluded, boolean predictorIsAll) {
		this.target = target;
		this.predictors = predictors == null ? new ArrayList<FieldID>() : predictors;
		this.excluded = excluded == null ? new ArrayList<FieldID>() : excluded;
		this.predictorIsAll = predictorIsAll;
	}

	public FieldID getTarget() {
		return target;
	}

	/**
	 * @return the predictors named for the target
	 */
	public List<FieldID> getPredictors() {
		return predictors;
	}

	/**
	 * @return the series that are no predictors of the target
	 */
	public List<FieldID> getExcluded() {
		return excluded;
	}

	public boolean isPredictorIsAll() {
		return predictorIsAll;
	}
}
