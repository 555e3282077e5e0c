package com.qualara.ac.tcm.score.model;

import com.qualara.ac.tcm.modeling.model.ModelManager.TargetModel;

/**
 * The model of a series, as scoring and analysis use it.
 */
public class TCMScoreModel {

	private final TargetModel model;

	public TCMScoreModel(TargetModel model) {
		this.model = model;
	}

	public ModelType getModelType() {
		return model == null ? ModelType.NONE : ModelType.TCM;
	}

	public int getMaxLag() {
		return model == null ? 0 : model.getLag();
	}

	/** @return the model of the target, null for a series that is no target */
	public TargetModel getTargetModel() {
		return model;
	}
}
