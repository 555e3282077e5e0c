package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acpmml.model.miningmodel.MiningModel;

/**
 * What the scoring director reads of a forest: the number of its segments (trees) and the forest
 * model itself.
 */
public class SRFModelInfo {

	private int nSegment;
	private MiningModel partialModel;

	public int getnSegment() {
		return nSegment;
	}

	public void setnSegment(int nSegment) {
		this.nSegment = nSegment;
	}

	public MiningModel getPartialModel() {
		return partialModel;
	}

	public void setPartialModel(MiningModel partialModel) {
		this.partialModel = partialModel;
	}
}
