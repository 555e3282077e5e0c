package com.qualara.ac.tsc.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the Expert Modeler: the model types it may choose among and, for exhaustive ARIMA,
 * the orders it searches, either a range for each order or a maximum sum of the orders.
 */
public class ExpertSettings extends Settings {

	private List<TSModelType> modelTypes = new ArrayList<TSModelType>();
	private boolean considerSeason = true;
	private ExhaustiveArimaType exhaustiveArimaType = ExhaustiveArimaType.LagRange;
	private int maxOrderT1 = 5;
	private int maxOrderT2 = 2;
	// ranges of p, q, P, Q and of d, D
	private int[] pRange = range(0, 5);
	private int[] qRange = range(0, 5);
	private int[] PRange = range(0, 2);
	private int[] QRange = range(0, 2);
	private int[] dRange = range(0, 2);
	private int[] DRange = range(0, 1);
	private int maxOutputModels = 1;
	private double significantLevel = 0.05;
	private WeightType weightType = WeightType.AVERAGE;
	private ModelSelectCriterion criterion = ModelSelectCriterion.BIC;

	@Override
	public TSModelType getModelType() {
		return TSModelType.ExhaustiveArima;
	}

	@Override
	public boolean isExpert() {
		return true;
	}

	/**
	 * @return the integers min..max
	 */
	public static int[] range(int min, int max) {
		int[] result = new int[Math.max(0, max - min + 1)];
		for (int i = 0; i < result.length; i++) {
			result[i] = min + i;
		}
		return result;
	}

	public List<TSModelType> getModelTypes() {
		return modelTypes;
	}

	public void setModelTypes(List<TSModelType> modelTypes) {
		this.modelTypes = modelTypes;
	}

	/**
	 * @return whether exhaustive ARIMA is the only model type considered
	 */
	public boolean isOnlyExaustiveArima() {
		return modelTypes.size() == 1 && modelTypes.get(0) == TSModelType.ExhaustiveArima;
	}

	public boolean isConsiderSeason() {
		return considerSeason;
	}

	public void setConsiderSeason(boolean considerSeason) {
		this.considerSeason = considerSeason;
	}

	public ExhaustiveArimaType getExhaustiveArimaType() {
		return exhaustiveArimaType;
	}

	public void setExhaustiveArimaType(ExhaustiveArimaType exhaustiveArimaType) {
		this.exhaustiveArimaType = exhaustiveArimaType;
	}

	public int getMaxOrderT1() {
		return maxOrderT1;
	}

	public int getMaxOrderT2() {
		return maxOrderT2;
	}

	public void setMaxOrders(int t1, int t2) {
		maxOrderT1 = t1;
		maxOrderT2 = t2;
	}

	public int[] getpRange() {
		return pRange;
	}

	public int[] getqRange() {
		return qRange;
	}

	public int[] getPRange() {
		return PRange;
	}

	public int[] getQRange() {
		return QRange;
	}

	public int[] getdRange() {
		return dRange;
	}

	public int[] getDRange() {
		return DRange;
	}

	/**
	 * Sets the order ranges from the minimum and maximum lists: p, q, P, Q and d, D.
	 */
	public void setRanges(List<Integer> minIndividual, List<Integer> maxIndividual, List<Integer> minDiff, List<Integer> maxDiff) {
		pRange = range(minIndividual.get(0), maxIndividual.get(0));
		qRange = range(minIndividual.get(1), maxIndividual.get(1));
		PRange = range(minIndividual.get(2), maxIndividual.get(2));
		QRange = range(minIndividual.get(3), maxIndividual.get(3));
		dRange = range(minDiff.get(0), maxDiff.get(0));
		DRange = range(minDiff.get(1), maxDiff.get(1));
	}

	public int getMaxOutputModels() {
		return maxOutputModels;
	}

	public void setMaxOutputModels(int maxOutputModels) {
		this.maxOutputModels = maxOutputModels;
	}

	public double getSignificantLevel() {
		return significantLevel;
	}

	public void setSignificantLevel(double significantLevel) {
		this.significantLevel = significantLevel;
	}

	public ModelSelectCriterion getCriterion() {
		return criterion;
	}

	public void setCriterion(ModelSelectCriterion criterion) {
		this.criterion = criterion;
	}

	public WeightType getWeightType() {
		return weightType;
	}

	public void setWeightType(WeightType weightType) {
		this.weightType = weightType;
	}
}
