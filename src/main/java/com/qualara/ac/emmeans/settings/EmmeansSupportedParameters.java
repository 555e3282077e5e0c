/*
 * Declares the parameter schema for estimated marginal means, built once in a static block and
 * exposed through getSupportedParameters. The emmeans list holds structs whose keys are
 * EMMEANSType, EMMEANSTerms, EMMEANSContVar and adjustSigLevel. These match the names that
 * EmmeansSettings reads.
 */
package com.qualara.ac.emmeans.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.acregres.ContrastType;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Supported parameters for Estimate Marginal Means.
 */
public class EmmeansSupportedParameters {
	
	/**
	 * Shared generator that collects the expected parameters; the static block fills it when the
	 * class loads.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
//		EM Means
		ExpectParam emmeans = new ExpectParam( "emmeans", 
			new ExpectListParam( new ParamValue[]{
			//Struct, one of the term 
				new ExpectStructParam(
					//Type
					new ExpectParam("EMMEANSType", new ExpectStringParam(EmmeansType.RESPONSE.toString(), EmmeansType.allStringValues())),
					//EMMEANS terms
					new ExpectParam("EMMEANSTerms", new ExpectStructParam(
							//fields
							new ExpectParam("fields", new ExpectListParam( new ParamValue[]{
									//field string
									new ExpectStringParam("")
								})
							),
							//compare
							new ExpectParam("compare", new ExpectListParam( new ParamValue[]{
									//field string
									new ExpectStringParam("")
								})
							),
							//contrast
							new ExpectParam("contrast", new ExpectStringParam(ContrastType.NONE.toString(), ContrastType.allStringValues())),
							new ExpectParam("referCateg", new ExpectStringParam(""))
						)	
					), 
					//overlap or covariate
					new ExpectParam("EMMEANSContVar", new ExpectListParam( new ParamValue[]{
							new ExpectStructParam( 
									new ExpectParam("field", new ExpectStringParam("")),
									new ExpectParam("constType", new ExpectStringParam(ConstantType.MEAN.toString(), ConstantType.allStringValues())),
									new ExpectParam("value", new ExpectRealParam(Double.NaN))
							)
						})
						
					),
					new ExpectParam("adjustSigLevel", new ExpectStringParam(PAdjustType.LSD.toString(), PAdjustType.allStringValues()))
				)
			})
		);
		// Defaults are EMMEANSType RESPONSE, contrast NONE, constType MEAN, value NaN and
		// adjustSigLevel LSD. Each enum's allStringValues is passed as the choices for its string.
		// The fields, compare, referCateg and field entries default to empty strings.
		supportParams.addExpectParam(emmeans);
	
	}
	
	/**
	 * EmmeansComponent passes this schema to its descriptor.
	 */
	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
	
	
}
