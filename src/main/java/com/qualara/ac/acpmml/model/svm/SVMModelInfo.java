/*
 * Holds the settings of one support vector machine model: representation, classification method,
 * kernel type and parameters, vector dictionary and the list of machines. Values are stored and
 * returned without checks. SVMModel reads them when choosing its scoring path, its kernel
 * evaluator and its voter.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

public class SVMModelInfo {
	
// the information of the SVM model
	
    private double threshold;
    private SVMRepresentation svmRepresentation;
    private SVMClassificationMethod svmClsMethod;
    private String alternateBinaryTargetCategory = null;

	private boolean isScorable;
    private SVMKernelTypes kernelTypes;
    /**
     * Kernel parameters default to 1.0 until set. SVMModel copies them into the kernel evaluator
     * when it is built, so they must be set before that.
     */
    private double ktGamma = 1.0;
    private double ktCoef0 = 1.0;
    private double ktDegree = 1.0;
    /**
     * When this is null, SVMModel maps case values from the predictors in order and uses the
     * coefficient form for a linear Coefficients model.
     */
    private VectorDictionary vectorDictionary;
    /**
     * List position is the machine index used in scoring, and the first entry also decides whether
     * the model carries extension data.
     */
    private List<VectorMachine> supportVectorMachines;

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public SVMRepresentation getSvmRepresentation() {
        return svmRepresentation;
    }

    public void setSvmRepresentation(SVMRepresentation svmRepresentation) {
        this.svmRepresentation = svmRepresentation;
    }

    public SVMClassificationMethod getSvmClsMethod() {
        return svmClsMethod;
    }

    public void setSvmClsMethod(SVMClassificationMethod svmClsMethod) {
        this.svmClsMethod = svmClsMethod;
    }

    public boolean isScorable() {
        return isScorable;
    }

    public void setScorable(boolean isScorable) {
        this.isScorable = isScorable;
    }

    public SVMKernelTypes getKernelTypes() {
        return kernelTypes;
    }

    public void setKernelTypes(SVMKernelTypes kernelTypes) {
        this.kernelTypes = kernelTypes;
    }

    public double getKtGamma() {
        return ktGamma;
    }

    public void setKtGamma(double ktGamma) {
        this.ktGamma = ktGamma;
    }

    public double getKtCoef0() {
        return ktCoef0;
    }

    public void setKtCoef0(double ktCoef0) {
        this.ktCoef0 = ktCoef0;
    }

    public double getKtDegree() {
        return ktDegree;
    }

    public void setKtDegree(double ktDegree) {
        this.ktDegree = ktDegree;
    }

    public VectorDictionary getVectorDictionary() {
        return vectorDictionary;
    }

    public void setVectorDictionary(VectorDictionary vectorDictionary) {
        this.vectorDictionary = vectorDictionary;
    }

    public List<VectorMachine> getSupportVectorMachines() {
        return supportVectorMachines;
    }

    public void setSupportVectorMachines(List<VectorMachine> supportVectorMachines) {
        this.supportVectorMachines = supportVectorMachines;
    }

    public String getAlternateBinaryTargetCategory() {
        return alternateBinaryTargetCategory;
    }

    public void setAlternateBinaryTargetCategory(String alternateBinaryTargetCategory) {
        this.alternateBinaryTargetCategory = alternateBinaryTargetCategory;
    }
}
