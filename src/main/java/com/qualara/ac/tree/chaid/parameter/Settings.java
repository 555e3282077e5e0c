/*
 * Holds the settings of a CHAID run: the variable list indexes of the target, predictors,
 * frequency and case weight fields, the stopping rules, the split and merge test options, and
 * optional target scores and costs. The setters are package-private, so only code in this package
 * fills the object, while readers use the public getters. Node size minimums are kept both as
 * absolute counts and as percents, and the two combined getters choose between them by the
 * absolute flag. In percent mode setRootCases must be called first, because rootCases starts at 0
 * and every percent minimum would then be 0.
 */
package com.qualara.ac.tree.chaid.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a CHAID run, read from the analytic parameters by {@link ParametersParser}.
 */
public class Settings {

    /**
     * Starts at -1, so -1 means no target index was set; the frequency and case weight indexes
     * below follow the same rule.
     */
    private int targetIndex = -1;
    private List<Integer> inputIndexList = new ArrayList<Integer>();
    private int frequencyIndex = -1;
    private int caseWeightIndex = -1;

    /**
     * These defaults equal those declared in SupportedParameters, so an object not yet filled by
     * the parser behaves like one parsed with no parameters given.
     */
    private int maxTreeDepth = 5;
    private boolean nodeSizeRequirementAbsolute = true;
    /**
     * Used only while nodeSizeRequirementAbsolute is true; the percent fields are used otherwise.
     */
    private long minParentCasesABS = 100;
    private long minChildCasesABS = 50;
    /**
     * A percent of rootCases, not a fraction: 2.0 with 5000 root cases gives a minimum of 100
     * cases.
     */
    private double minParentCasesPCT = 2.0;
    private double minChildCasesPCT = 1.0;
    private int maxNodeNumber = 10000;

    private double alphaSplit = 0.05;
    private double alphaMerge = 0.05;
    private boolean splitMergedCategories = false;
    private boolean bonferroniAdjustment = true;
    private boolean pearsonChiSquare = true;
    private int maxIterations = 100;
    private double epsilon = 0.001;

    /**
     * Null means no scores or costs were given; the getters pass null on as is.
     */
    private List<Double> scores = null;
    /**
     * A flat list of k times k costs for k target categories, where entry i * k + j is the cost of
     * predicting category j when category i is observed.
     */
    private List<Double> costs = null;

    /** the valid cases of the root, for the node sizes given in percent */
    private long rootCases = 0;

    public int getTargetIndex() {
        return targetIndex;
    }

    void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    /**
     * @return the variable list indexes of the predictors
     */
    public List<Integer> getInputIndexList() {
        // Returns the stored list itself, so changing it changes the settings.
        return inputIndexList;
    }

    void setInputIndexList(List<Integer> inputIndexList) {
        this.inputIndexList = inputIndexList;
    }

    public int getFrequencyIndex() {
        return frequencyIndex;
    }

    void setFrequencyIndex(int frequencyIndex) {
        this.frequencyIndex = frequencyIndex;
    }

    public int getCaseWeightIndex() {
        return caseWeightIndex;
    }

    void setCaseWeightIndex(int caseWeightIndex) {
        this.caseWeightIndex = caseWeightIndex;
    }

    public int getMaxTreeDepth() {
        return maxTreeDepth;
    }

    void setMaxTreeDepth(int maxTreeDepth) {
        this.maxTreeDepth = maxTreeDepth;
    }

    public boolean isNodeSizeRequirementAbsolute() {
        return nodeSizeRequirementAbsolute;
    }

    void setNodeSizeRequirementAbsolute(boolean absolute) {
        this.nodeSizeRequirementAbsolute = absolute;
    }

    public long getMinParentCasesABS() {
        return minParentCasesABS;
    }

    void setMinParentCasesABS(long minParentCasesABS) {
        this.minParentCasesABS = minParentCasesABS;
    }

    void setMinChildCasesABS(long minChildCasesABS) {
        this.minChildCasesABS = minChildCasesABS;
    }

    void setMinParentCasesPCT(double minParentCasesPCT) {
        this.minParentCasesPCT = minParentCasesPCT;
    }

    void setMinChildCasesPCT(double minChildCasesPCT) {
        this.minChildCasesPCT = minChildCasesPCT;
    }

    /**
     * Public, unlike the other setters, because the root's valid case count is only known after
     * the data is read.
     */
    public void setRootCases(long rootCases) {
        this.rootCases = rootCases;
    }

    /**
     * @return the fewest cases a node needs to be split
     */
    public double getMinParentCases() {
        // In percent mode with minParentCasesPCT 2.0 and rootCases 5000 this gives 2.0 / 100.0 *
        // 5000 = 100.0; in absolute mode the long count is widened to double.
        return nodeSizeRequirementAbsolute ? minParentCasesABS : minParentCasesPCT / 100.0 * rootCases;
    }

    /**
     * @return the fewest cases a child node needs
     */
    public double getMinChildCases() {
        // With minChildCasesPCT 1.0 and rootCases 5000 this gives 50.0; with rootCases still 0 it
        // gives 0 whatever the percent.
        return nodeSizeRequirementAbsolute ? minChildCasesABS : minChildCasesPCT / 100.0 * rootCases;
    }

    public int getMaxNodeNumber() {
        return maxNodeNumber;
    }

    void setMaxNodeNumber(int maxNodeNumber) {
        this.maxNodeNumber = maxNodeNumber;
    }

    public double getAlphaSplit() {
        return alphaSplit;
    }

    void setAlphaSplit(double alphaSplit) {
        this.alphaSplit = alphaSplit;
    }

    public double getAlphaMerge() {
        return alphaMerge;
    }

    void setAlphaMerge(double alphaMerge) {
        this.alphaMerge = alphaMerge;
    }

    public boolean isSplitMergedCategories() {
        return splitMergedCategories;
    }

    void setSplitMergedCategories(boolean splitMergedCategories) {
        this.splitMergedCategories = splitMergedCategories;
    }

    public boolean isBonferroniAdjustment() {
        return bonferroniAdjustment;
    }

    void setBonferroniAdjustment(boolean bonferroniAdjustment) {
        this.bonferroniAdjustment = bonferroniAdjustment;
    }

    public boolean isPearsonChiSquare() {
        return pearsonChiSquare;
    }

    void setPearsonChiSquare(boolean pearsonChiSquare) {
        this.pearsonChiSquare = pearsonChiSquare;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public double getEpsilon() {
        return epsilon;
    }

    void setEpsilon(double epsilon) {
        this.epsilon = epsilon;
    }

    /**
     * @return the scores of the target categories, or null for their indexes
     */
    public List<Double> getScores() {
        return scores;
    }

    /**
     * Stores the list as given without copying it.
     */
    void setScores(List<Double> scores) {
        this.scores = scores;
    }

    /**
     * @return the misclassification costs, row (observed category) by row, or null for equal costs
     */
    public List<Double> getCosts() {
        return costs;
    }

    void setCosts(List<Double> costs) {
        this.costs = costs;
    }
}
