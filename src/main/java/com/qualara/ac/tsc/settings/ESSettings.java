package com.qualara.ac.tsc.settings;

import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.output.TrendSeasonType;

/**
 * Settings of exponential smoothing: the trend and season of the model and the transformation of
 * the series.
 */
public class ESSettings extends Settings {

	private TrendSeasonType trendType = TrendSeasonType.none;
	private TrendSeasonType seasonType = TrendSeasonType.none;
	private BFSharedConst.TSFunctionType transformationType = BFSharedConst.TSFunctionType.kNone;

	@Override
	public TSModelType getModelType() {
		return TSModelType.ES;
	}

	public TrendSeasonType getTrendType() {
		return trendType;
	}

	public void setTrendType(TrendSeasonType trendType) {
		this.trendType = trendType;
	}

	public TrendSeasonType getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(TrendSeasonType seasonType) {
		this.seasonType = seasonType;
	}

	public BFSharedConst.TSFunctionType getTransformationType() {
		return transformationType;
	}

	public void setTransformationType(BFSharedConst.TSFunctionType transformationType) {
		this.transformationType = transformationType;
	}
}
