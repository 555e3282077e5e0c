/*
 * Declares, in one static table, every parameter the ADMM component accepts, with its default and
 * limits. A static initializer fills a single shared ExpectParamGenerator once, when the class is
 * first loaded, and getSupportedParameters hands out the Parameters built from it. The
 * declarations are grouped by concern: the client mapper, penalties, rho adaptation, convergence
 * tests, LBFGS, line search and separation checks.
 */
package com.qualara.ac.admm.setting;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * ADMM supported parameters
 */
public class SupportedParameters {

	/**
	 * Private and written only inside the static block below, so the declared set is fixed once
	 * class loading completes; adding a parameter means adding a call in that block.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	static {
		//client module setting
		supportParams.addStringParam("clientModuleID", "");
		// Both client IDs default to an empty string, and MapperAgent rejects an empty value for
		// either one with a missing-parameter error, so in practice both must be supplied even
		// though they have defaults.
		supportParams.addStringParam("clientMapperComponentID", "");
		
		//objective function
		supportParams.addStringParam("objectiveFunction", "Analytic");
		
		//penalty function
		supportParams.addStringParam("penaltyFunction", "None");  
		supportParams.addIntListParam("penaltyGroupStartingParams", -1, Integer.MAX_VALUE, -1);
		supportParams.addIntListParam("noPenaltyGroupStartingParams", -1, Integer.MAX_VALUE, -1);
		
		// rho and its adaptation
		supportParams.addRealParam("rho", Double.valueOf(1.0), Double.valueOf(0), Double.valueOf(Double.POSITIVE_INFINITY), false, false);
		supportParams.addBoolParam("ifRhoFixed", true);
		supportParams.addRealParam("paramMu", Double.valueOf(10.0), Double.valueOf(0), Double.valueOf(Double.POSITIVE_INFINITY), true, false);
		supportParams.addRealParam("tauIncr", Double.valueOf(2.0), Double.valueOf(0), Double.valueOf(Double.POSITIVE_INFINITY), false, false);
		supportParams.addRealParam("tauDecr", Double.valueOf(2.0), Double.valueOf(0), Double.valueOf(Double.POSITIVE_INFINITY), false, false);
		
		// control the regularization parameter
		supportParams.addRealParam("lambda", Double.valueOf(1.0), Double.valueOf(0), Double.valueOf(Double.POSITIVE_INFINITY), true, false);
		
		// for sparse group lasso
		supportParams.addRealParam("lambda1", Double.valueOf(1.0), Double.valueOf(0), Double.valueOf(Double.POSITIVE_INFINITY), true, false);
		supportParams.addRealParam("lambda2", Double.valueOf(1.0), Double.valueOf(0), Double.valueOf(Double.POSITIVE_INFINITY), true, false);
	
		//initial parameters
		supportParams.addBoolParam("ifSetInitialParams", false);
		supportParams.addRealListParam("initialParameters", Double.valueOf(Double.NEGATIVE_INFINITY), Double.valueOf(Double.POSITIVE_INFINITY), 0.0);
		supportParams.addBoolParam("ifSetInitRedundancyInfo", false);
		supportParams.addBooleanListParam("initRedundancyInfo", true);
		
		//optimization method
		supportParams.addStringParam("optimizationMethod", "Automatic");
		
		//number of parameters
		supportParams.addIntParam("numOfParameters", 1, 0, Integer.MAX_VALUE, false, false);
		
		// convergence criterion for penalty functions
		// for ADMM, penalized iterates
		supportParams.addStringParam("outerOptimConvergenceType", "Both");
		//more for ADMM
		supportParams.addIntParam("maxNumOfOuterIterations", 20, 0, 100);
		// for only penalized iterations
		supportParams.addRealParam("epsilonAbs", Double.valueOf(10e-5), Double.valueOf(0), Double.valueOf(1.0), false, false);
		// Java reads 10e-3 as 0.01 and the 10e-5 above as 0.0001, because the literal means ten
		// times the power of ten, not one times it.
		supportParams.addRealParam("epsilonRel", Double.valueOf(10e-3), Double.valueOf(0), Double.valueOf(1.0), false, false);
		supportParams.addIntParam("maxNumOfInnerIterations", 100, 0, 200);	
		supportParams.addIntParam("maxNumOfInnerIterations4LBFGS", 500, 0, 1000);
		
		// convergence criterion for analytic iterations
		supportParams.addBoolParam("checkObjFunCrit", false);
		supportParams.addBoolParam("checkParamCrit", true);
		supportParams.addBoolParam("checkHessianCrit", false);
		
		// Criteria epsilons
		supportParams.addRealParam("epsilonF", Double.valueOf(10e-5), Double.valueOf(0), Double.valueOf(1.0), false, false);
		supportParams.addRealParam("epsilonP", Double.valueOf(10e-5), Double.valueOf(0), Double.valueOf(1.0), false, false);
		supportParams.addRealParam("epsilonH", Double.valueOf(10e-5), Double.valueOf(0), Double.valueOf(1.0), false, false);
		supportParams.addStringParam("objFunCriteriaChangeType", "Absolute");
		supportParams.addStringParam("paramCriteriaChangeType", "Absolute");
		supportParams.addStringParam("hessianCriteriaChangeType", "Absolute");
		
		// for LBFGS
		supportParams.addIntParam("lenthOfUpdateHistory4LBFGS", 5, 1, 20);
		// By the same reading, 10e-13 evaluates to 1.0e-12, and the 10e-5 epsilons just above
		// evaluate to 0.0001.
		supportParams.addRealParam("compTol", Double.valueOf(10e-13), Double.valueOf(0), Double.valueOf(1.0), false, false);
		
		//fast ADMM or not
		supportParams.addBoolParam("fastADMM", true);
		
		//line search arguments
		supportParams.addIntParam("maxNumOfLineSearchIterations", 20, 0, 100);		
		supportParams.addStringParam("lineSearchMethod", "Cubic-inter");	
		supportParams.addStringParam("lineSearchTermRule", "Wolfe");
		supportParams.addIntParam("maxStepHalvings", 5, 1, 20);	
		supportParams.addRealParam("initStepInLineSearch", Double.valueOf(1.0), Double.valueOf(0), Double.valueOf(5e3), false, true);
		// Unlike most real parameters here, this call passes no trailing boolean flags; its
		// default of 4e3 is 4000, which lies between 2e3 (2000) and 5e3 (5000).
		supportParams.addRealParam("upperBoundInLineSearch", Double.valueOf(4e3), Double.valueOf(2e3), Double.valueOf(5e3));
		supportParams.addBoolParam("allSHValues", false);
		supportParams.addRealParam("lineSearchTau", Double.valueOf(0.5), Double.valueOf(0), Double.valueOf(1.0), false, false);
		
		//check separation settings		
		supportParams.addBoolParam("ifCheckingForSeparation", false);					
		supportParams.addStringParam("checkForSeparationOperations", "Both");
		// The default of 20 is the same number as the last limit passed in this call.
		supportParams.addIntParam("startIterForCS", 20, 1, 20);
		supportParams.addRealParam("completeSepTol", Double.valueOf(0.01), Double.valueOf(0), Double.valueOf(1.0), false, false);
		supportParams.addRealParam("quasiSepCholDiagTol", Double.valueOf(3.16e-14), Double.valueOf(0), Double.valueOf(1.0), false, false);
		supportParams.addRealParam("quasiMin", Double.valueOf(0.001), Double.valueOf(0), Double.valueOf(1.0), false, false);
		supportParams.addRealParam("quasiMax", Double.valueOf(0.99), Double.valueOf(0), Double.valueOf(1.0), false, false);
				
		supportParams.addBoolParam("ifExportsIterHistory", false);
		
		supportParams.addRealParam("denomIncr", Double.valueOf(1e-6), Double.valueOf(0), Double.valueOf(1.0), false, false);
		
		supportParams.addRealParam("lineSearchZeta", Double.valueOf(0.1), Double.valueOf(0), Double.valueOf(1.0), false, false);
		
		// threshold for large group models
		supportParams.addIntParam("threshold4LargeP", 5000, 1, Integer.MAX_VALUE);
		
		// Declared as an ExpectStructParam rather than a scalar: MapperAgent casts this entry's
		// value to StructParamValue and copies each member Parameter into the parameters of its
		// client mapper component c1, so the struct's members are not described in this table and
		// pass straight through to the client.
		supportParams.addExpectParam(new ExpectParam("clientParameter", new ExpectStructParam(), true));
		
		// Default name of the container entry, given as a plain string.
		supportParams.addStringParam("containerEntryName", "admmOutput.json");
	}
	
	/**
	 * Java runs the static block before this method can execute, so the generator is fully filled
	 * before any caller reads it, and every call reflects the same declarations.
	 */
	public static Parameters getSupportedParameters(){
		return supportParams.getParameters();
	}
}
