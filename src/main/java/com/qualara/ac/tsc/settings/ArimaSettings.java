package com.qualara.ac.tsc.settings;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.model.BFSharedConst;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of ARIMA: the orders (p, d, q) and seasonal orders (P, D, Q) and the transformation of
 * each target, and whether the models have a constant.
 */
public class ArimaSettings extends Settings {

	private final Map<FieldID, int[]> orders = new HashMap<FieldID, int[]>();
	private final Map<FieldID, BFSharedConst.TSFunctionType> transformations = new HashMap<FieldID, BFSharedConst.TSFunctionType>();
	private boolean includeConst = true;

	@Override
	public TSModelType getModelType() {
		return TSModelType.Arima;
	}

	/**
	 * @return p, d, q, P, D and Q of the target; all 0 when none were given
	 */
	public int[] getOrders(FieldID target) {
		int[] result = orders.get(target);
		return result == null ? new int[6] : result;
	}

	public void setOrders(FieldID target, int[] targetOrders) {
		orders.put(target, targetOrders);
	}

	public BFSharedConst.TSFunctionType getTransformationType(FieldID target) {
		BFSharedConst.TSFunctionType result = transformations.get(target);
		return result == null ? BFSharedConst.TSFunctionType.kNone : result;
	}

	public void setTransformationType(FieldID target, BFSharedConst.TSFunctionType type) {
		transformations.put(target, type);
	}

	public boolean isIncludeConst() {
		return includeConst;
	}

	private final Map<FieldID, Boolean> targetConst = new HashMap<FieldID, Boolean>();

	/**
	 * @return whether the model of the target has a constant
	 */
	public boolean isIncludeConst(FieldID target) {
		Boolean own = targetConst.get(target);
		return own != null ? own : includeConst;
	}

	public void setIncludeConst(FieldID target, boolean include) {
		targetConst.put(target, include);
	}

	public void setIncludeConst(boolean includeConst) {
		this.includeConst = includeConst;
	}
}
