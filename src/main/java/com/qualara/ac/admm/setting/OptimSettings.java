package com.qualara.ac.admm.setting;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.analyticframework.api.parameters.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of an ADMM estimation, read from the parameters by {@link ParametersParser}.
 */
public class OptimSettings {

	/** How the mappers solve their block's problem. */
	public enum OptimizationMethod {
		/** Newton-Raphson steps on the value, gradient and Hessian that the client gives */
		Automatic,
		/** the client solves the block's problem itself */
		ClientDefined
	}

	/** The penalty on the global parameters. */
	public enum PenaltyType {
		NoPenalty, L1Regularization, L2Regularization, ElasticNet, GroupLasso
	}

	/** Which residuals must be small for the outer iterations to stop. */
	public enum OuterOptimConvergenceType {
		Both, PrimalResidual, DualResidual
	}

	int numberOfParameters = 1;
	OptimizationMethod optimizationMethod = OptimizationMethod.Automatic;
	PenaltyType penaltyType = PenaltyType.NoPenalty;
	double lambda = 1.0;
	double lambda1 = 1.0;
	double lambda2 = 1.0;
	List<Integer> penaltyGroupStarts = new ArrayList<Integer>();
	List<Integer> noPenaltyGroupStarts = new ArrayList<Integer>();
	double rho = 1.0;
	boolean isRhoFixed = true;
	double paramMu = 10.0;
	double tauIncr = 2.0;
	double tauDecr = 2.0;
	int maxNumOfOuterIters = 20;
	int maxNumOfInnerIters = 100;
	double epsilonAbsolute = 1e-4;
	double epsilonRelative = 1e-2;
	double epsilonP = 1e-4;
	double compTol = 1e-12;
	boolean fastADMM = true;
	boolean exportIterHistory = false;
	String containerEntryName = "admmOutput.json";
	OuterOptimConvergenceType outerOptimConvergenceType = OuterOptimConvergenceType.Both;
	/** the parameters the settings were read from, which carry rho to the mappers */
	MutableParameters parameters = null;

	public int getNumberOfParameters() {
		return numberOfParameters;
	}

	public OptimizationMethod getOptimizationMethod() {
		return optimizationMethod;
	}

	public PenaltyType getPenaltyType() {
		return penaltyType;
	}

	public double getLambda() {
		return lambda;
	}

	public double getLambda1() {
		return lambda1;
	}

	public double getLambda2() {
		return lambda2;
	}

	/**
	 * @return the first parameter of each penalty group in ascending order; empty when every
	 *         parameter is a group of its own
	 */
	public List<Integer> getPenaltyGroupStarts() {
		return penaltyGroupStarts;
	}

	/** @return the first parameters of the groups that are not penalized */
	public List<Integer> getNoPenaltyGroupStarts() {
		return noPenaltyGroupStarts;
	}

	public double getRho() {
		return rho;
	}

	/**
	 * Sets rho, also in the parameters the settings were read from, so the next plan's mappers use
	 * it.
	 */
	public void setRho(double rho) {
		this.rho = rho;
		if (parameters != null) {
			parameters.setParameter(Parameter.makeRealParam("rho", rho));
		}
	}

	public boolean getIsRhoFixed() {
		return isRhoFixed;
	}

	public double getParamMu() {
		return paramMu;
	}

	public double getTauIncr() {
		return tauIncr;
	}

	public double getTauDecr() {
		return tauDecr;
	}

	public int getMaxNumOfOuterIters() {
		return maxNumOfOuterIters;
	}

	public int getMaxNumOfInnerIters() {
		return maxNumOfInnerIters;
	}

	public double getEpsilonAbsolute() {
		return epsilonAbsolute;
	}

	public double getEpsilonRelative() {
		return epsilonRelative;
	}

	public double getEpsilonP() {
		return epsilonP;
	}

	public double getCompTol() {
		return compTol;
	}

	public boolean getFastADMM() {
		return fastADMM;
	}

	public boolean getFlagOfExportIterHistory() {
		return exportIterHistory;
	}

	public String getContainerEntryName() {
		return containerEntryName;
	}

	public OuterOptimConvergenceType getOuterOptimConvergenceType() {
		return outerOptimConvergenceType;
	}
}
