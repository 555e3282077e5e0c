/*
 * Reads each build option from the parameters, falling back to a default when a parameter is
 * missing or has no value. It also resolves the target, the weight fields and the input fields to
 * positions in the variable list. The target is resolved first, and the constructor throws when it
 * is absent. Inputs are then the input variables other than the target and the two weight fields,
 * and the number of variables tried per split is derived from how many there are. All values are
 * fixed in the constructor except the in-memory data size and the output directory, which have
 * setters.
 */
package com.qualara.ac.srf.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a forest build, read from the parameters with their defaults, and the positions
 * of the fields in the variable list.
 */
public class SRFSettings {

	public static final int DEFAULT_NUMBER_OF_MODELS = 100;
	public static final int DEFAULT_NUMBER_OF_BINS = 10;
	public static final int DEFAULT_MAX_TREE_DEPTH = 10;
	public static final int DEFAULT_RANDOM_SEED = 12345;

	/**
	 * May be null, in which case has() is false for every name and every option takes its default.
	 */
	private final Parameters params;

	/**
	 * -1 marks a field that is not used; the target never stays at -1, since the constructor
	 * throws first.
	 */
	private int targetFieldIndex = -1;
	private List<Integer> inputFieldsIndexes = new ArrayList<Integer>();
	private int frequencyWeightFieldIndex = -1;
	private int regressionWeightFieldIndex = -1;

	private int numberOfBaseModels;
	private int numberOfVariables;
	private boolean selectVariablesByWeightedSampling;
	private int numberOfBins;
	private int maxTreeDepth;
	private double sizeOfSample;
	private double randomSeed;
	private boolean handleImbalanceData;
	private String prior;
	private double[][] misclassificationCosts;
	private boolean predictionContribution;
	private boolean correctTheBias;
	private double percentageOfValidationData;
	private double staticRateForOOB;
	private boolean useStopRuleForAccuracy;
	private boolean stepwise;
	private int stepSize;
	private int memorySizeForUseMB;
	private int memoryForInMemoryBuildMB;
	private long sizeOfDataForInMemoryBuilding;
	private int numberOfNodesToExpand;
	private int taskParallelThreshold;
	private boolean debug;
	private boolean recordTime;
	private String outDir;

	/**
	 * @throws ACException SRF_INVALID_TARGET when no field is the target
	 */
	public SRFSettings(Parameters parameters, VarList varList) {
		this.params = parameters;
		// The target comes from the variable list itself; the targetField parameter is only used
		// in the error message.
		targetFieldIndex = varList.indexOfTarget();
		if (targetFieldIndex < 0) {
			throw new ACException(Messages.SRF_INVALID_TARGET, getString("targetField"));
		}
		String freq = getString("frequencyWeightField");
		// A missing or empty name gives -1, so no input is excluded for it.
		frequencyWeightFieldIndex = freq == null || freq.isEmpty() ? -1 : varList.indexOf(freq);
		String reg = getString("regressionWeightField");
		regressionWeightFieldIndex = reg == null || reg.isEmpty() ? -1 : varList.indexOf(reg);
		for (int i = 0; i < varList.size(); i++) {
			Variable var = varList.getVar(i);
			// Keeps the target and both weight fields out of the candidate inputs even when they
			// are marked as input. An index of -1 matches no position, so it excludes nothing.
			if (var.isInput() && i != targetFieldIndex && i != frequencyWeightFieldIndex
					&& i != regressionWeightFieldIndex) {
				inputFieldsIndexes.add(i);
			}
		}

		numberOfBaseModels = getInt("numberOfBaseModels", DEFAULT_NUMBER_OF_MODELS);
		numberOfVariables = getInt("numberOfVariables", 0);
		// Zero or less means the parameter was absent or asked for the automatic count.
		if (numberOfVariables <= 0) {
			// square root of the inputs for a categorical target, a third of them for a
			// continuous one, at least one
			int p = inputFieldsIndexes.size();
			// For 10 inputs, a continuous target gives 10 / 3 = 3 and a categorical one gives
			// floor(sqrt(10)) = 3. For 2 inputs, a continuous target gives 0, which the next line
			// raises to 1.
			numberOfVariables = varList.getVar(targetFieldIndex).isContinuous() ? p / 3
					: (int) Math.floor(Math.sqrt(p));
		}
		// Clamps the count to between 1 and the number of inputs, and to at least 1 when there are
		// none. For example, asking for 50 with 20 inputs gives 20.
		numberOfVariables = Math.max(1, Math.min(numberOfVariables, Math.max(1, inputFieldsIndexes.size())));
		selectVariablesByWeightedSampling = getBool("selectVariablesByWeightedSampling", false);
		numberOfBins = getInt("numberOfBins", DEFAULT_NUMBER_OF_BINS);
		maxTreeDepth = getInt("maxTreeDepth", DEFAULT_MAX_TREE_DEPTH);
		// The default rate of 1.0 gives each case a Poisson weight of 1 on average.
		sizeOfSample = getDouble("sizeOfSample", 1.0);
		randomSeed = getDouble("randomSeed", DEFAULT_RANDOM_SEED);
		handleImbalanceData = getBool("handleImbalanceData", false);
		// With no prior given, "data" is used.
		prior = getString("prior") == null ? "data" : getString("prior");
		List<Double> costs = has("misclassificationCosts")
				? ParamParser.getParser(params).getDoubleList("misclassificationCosts") : null;
		if (costs != null && !costs.isEmpty()) {
			// The flat list fills a k by k matrix row by row, with k the rounded square root of
			// its length. For example, 4 costs give [[c0, c1], [c2, c3]]. With 5 costs k is 2 and
			// the fifth is dropped; with 7 costs k is 3 and the last two cells stay 0.
			int k = (int) Math.round(Math.sqrt(costs.size()));
			misclassificationCosts = new double[k][k];
			for (int i = 0; i < k * k && i < costs.size(); i++) {
				misclassificationCosts[i / k][i % k] = costs.get(i);
			}
		}
		predictionContribution = getBool("predictionContribution", false);
		correctTheBias = getBool("correctTheBias", false);
		percentageOfValidationData = getDouble("percentageOfValidationData", 0.5);
		staticRateForOOB = getDouble("staticRateForOOB", 0.0);
		useStopRuleForAccuracy = getBool("useStopRuleForAccuracy", false);
		stepwise = getBool("stepwise", false);
		stepSize = getInt("stepSize", 10);
		memorySizeForUseMB = getInt("memorySizeForUseMB", 512);
		memoryForInMemoryBuildMB = getInt("memoryForInMemoryBuildMB", 1024);
		// Read as a double and then truncated to a long, so sizes past the int range can be given.
		sizeOfDataForInMemoryBuilding = (long) getDouble("sizeOfDataForInMemoryBuilding", 0);
		numberOfNodesToExpand = getInt("numberOfNodesToExpand", 1000);
		taskParallelThreshold = getInt("taskParallelThreshold", 128);
		debug = getBool("debug", false);
		recordTime = getBool("recordTime", false);
		outDir = getString("outDir");
	}

	/**
	 * A parameter counts only when it is present and holds a value, so one given without a value
	 * falls back to the default.
	 */
	private boolean has(String name) {
		Parameter p = params == null ? null : params.getParameter(name);
		return p != null && p.hasValue();
	}

	private int getInt(String name, int def) {
		return has(name) ? ParamParser.getParser(params).getInt(name) : def;
	}

	private double getDouble(String name, double def) {
		return has(name) ? ParamParser.getParser(params).getDouble(name) : def;
	}

	private boolean getBool(String name, boolean def) {
		return has(name) ? ParamParser.getParser(params).getBool(name) : def;
	}

	/**
	 * No default here: the result is null when the parameter is missing or has no value.
	 */
	private String getString(String name) {
		return has(name) ? ParamParser.getParser(params).getString(name) : null;
	}

	public int getTargetFieldIndex() {
		return targetFieldIndex;
	}

	public List<Integer> getInputFieldsIndexes() {
		return inputFieldsIndexes;
	}

	public int getFrequencyWeightFieldIndex() {
		return frequencyWeightFieldIndex;
	}

	public int getRegressionWeightFieldsIndex() {
		return regressionWeightFieldIndex;
	}

	public int getNumberOfBaseModels() {
		return numberOfBaseModels;
	}

	public int getNumberOfVariables() {
		return numberOfVariables;
	}

	public boolean isSelectVariablesByWeightedSamplingTag() {
		return selectVariablesByWeightedSampling;
	}

	public int getNumberOfBins() {
		return numberOfBins;
	}

	public int getMaxTreeDepth() {
		return maxTreeDepth;
	}

	/** @return the rate of the Poisson draw that gives each case its weight in a tree's sample */
	public double getSizeOfSample() {
		return sizeOfSample;
	}

	public double getRandomSeed() {
		return randomSeed;
	}

	public boolean isHandleImbalanceDataTag() {
		return handleImbalanceData;
	}

	/** @return "data" for the priors of the sample, "equal" for equal priors of the categories */
	public String getPrior() {
		return prior;
	}

	/** @return the cost of predicting category j for category i at [i][j], or null when all are 1 */
	public double[][] getMissingClassifingCost() {
		return misclassificationCosts;
	}

	public boolean isPredictionContribution() {
		return predictionContribution;
	}

	public boolean isCorrectTheBiasTag() {
		return correctTheBias;
	}

	public double getPercentageOfValidationData() {
		return percentageOfValidationData;
	}

	public double getStaticRateForOOB() {
		return staticRateForOOB;
	}

	public boolean isUseStopRuleForAccuracryTag() {
		return useStopRuleForAccuracy;
	}

	public boolean isStepwise() {
		return stepwise;
	}

	public int getStepSize() {
		return stepSize;
	}

	/**
	 * The option is read as an int and widened here to a long.
	 */
	public long getMemorySizeForUseMB() {
		return memorySizeForUseMB;
	}

	public long getMemoryForInMemoryBuildMB() {
		return memoryForInMemoryBuildMB;
	}

	public long getSizeOfDataForInMemoryBuilding() {
		return sizeOfDataForInMemoryBuilding;
	}

	/**
	 * Replaces the value read from the parameters; besides the output directory, this is the only
	 * setting that can change after construction.
	 */
	public void setSizeOfDataForInMemoryBuilding(long sizeOfDataForInMemoryBuilding) {
		this.sizeOfDataForInMemoryBuilding = sizeOfDataForInMemoryBuilding;
	}

	public long getNumberOfNodesToExpand() {
		return numberOfNodesToExpand;
	}

	public int getTaskParallelThreshold() {
		return taskParallelThreshold;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isRecordTime() {
		return recordTime;
	}

	public String getOutDir() {
		return outDir;
	}

	/**
	 * Replaces the outDir parameter's value, which is null when that parameter was not given.
	 */
	public void setOutDir(String outDir) {
		this.outDir = outDir;
	}
}
