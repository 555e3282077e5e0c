package com.qualara.ac.tsc.settings;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.output.TrendSeasonType;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of exponential smoothing: the trend and season of the model and the transformation of
 * the series.
 */
public class ESSettings extends Settings {

	private TrendSeasonType trendType = TrendSeasonType.none;
	private TrendSeasonType seasonType = TrendSeasonType.none;
	private BFSharedConst.TSFunctionType transformationType = BFSharedConst.TSFunctionType.kNone;

	private final Map<FieldID, Object[]> targetTypes = new HashMap<FieldID, Object[]>();

	/**
	 * Gives a target a trend, season and transformation of its own.
	 */
	public void setTypes(FieldID target, TrendSeasonType trend, TrendSeasonType season, BFSharedConst.TSFunctionType transformation) {
		targetTypes.put(target, new Object[] {trend, season, transformation});
	}

	/**
	 * @return the trend, season and transformation of the target
	 */
	public Object[] getTypes(FieldID target) {
		Object[] own = targetTypes.get(target);
		return own != null ? own : new Object[] {trendType, seasonType, transformationType};
	}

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
