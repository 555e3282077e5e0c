/*
 * Builds, once at class load, one registry of every parameter the generalized linear component
 * accepts, giving each entry a name, a default and, where present, allowed string values or
 * numeric bounds and two trailing flags. The static block fills the shared ExpectParamGenerator by
 * calling nine private helpers, grouped as fields, distribution and link, convergence, inference,
 * variable selection, interaction detection, auto model selection, other output and ADMM.
 * getSupportedParameters then returns the generator's Parameters. Every add method is private and
 * called only from the static block, so no entries are added after class initialization.
 */
package com.qualara.ac.generalizedlinear.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.math.MissingValue;

public class GLESupportedParameters {
  /**
   * Shared by every helper. It is declared above the static block because Java runs static
   * initializers in textual order; below the block, the helpers would see null.
   */
  private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
  static {
    // The helpers run exactly once, in this order, during class initialization. Because of JVM
    // class initialization, a thread that calls getSupportedParameters first waits until all nine
    // helpers have finished.
    addFieldsParams();
    addDistributionAndLinkFunParams();
    addAlgorithmConvergenceCriteriaParams();
    addInferenceSetting();
    addVarSelectionSettings();
    addDetectInterEffSettings();
    addAutoModelSelectionSettings();
    addOtherSettings();
    addADMMSettings();
  }
  
  private static void addOtherSettings() {
    // Three output toggles: only the covariance matrix output is on by default.
    supportParams.addBoolParam("outputCovMatrix",true);
    supportParams.addBoolParam("outputPMML4.0",false);
    supportParams.addBoolParam("outOriginalDatamodel",false);
  }
  
  private static void addFieldsParams() {
    //Dependent
    supportParams.addStringParam("targetField","");
    // useTrials goes with trialsField and trialsValue; trialsValue defaults to 1, with 1 as its
    // lower bound and Integer.MAX_VALUE as its upper bound.
    supportParams.addBoolParam("useTrials",false);
    supportParams.addStringParam("trialsField","");
    supportParams.addStringParam("recordIDField", "");
    supportParams.addIntParam("trialsValue",1,1,Integer.MAX_VALUE,true,false);
    // In each addStringParam with several values, the value right after the name appears again
    // among the later arguments. Here ascending is both that first value and one of the two
    // choices.
    supportParams.addStringParam("targetSortOrder",ParamNames.SORTORDER_ENUM_ASCENDING,
        ParamNames.SORTORDER_ENUM_ASCENDING,ParamNames.SORTORDER_ENUM_DESCENDING);
    // The default is LAST. targetRefLevelValue, empty by default, is the companion field for the
    // VALUE choice.
    supportParams.addStringParam("targetRefLevel",ParamNames.TARGETREF_ENUM_LAST,ParamNames.TARGETREF_ENUM_FIRST,
        ParamNames.TARGETREF_ENUM_LAST,ParamNames.TARGETREF_ENUM_VALUE);
    supportParams.addStringParam("targetRefLevelValue","");
    //Fixed
    supportParams.addStringParam("frequencyWeightField","");
    supportParams.addStringParam("regressionWeightField","");
    supportParams.addStringListParam("inputFieldList");
    supportParams.addStringParam("factorSortOrder",ParamNames.SORTORDER_ENUM_ASCENDING,
        ParamNames.SORTORDER_ENUM_ASCENDING,ParamNames.SORTORDER_ENUM_DESCENDING);
    supportParams.addStringParam("offsetField","");
    supportParams.addRealParam("offsetValue",0.0);
    supportParams.addBoolParam("intercept",true);
    supportParams.addBoolParam("effectTrans",true);
    //Effect
    ExpectParam effects = new ExpectParam("effects", new ExpectListParam(
        new ExpectStructParam(new ExpectParam("fields",
        new ExpectListParam(new ExpectStringParam(""))),new ExpectParam(
        "nestingLevels",new ExpectListParam(new ExpectIntParam())))));
    // Each element of the effects list is a struct of two lists: "fields" holds strings (default
    // empty) and "nestingLevels" holds ints.
    supportParams.addExpectParam(effects);
  }//end Fields Parameters
  
  private static void addDistributionAndLinkFunParams() {
    String normal  = ParamNames.DIST_ENUM_NORMAL;
    String binomial= ParamNames.DIST_ENUM_BINOMIAL;
    String gamma   = ParamNames.DIST_ENUM_GAMMA;
    String igamma  = ParamNames.DIST_ENUM_INVER_GAUSS;
    // This is the only distribution entry written as a literal rather than a ParamNames constant,
    // so renaming the constants leaves it as it is.
    String multiNom= "MULTINOMIAL";
    String negbinom= ParamNames.DIST_ENUM_NEG_BINOMIAL;
    String poisson = ParamNames.DIST_ENUM_POISSON;
    String tweedie = ParamNames.DIST_ENUM_TWEEDIE;
    
    // UNKNOWN is both the default and one of the nine listed values, so a request that never sets
    // distribution still holds a listed value.
    String distribution = ParamNames.DIST_ENUM_UNKNOWN;
    supportParams.addStringParam("distribution",distribution,
        normal,binomial,gamma,igamma,multiNom,negbinom,poisson,
        tweedie,ParamNames.DIST_ENUM_UNKNOWN);
    //Dist and LfLink, unknown means not initialized yet.
    String cEntLog= ParamNames.LINKFUN_ENUM_COMPL_LOGLOG;
    // The local names are labels only; what counts is the constant each one holds. For example,
    // clogit holds LINKFUN_ENUM_CUMUL_CAUHIT and clog holds LINKFUN_ENUM_CUMUL_LOGIT.
    String clogit = ParamNames.LINKFUN_ENUM_CUMUL_CAUHIT;
    String cCEntLog =  ParamNames.LINKFUN_ENUM_CUMUL_COMPL_LOGLOG;
    String clog   = ParamNames.LINKFUN_ENUM_CUMUL_LOGIT;
    String cNegLog= ParamNames.LINKFUN_ENUM_CUMUL_NEG_LOGLOG;
    String cprobit= ParamNames.LINKFUN_ENUM_CUMUL_PROBIT;
    String genLog = ParamNames.LINKFUN_ENUM_GEN_LOGIT;
    String identity= ParamNames.LINKFUN_ENUM_IDENTIFY;
    String log    = ParamNames.LINKFUN_ENUM_LOG;
    String logc   = ParamNames.LINKFUN_ENUM_LOG_COMPL;
    String logit  = ParamNames.LINKFUN_ENUM_LOGIT;
    String nb     = ParamNames.LINKFUN_ENUM_NEG_BINOMIAL;
    String negLog = ParamNames.LINKFUN_ENUM_NEG_LOGLOG;
    String oddsPow= ParamNames.LINKFUN_ENUM_ODDS_POWER;
    String power  = ParamNames.LINKFUN_ENUM_POWER;
    String probit = ParamNames.LINKFUN_ENUM_PROBIT;

    String linkFunction = ParamNames.LINKFUN_ENUM_UNKNOWN;
    // The list has seventeen values: the sixteen locals above plus UNKNOWN, which is also the
    // default.
    supportParams.addStringParam("linkFunction",linkFunction,
        cEntLog,clogit,cCEntLog,clog,cNegLog,cprobit,
        genLog,identity,log,logc,logit,nb,negLog,oddsPow, power,probit,
        ParamNames.LINKFUN_ENUM_UNKNOWN);
    
    // Both values default to MissingValue.getMissing(), so an unset value stays distinct from any
    // real number. tweedieParam also has the bounds 1.0 and 2.0 with both flags false; linkParam
    // has no bounds.
    supportParams.addRealParam("tweedieParam",MissingValue.getMissing(),1.0,2.0,false,false);
    supportParams.addRealParam("linkParam",MissingValue.getMissing());
  }//end Distribution and Link Function Parameters
  
  private static void addAlgorithmConvergenceCriteriaParams() {
    //Hessian Matrix
    String fisherScoring = ParamNames.HESSIANMETHOD_ENUM_FISHERSCORING;
    String hybrid        = ParamNames.HESSIANMETHOD_ENUM_HYBRID;
    String netRap        = ParamNames.HESSIANMETHOD_ENUM_NEWTONRAPHSON;
    // The default is hybrid, which is also one of the three choices.
    supportParams.addStringParam("hessianMethod",hybrid,
        fisherScoring,hybrid,netRap);
    //Scale Parameter
    String fixed         = ParamNames.SCALEPARAEST_ENUM_FIXED;
    String deviance      = ParamNames.SCALEPARAEST_ENUM_DEVIANCE;
    String mle           = ParamNames.SCALEPARAEST_ENUM_MLE;
    String pearsonChiSq  = ParamNames.SCALEPARAEST_ENUM_PEARSONCHISQUARE;
    // The default is fixed. scaleParaFixedValue then defaults to 1.0, with bounds 0.0 and positive
    // infinity and both flags false.
    supportParams.addStringParam("scaleParaEst",fixed,deviance,
        fixed,mle,pearsonChiSq);
    supportParams.addRealParam("scaleParaFixedValue",1.0,0.0,Double.POSITIVE_INFINITY,false,false);
    //Negative binomial parameter estimation
    supportParams.addStringParam("negBinomAncParaEst",ParamNames.SCALEPARAEST_ENUM_NONE,
        ParamNames.SCALEPARAEST_ENUM_NONE,mle,fixed);
    // negBinomAncParaEst reuses the SCALEPARAEST constants, with NONE as its default. Its fixed
    // value defaults to missing, with bounds 0.0 and positive infinity and the flags true, false.
    supportParams.addRealParam("negBinomAncFixedVal",MissingValue.getMissing(),0.0,Double.POSITIVE_INFINITY,true,false);
    //Numerical Algorithm
    supportParams.addRealListParam("paraEstInitialValues",Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY,MissingValue.getMissing());
    // maxIter defaults to 50 within 0 to 100, and nFisherIter to 1 within 1 to 20; both pass true,
    // true for the flags.
    supportParams.addIntParam("maxIter",50,0,100,true,true);
    supportParams.addIntParam("nFisherIter",1,1,20,true,true);
    // Of the three criterion switches, only the parameter criterion is on by default. Each switch
    // has a tolerance below (1e-6, 1e-6 and 1e-4), all bounded by 0.0 and 1.0, and an
    // absolute-change flag that defaults to true.
    supportParams.addBoolParam("useParamCriterion",true);
    supportParams.addBoolParam("useHessianCriterion",false);
    supportParams.addBoolParam("useObjFunCriterion",false);
    supportParams.addRealParam("objFunConverCrit",1e-6,0.0,1.0,false,false);
    supportParams.addRealParam("paramConverCrit",1e-6,0.0,1.0,false,false);
    supportParams.addRealParam("hessianConverCrit",1e-4,0.0,1.0,false,false);
    supportParams.addBoolParam("objFunAbsChange",true);
    supportParams.addBoolParam("paramAbsChange", true);
    supportParams.addBoolParam("hessianAbsChange",true);
    supportParams.addIntParam("maxStepHalving",5,1,20,true,true);
    supportParams.addIntParam("iterHistoryPrintInterval",1,1,Integer.MAX_VALUE,true,true);
    // The singularity tolerance defaults to 1e-12, within 0.0 and 1.0.
    supportParams.addRealParam("testSingTol",1e-12,0.0,1.0,false,false);
    //Starting Point
    supportParams.addIntParam("startingIter",20,0,Integer.MAX_VALUE,true,true);
    // randomSeed is a plain int with no bounds, defaulting to 123456; useRandomSeed defaults to
    // true.
    supportParams.addIntParam("randomSeed",123456);
    supportParams.addBoolParam("useRandomSeed",true);
  }//end Algorithm Convergence Criteria Parameters
  
  private static void addInferenceSetting() {
    // CILevel uses a 0 to 100 scale and defaults to 95.0. LLType defaults to LL_FULL, with
    // LL_KERNEL as the other choice.
    supportParams.addRealParam("CILevel",95.0,0.0,100.0,false,false);
    supportParams.addStringParam("LLType",ParamNames.LL_FULL,ParamNames.LL_FULL,ParamNames.LL_KERNEL);
    String typeI = ParamNames.ANALYSISTYPE_ENUM_TYPEI;
    String iii = ParamNames.ANALYSISTYPE_ENUM_TYPEIII;
    String none = ParamNames.ANALYSISTYPE_ENUM_NONE;
    // analysisType defaults to Type III, out of four choices that include BOTH and NONE.
    supportParams.addStringParam("analysisType",iii,typeI,
        iii,ParamNames.ANALYSISTYPE_ENUM_BOTH,none);
    supportParams.addBoolParam("autoComputeEMMEANS", false);
    ExpectParam emmeans = new ExpectParam("EMMEANS",new ExpectListParam(
      new ExpectStructParam(
        new ExpectParam("EMMEANSType", new ExpectStringParam(
            ParamNames.EMMEANSTYPE_ENUM_REPONSE,ParamNames.EMMEANSTYPE_ENUM_LINEARPREDITOR,
            ParamNames.EMMEANSTYPE_ENUM_REPONSE)),
        new ExpectParam("EMMEANSTerms", new ExpectStructParam(
            new ExpectParam("fields", new ExpectListParam(new ExpectStringParam(""))),
            new ExpectParam("compare", new ExpectListParam(new ExpectStringParam(""))),
            new ExpectParam("Contrast",new ExpectStringParam(
                ParamNames.EMMEANSCONTRAST_ENUM_NONE,ParamNames.EMMEANSCONTRAST_ENUM_DEVIATION,
                ParamNames.EMMEANSCONTRAST_ENUM_DIFFERENCE,ParamNames.EMMEANSCONTRAST_ENUM_HELMERT,
                ParamNames.EMMEANSCONTRAST_ENUM_NONE,ParamNames.EMMEANSCONTRAST_ENUM_PAIRWISE,
                ParamNames.EMMEANSCONTRAST_ENUM_POLYNOMIAL,ParamNames.EMMEANSCONTRAST_ENUM_REPEATED,
                ParamNames.EMMEANSCONTRAST_ENUM_SIMPLE)),
            new ExpectParam("referCateg", new ExpectStringParam(""))
        )),
        //Continuous variables
        new ExpectParam("EMMEANSContVar",new ExpectListParam(new ExpectStructParam(
          new ExpectParam("field", new ExpectStringParam("")),
          new ExpectParam("ConstType", new ExpectStringParam(ParamNames.CONSTTYPE_ENUM_MEAN,
              ParamNames.CONSTTYPE_ENUM_MEAN,ParamNames.CONSTTYPE_ENUM_VALUE)),
          new ExpectParam("value",new ExpectRealParam(Double.NaN))
        ))),
        //adjustment for multiple comparisons: least significant difference
        //(equivalent to no adjustment)
        new ExpectParam("adjustSigLevel",new ExpectStringParam(
                ParamNames.ADJUSTSIGLEVEL_ENUM_LSD,ParamNames.ADJUSTSIGLEVEL_ENUM_BONFERRONI,
                ParamNames.ADJUSTSIGLEVEL_ENUM_LSD,ParamNames.ADJUSTSIGLEVEL_ENUM_SEQBONFERRONI,
                ParamNames.ADJUSTSIGLEVEL_ENUM_SEQSIDAK,ParamNames.ADJUSTSIGLEVEL_ENUM_SIDAK))
      )
    ));
    // Each EMMEANS element is a struct with four parts. EMMEANSType defaults to REPONSE.
    // EMMEANSTerms holds string lists "fields" and "compare", a Contrast that defaults to NONE out
    // of eight, and a string referCateg. EMMEANSContVar is a list of structs, each with a field, a
    // ConstType that defaults to MEAN, and a value that defaults to NaN. adjustSigLevel defaults
    // to LSD out of five choices.
    supportParams.addExpectParam(emmeans);
    // The asymptotic covariance matrix setting defaults to MODEL, with ROBUST as the alternative.
    supportParams.addStringParam("asympCovarMatrix",
        ParamNames.ASYMPCOVARMATRIX_ENUM_MODEL, ParamNames.ASYMPCOVARMATRIX_ENUM_MODEL,
        ParamNames.ASYMPCOVARMATRIX_ENUM_ROBUST);
    supportParams.addBoolParam("printLMatrix", false);
    
    // jobType lists twenty-two job constants and defaults to MODEL_PREPARATION. A new job constant
    // in ParamNames is among the allowed values only once it is added to this list.
    supportParams.addStringParam("jobType",ParamNames.MR_JOB_MODEL_PREPARATION,
        ParamNames.MR_JOB_MODEL_PREPARATION,
        ParamNames.MR_JOB_INITIAL_VAL,
        ParamNames.MR_JOB_ESTIMATION,
        ParamNames.MR_JOB_LINEAR_REG,
        ParamNames.MR_JOB_POST_ESTIMATION,
        ParamNames.MR_JOB_POST_DEVIANCE_PEARSON,
        ParamNames.MR_JOB_INNER_SCORE,
        ParamNames.MR_JOB_MODEL_TEST,
        ParamNames.MR_JOB_MODELSELECTION_PRESAMPLE,
        ParamNames.MR_JOB_MODELSELECTION_SAMPLE,
        ParamNames.MR_JOB_MODELSELECTION_SELECTION,
        ParamNames.MR_JOB_MODELSELECTION_FETCHDATA_WITHOUTSAMPLE,
        ParamNames.MR_JOB_FINDLU_FOR_TWEEDIE,
        ParamNames.MR_JOB_ADMM_LAMBDA_SELECTION,
        ParamNames.MR_JOB_ADMM_DISTLINK_SELECTION,
        ParamNames.MR_JOB_VARIABLE_SELECTION,
        ParamNames.MR_JOB_AUTO_SELECTION,
        ParamNames.MR_JOB_ADMM_MODEL_PREPARATION,
        ParamNames.MR_JOB_ADMM_COMPUTE_HESSIAN,
        ParamNames.MR_JOB_ADMM_LAMBDA_WARM_SELECTION,
        ParamNames.MR_JOB_COMPUTE_INITIAL_VALUE_LARGEP,
        ParamNames.MR_JOB_TWOWAY_WALD_USEPARALLEL);
    
    supportParams.addBoolParam("printGEF",false);
    supportParams.addBoolParam("printExpParam",false);
    supportParams.addBoolParam("printCorrelationMatrix",false);
    // plotCutPointNum defaults to 19 within 5 to 100, and plotMaxFacBinNum to 100 within 40 to
    // 10000. numOfExportedOutlier has no bounds.
    supportParams.addIntParam("plotCutPointNum",19,5,100,true,true);
    supportParams.addIntParam("plotMaxFacBinNum",100,40,10000,true,true);
    supportParams.addIntParam("numOfExportedOutlier",100);
    
    // The strings come from name() on the enum, so renaming a CritProbSelType constant changes
    // which string is accepted here.
    supportParams.addStringParam("criticalProbType", 
        CritProbSelType.USER_SPECIFIED.name(),
        CritProbSelType.USER_SPECIFIED.name(),
        CritProbSelType.GMEAN.name(),
        CritProbSelType.FMEASURE.name());
    // criticalProbVal defaults to 0.5 within 0.0 and 1.0. Unlike most real entries here, both of
    // its flags are true.
    supportParams.addRealParam("criticalProbVal", 0.5, 0.0, 1.0, true, true);
    supportParams.addIntParam("rocProbMaxNum", 400);
    supportParams.addBoolParam("conductRocCurve", true);
    supportParams.addBoolParam("conductTrendAnalysis", true);
    supportParams.addBoolParam("conductInflOutliers", true);
    supportParams.addBoolParam("conductDiagPlot", true);
    // The default of 20 is equal to the lower bound.
    supportParams.addIntParam("plotBinThreshold",20,20,Integer.MAX_VALUE,true,true);
  }//end Inference Setting Parameters
  
  private static void addVarSelectionSettings() {
    // preselection of cases
    supportParams.addIntParam("sampleThres", 20000, 1, Integer.MAX_VALUE, true, false);
    // Together with sampleThres (default 20000), the simple and stratified sample sizes default to
    // 10000 and 20000; all three have a lower bound of 1.
    supportParams.addIntParam("simpleSampleSize", 10000, 1, Integer.MAX_VALUE, true, false);
    supportParams.addIntParam("stratifiedSampleSize", 20000, 1, Integer.MAX_VALUE, true, false);

    
    // forward stepwise selection of effects
    supportParams.addBoolParam("useVariableSelection", false);
    // Both switches are off by default, so the settings below take effect only when a caller turns
    // one on.
    supportParams.addBoolParam("detectTwoWayInteraction", false);
    // Entry and removal criteria share LR, AICC and ASE. Entry defaults to SCORE and removal to
    // WALD, and each of those two appears only on its own side.
    supportParams.addStringParam("varSelectCritIn",
        ParamNames.VARSELECT_CRIT_ENUM_SCORE, 
        ParamNames.VARSELECT_CRIT_ENUM_SCORE,
        ParamNames.VARSELECT_CRIT_ENUM_LR,
        ParamNames.VARSELECT_CRIT_ENUM_AICC,
        ParamNames.VARSELECT_CRIT_ENUM_ASE);
    supportParams.addStringParam("varSelectCritOut",
        ParamNames.VARSELECT_CRIT_ENUM_WALD, 
        ParamNames.VARSELECT_CRIT_ENUM_WALD,
        ParamNames.VARSELECT_CRIT_ENUM_LR,
        ParamNames.VARSELECT_CRIT_ENUM_AICC,
        ParamNames.VARSELECT_CRIT_ENUM_ASE);
    supportParams.addRealParam("effectEntryTol", 0.0001, 0.0, 1.0, false, false);
    // FStatCritIn defaults to 0.05 and FStatCritOut to 0.1, both bounded by 0.0 and 1.0.
    supportParams.addRealParam("FStatCritIn", 0.05, 0.0, 1.0, false, false);
    supportParams.addRealParam("FStatCritOut", 0.1, 0.0, 1.0, false, false);
    // Both limits default to 0, which is also their lower bound.
    supportParams.addIntParam("varSelectMaxEffect", 0, 0, Integer.MAX_VALUE, true, false);
    supportParams.addIntParam("varSelectMaxStep", 0, 0, Integer.MAX_VALUE, true, false);
    // The rule defaults to NONE, out of four choices.
    supportParams.addStringParam("varSelectRule",
        ParamNames.VARSELECT_RULE_ENUM_NONE,
        ParamNames.VARSELECT_RULE_ENUM_NONE,
        ParamNames.VARSELECT_RULE_ENUM_CONTAINMENT,
        ParamNames.VARSELECT_RULE_ENUM_SFACTOR,
        ParamNames.VARSELECT_RULE_ENUM_SINGLE);
  }

  // detect interaction effects
  private static void addDetectInterEffSettings() {
    // The inner and outer iteration limits default to 5 and 100, and the stop tolerance to 1.0e-6.
    // The remaining thresholds default to 100, 20 and 5000, each with a lower bound of 1.
    supportParams.addIntParam("interEffMaxInnerIters", 5, 1, Integer.MAX_VALUE, true, false);
    supportParams.addIntParam("interEffMaxOuterIters", 100, 1, Integer.MAX_VALUE, true, false);
    supportParams.addRealParam("interEffDetecStopTol", 1.0e-6, 0.0, 1.0, false, false);
    supportParams.addRealParam("llRatioTestSigLevel", 0.05, 0.0, 1.0, false, false);
    supportParams.addIntParam("interEffConductThres", 100, 1, Integer.MAX_VALUE, true, false);
    supportParams.addIntParam("interEffSelectThres", 20, 1, Integer.MAX_VALUE, true, false);
    supportParams.addIntParam("maxParamNum", 5000, 1, Integer.MAX_VALUE, true, false);
  }
  
  // auto model selection
  private static void addAutoModelSelectionSettings() {
    // The stop tolerance defaults to 1.0e-4 within 0.0 and 1.0; the iteration limit defaults to 2.
    supportParams.addRealParam("autoDetecStopTol", 1.0e-4, 0.0, 1.0, false, false);
    supportParams.addIntParam("autoDetecMaxIter", 2, 1, Integer.MAX_VALUE, true, false);
    // m3 and m4 default to 100 and 20, the same defaults as interEffConductThres and
    // interEffSelectThres.
    supportParams.addIntParam("m3", 100, 1, Integer.MAX_VALUE, true, false);
    supportParams.addIntParam("m4", 20, 1, Integer.MAX_VALUE, true, false);
  }

  private static void addADMMSettings() {
    // The default of 5000 matches maxParamNum. This entry passes false, false for its flags,
    // unlike the other int entries that have a lower bound of 1.
    supportParams.addIntParam("largePThreshold", 5000, 1, Integer.MAX_VALUE, false, false);
    // The method names are string literals rather than ParamNames constants; LASSO is the default
    // out of four.
    supportParams.addStringParam("variableSelectionMethod","LASSO", "LASSO", "RIDGE", "ELASTIC_NET", "FORWARD_STEPWISE");
    supportParams.addBoolParam("userSpecPenaltyParams", false);
    // All three lambda values default to 1.0. Their upper bound is Double.MAX_VALUE, not the
    // infinity used by other real entries.
    supportParams.addRealParam("lambda", 1.0, 0.0, Double.MAX_VALUE, true, false);
    supportParams.addRealParam("lambda1", 1.0, 0.0, Double.MAX_VALUE, true, false);
    supportParams.addRealParam("lambda2", 1.0, 0.0, Double.MAX_VALUE, true, false);
    supportParams.addBoolParam("lambdaWarmSelection", true);
    // The number of lambda search points defaults to 5, within 1 to 1000.
    supportParams.addIntParam("numOfLambdaSearchPoints", 5, 1, 1000, true, true);
  }
  
  /**
   * Returns what the generator builds from the entries the static block added. The class is
   * already fully initialized by the time this method runs.
   */
  public static Parameters getSupportedParameters() {
    return supportParams.getParameters();
  }
}
