/*
 * Holds the string values of the engine's parameters, grouped by prefix. SettingParser compares
 * the strings it reads against them with equals, so a match is case-sensitive. GLESettings starts
 * from the UNKNOWN and FIXED values.
 */
package com.qualara.ac.generalizedlinear.settings;

/**
 * The values of the generalized linear engine's string parameters. The job names are those of
 * {@link com.qualara.ac.generalizedlinear.base.MapReduceJob}.
 */
public final class ParamNames {

	/**
	 * Of these significance-level values, none is referred to in the settings code here.
	 */
	public static final String ADJUSTSIGLEVEL_ENUM_BONFERRONI = "BONFERRONI";
	public static final String ADJUSTSIGLEVEL_ENUM_LSD = "LSD";
	public static final String ADJUSTSIGLEVEL_ENUM_SEQBONFERRONI = "SEQBONFERRONI";
	public static final String ADJUSTSIGLEVEL_ENUM_SEQSIDAK = "SEQSIDAK";
	public static final String ADJUSTSIGLEVEL_ENUM_SIDAK = "SIDAK";
	/**
	 * The value "NONE" is shared with EMMEANSCONTRAST_ENUM_NONE, SCALEPARAEST_ENUM_NONE and
	 * VARSELECT_RULE_ENUM_NONE, so a string alone can't tell these groups apart.
	 */
	public static final String ANALYSISTYPE_ENUM_BOTH = "BOTH";
	public static final String ANALYSISTYPE_ENUM_NONE = "NONE";
	public static final String ANALYSISTYPE_ENUM_TYPEI = "TYPE_I";
	public static final String ANALYSISTYPE_ENUM_TYPEIII = "TYPE_III";
	public static final String ASYMPCOVARMATRIX_ENUM_MODEL = "MODEL";
	public static final String ASYMPCOVARMATRIX_ENUM_ROBUST = "ROBUST";
	public static final String CONSTTYPE_ENUM_MEAN = "MEAN";
	/**
	 * The value "VALUE" is shared with TARGETREF_ENUM_VALUE.
	 */
	public static final String CONSTTYPE_ENUM_VALUE = "VALUE";
	/**
	 * A binomial distribution with no trials field makes isSingleDependentForBinomial true.
	 * SettingParser also picks it for a categorical target whose distribution is UNKNOWN, and
	 * gives it the LOGIT link when none is set.
	 */
	public static final String DIST_ENUM_BINOMIAL = "BINOMIAL";
	/**
	 * Gamma and inverse Gaussian get the POWER link when the link is UNKNOWN, and a missing
	 * linkParam then becomes -1 or -2 respectively.
	 */
	public static final String DIST_ENUM_GAMMA = "GAMMA";
	public static final String DIST_ENUM_INVER_GAUSS = "INVERSE_GAUSSIAN";
	/**
	 * The value "NEGATIVE_BINOMIAL" is the same as that of LINKFUN_ENUM_NEG_BINOMIAL.
	 */
	public static final String DIST_ENUM_NEG_BINOMIAL = "NEGATIVE_BINOMIAL";
	/**
	 * SettingParser picks this for a target that isn't categorical when the distribution is
	 * UNKNOWN. It then falls through to the IDENTITY link.
	 */
	public static final String DIST_ENUM_NORMAL = "NORMAL";
	/**
	 * Poisson, negative binomial and Tweedie all get the LOG link when the link is UNKNOWN.
	 */
	public static final String DIST_ENUM_POISSON = "POISSON";
	public static final String DIST_ENUM_TWEEDIE = "TWEEDIE";
	/**
	 * After SettingParser.parse the distribution is never this value, since UNKNOWN is replaced by
	 * BINOMIAL or NORMAL. It shares "UNKNOWN" with LINKFUN_ENUM_UNKNOWN.
	 */
	public static final String DIST_ENUM_UNKNOWN = "UNKNOWN";
	public static final String EMMEANSCONTRAST_ENUM_DEVIATION = "DEVIATION";
	public static final String EMMEANSCONTRAST_ENUM_DIFFERENCE = "DIFFERENCE";
	public static final String EMMEANSCONTRAST_ENUM_HELMERT = "HELMERT";
	public static final String EMMEANSCONTRAST_ENUM_NONE = "NONE";
	public static final String EMMEANSCONTRAST_ENUM_PAIRWISE = "PAIRWISE";
	public static final String EMMEANSCONTRAST_ENUM_POLYNOMIAL = "POLYNOMIAL";
	public static final String EMMEANSCONTRAST_ENUM_REPEATED = "REPEATED";
	public static final String EMMEANSCONTRAST_ENUM_SIMPLE = "SIMPLE";
	public static final String EMMEANSTYPE_ENUM_LINEARPREDITOR = "LINEAR_PREDICTOR";
	public static final String EMMEANSTYPE_ENUM_REPONSE = "RESPONSE";
	public static final String HESSIANMETHOD_ENUM_FISHERSCORING = "FISHER_SCORING";
	public static final String HESSIANMETHOD_ENUM_HYBRID = "HYBRID";
	public static final String HESSIANMETHOD_ENUM_NEWTONRAPHSON = "NEWTON_RAPHSON";
	public static final String LINKFUN_ENUM_COMPL_LOGLOG = "COMPLEMENTARY_LOG_LOG";
	public static final String LINKFUN_ENUM_CUMUL_CAUHIT = "CUMULATIVE_CAUCHIT";
	public static final String LINKFUN_ENUM_CUMUL_COMPL_LOGLOG = "CUMULATIVE_COMPLEMENTARY_LOG_LOG";
	public static final String LINKFUN_ENUM_CUMUL_LOGIT = "CUMULATIVE_LOGIT";
	public static final String LINKFUN_ENUM_CUMUL_NEG_LOGLOG = "CUMULATIVE_NEGATIVE_LOG_LOG";
	public static final String LINKFUN_ENUM_CUMUL_PROBIT = "CUMULATIVE_PROBIT";
	public static final String LINKFUN_ENUM_GEN_LOGIT = "GENERALIZED_LOGIT";
	/**
	 * This is the link canonicalLink returns for every distribution it doesn't list, NORMAL and
	 * any unrecognised string included.
	 */
	public static final String LINKFUN_ENUM_IDENTIFY = "IDENTITY";
	public static final String LINKFUN_ENUM_LOG = "LOG";
	public static final String LINKFUN_ENUM_LOGIT = "LOGIT";
	public static final String LINKFUN_ENUM_LOG_COMPL = "LOG_COMPLEMENT";
	public static final String LINKFUN_ENUM_NEG_BINOMIAL = "NEGATIVE_BINOMIAL";
	public static final String LINKFUN_ENUM_NEG_LOGLOG = "NEGATIVE_LOG_LOG";
	public static final String LINKFUN_ENUM_ODDS_POWER = "ODDS_POWER";
	/**
	 * When this link has no linkParam, SettingParser sets -2 for inverse Gaussian, -1 for gamma
	 * and 1.0 for every other distribution.
	 */
	public static final String LINKFUN_ENUM_POWER = "POWER";
	public static final String LINKFUN_ENUM_PROBIT = "PROBIT";
	/**
	 * After parse the link is never this value, since canonicalLink replaces it.
	 */
	public static final String LINKFUN_ENUM_UNKNOWN = "UNKNOWN";
	public static final String LL_FULL = "FULL";
	public static final String LL_KERNEL = "KERNEL";
	/**
	 * These are job names, each matching a job of the engine's MapReduceJob as the class comment
	 * states.
	 */
	public static final String MR_JOB_ADMM_COMPUTE_HESSIAN = "ADMM_COMPUTE_HESSIAN";
	public static final String MR_JOB_ADMM_DISTLINK_SELECTION = "ADMM_DISTLINK_SELECTION";
	public static final String MR_JOB_ADMM_LAMBDA_SELECTION = "ADMM_LAMBDA_SELECTION";
	public static final String MR_JOB_ADMM_LAMBDA_WARM_SELECTION = "ADMM_LAMBDA_WARM_SELECTION";
	public static final String MR_JOB_ADMM_MODEL_PREPARATION = "ADMM_MODEL_PREPARATION";
	public static final String MR_JOB_AUTO_SELECTION = "AUTO_SELECTION";
	public static final String MR_JOB_COMPUTE_INITIAL_VALUE_LARGEP = "COMPUTE_INITIAL_VALUE_LARGEP";
	public static final String MR_JOB_ESTIMATION = "ESTIMATION";
	public static final String MR_JOB_FINDLU_FOR_TWEEDIE = "FINDLU_FOR_TWEEDIE";
	public static final String MR_JOB_INITIAL_VAL = "COMPUTE_INITIAL_VALUE";
	public static final String MR_JOB_INNER_SCORE = "INNER_SCORE";
	public static final String MR_JOB_LINEAR_REG = "LINEAR_REGRESSION";
	public static final String MR_JOB_MODELSELECTION_FETCHDATA_WITHOUTSAMPLE = "MODELSELECTION_FETCHDATA_WITHOUTSAMPLE";
	public static final String MR_JOB_MODELSELECTION_PRESAMPLE = "MODELSELECTION_PRESAMPLE";
	public static final String MR_JOB_MODELSELECTION_SAMPLE = "MODELSELECTION_SAMPLE";
	public static final String MR_JOB_MODELSELECTION_SELECTION = "MODELSELECTION_SELECTION";
	public static final String MR_JOB_MODEL_PREPARATION = "MODEL_PREPARATION";
	public static final String MR_JOB_MODEL_TEST = "MODEL_TEST";
	public static final String MR_JOB_POST_DEVIANCE_PEARSON = "POST_DEVIANCE_PEARSON";
	public static final String MR_JOB_POST_ESTIMATION = "POST_ESTIMATION";
	public static final String MR_JOB_TWOWAY_WALD_USEPARALLEL = "TWOWAY_WALD_USEPARALLEL";
	public static final String MR_JOB_VARIABLE_SELECTION = "VARIABLE_SELECTION";
	public static final String SCALEPARAEST_ENUM_DEVIANCE = "DEVIANCE";
	/**
	 * This is the default of GLESettings and of SettingParser when the parameter is absent or
	 * empty; the fixed value itself defaults to 1.0.
	 */
	public static final String SCALEPARAEST_ENUM_FIXED = "FIXED";
	public static final String SCALEPARAEST_ENUM_MLE = "MLE";
	public static final String SCALEPARAEST_ENUM_NONE = "NONE";
	public static final String SCALEPARAEST_ENUM_PEARSONCHISQUARE = "PEARSON_CHISQUARE";
	/**
	 * Only an exact DESCENDING is checked; any other string, including null, gives ascending
	 * order.
	 */
	public static final String SORTORDER_ENUM_ASCENDING = "ASCENDING";
	public static final String SORTORDER_ENUM_DESCENDING = "DESCENDING";
	/**
	 * FIRST and VALUE map to their reference types, and every other string, missing included, maps
	 * to the last category.
	 */
	public static final String TARGETREF_ENUM_FIRST = "FIRST";
	public static final String TARGETREF_ENUM_LAST = "LAST";
	public static final String TARGETREF_ENUM_VALUE = "VALUE";
	public static final String VARSELECT_CRIT_ENUM_AICC = "AICC";
	public static final String VARSELECT_CRIT_ENUM_ASE = "ASE";
	public static final String VARSELECT_CRIT_ENUM_LR = "LR";
	public static final String VARSELECT_CRIT_ENUM_SCORE = "SCORE";
	public static final String VARSELECT_CRIT_ENUM_WALD = "WALD";
	public static final String VARSELECT_RULE_ENUM_CONTAINMENT = "CONTAINMENT";
	public static final String VARSELECT_RULE_ENUM_NONE = "NONE";
	public static final String VARSELECT_RULE_ENUM_SFACTOR = "SFACTOR";
	public static final String VARSELECT_RULE_ENUM_SINGLE = "SINGLE";

	/**
	 * Keeps the class from being instantiated, since all members are static constants.
	 */
	private ParamNames() {
	}
}
