/*
 * Reads the emmeans parameter list into one EmmeansSpec per entry, checking each field against the
 * variable list as it goes. For each entry it sets the scale and p-value adjustment. It then takes
 * the categorical factors, compare factors and reference category from EMMEANSTerms, and the
 * covariates with their fixed values from EMMEANSContVar. A failed check throws an ACException
 * with a message from Messages, and getEmmeansSetting returns the specs built by the last call.
 */
package com.qualara.ac.emmeans.settings;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.ContrastType;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.emmeans.calculation.EmmeansSpec;
import com.qualara.ac.emmeans.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Estimated MarginalMeans Settings.
 *
 */

public class EmmeansSettings extends RegSettings {

	private static final long serialVersionUID = 8969236701029833246L;

	public VarList varList = null; 
	
	/**
	 * Null until parseAndValidateParams runs; each call replaces it with a fresh list.
	 */
	private List<EmmeansSpec> emmeansSettingList = null;
	
	public void parseAndValidateParams(Parameters parameters, VarList varList){
			
			this.emmeansSettingList = new ArrayList<EmmeansSpec>();
			

			// Factors and Factor Interactions
			ListParamValue emmeansParam   = (ListParamValue)parameters.getParameter("emmeans").getValue();
			Iterator<ParamValue> iter = emmeansParam.iterator();
			while (iter.hasNext()) {
				EmmeansSpec emmSpec = new EmmeansSpec();

				StructParamValue emmeansVal = (StructParamValue) iter.next();
				StringParamValue emTypeParam   =  (StringParamValue)emmeansVal.get("EMMEANSType").getValue();
				EmmeansType emmType      = EmmeansType.fromString(emTypeParam.getValue());
				
				// Only RESPONSE keeps the original scale; every other type uses the transformed
				// scale.
				ScaleType scaleType = emmType == EmmeansType.RESPONSE? ScaleType.ORIGINAL : ScaleType.TRANSFORMED;
				
				emmSpec.setScaleType(scaleType);
				
				
				//p adjust
				StringParamValue adjustSigLevelPara   =  (StringParamValue)emmeansVal.get("adjustSigLevel").getValue();
				PAdjustType adjType      = PAdjustType.fromString(adjustSigLevelPara.getValue());
				emmSpec.setPAdjust(adjType);
				
				//EMMEANSTerm 
				if(emmeansVal.get("EMMEANSTerms")!=null){
					StructParamValue emmTermsParam   =  (StructParamValue)emmeansVal.get("EMMEANSTerms").getValue();
					
					
					StringParamValue constrastParam   =  (StringParamValue)emmTermsParam.get("contrast").getValue();
					ContrastType constrastType      = ContrastType.fromString(constrastParam.getValue());
					
					emmSpec.setContrastType(constrastType);
					//fields              
					ListParamValue   fieldsParam       = (ListParamValue)emmTermsParam.get("fields").getValue();
					ArrayList<Integer> fieldInds = new ArrayList<Integer> ();
					ArrayList<Integer> compInds = new ArrayList<Integer> ();
					Iterator<ParamValue> fieldsIter = fieldsParam.iterator();
					// Empty names are skipped and duplicates are kept once, in first-seen order;
					// for example, fields A, empty, B, A give the indexes of A and B.
					while(fieldsIter.hasNext()){
						String field = ((StringParamValue)(fieldsIter.next())).getValue();
						if(field.equals("")){
							continue;
						}
						int fieldInd = varList.indexOf(field);
						if(fieldInd==-1){
							throw new ACException(Messages.SETTING_FIELD_NOTFOUND,"EMMEANSTerms",field);
						}
						else{
							// A field that is in the variable list but is not an input gets the
							// same not-found message as an unknown name; a continuous field is
							// rejected separately.
							if(!this.isInList(fieldInd, varList.indexesOfInputs())){
								throw new ACException(Messages.SETTING_FIELD_NOTFOUND,"EMMEANSTerms",field);
							}
							if(!varList.getVar(fieldInd).isCategorical()){
								throw new ACException(Messages.SETTING_EMMEANS_EMTERMS_FIELD,field);
								
							}
							if(!this.isInList(fieldInd, fieldInds)){
								fieldInds.add(fieldInd);
							}
						}
						
					}
					// Compare fields are read only when a contrast is set; each must already be
					// one of the chosen factors, and duplicates are dropped.
					if(constrastType!=ContrastType.NONE){
						//compare
						ListParamValue   compParam       = (ListParamValue)emmTermsParam.get("compare").getValue();
						Iterator<ParamValue> compIter = compParam.iterator();
						while(compIter.hasNext()){
							String field = ((StringParamValue)(compIter.next())).getValue();
							if(field.equals("")){
								continue;
							}
							int compInd = varList.indexOf(field);
							if(compInd==-1){
								throw new ACException(Messages.SETTING_FIELD_NOTFOUND,"EMMEANSTerms",field);
							}
							else{
								
								if(!this.isInList(compInd, fieldInds)){
									throw new ACException(Messages.SETTING_EMMEANS_COMPARE_WRONG,field);
								}
								if(!this.isInList(compInd, compInds)){
									compInds.add(compInd);
								}
							}
							
						}
					}
					
					
					
					// With one factor, that factor is also the compare factor for any contrast;
					// with no factors, nothing is added to the spec.
					if(fieldInds.size()==1){
						if(constrastType==ContrastType.SIMPLE){
							//refCateg
							StringParamValue referCatParam   =  (StringParamValue)emmTermsParam.get("referCateg").getValue();
							Variable var = varList.getVar(fieldInds.get(0));
							DataVal referVal = null;
							referVal = var.toDataVal(referCatParam.getValue());			
							double encodeIndex = var.getEncoder().encode(referVal);
							if(MissingValue.isMissing(encodeIndex)){
								throw new ACException(Messages.SETTING_EMMEANS_SIMPILE_REFCAT);
							}
							emmSpec.setRefCateg((int)encodeIndex);						
						}
						// set factor
						emmSpec.addFactor(fieldInds.get(0));
						if(constrastType!=ContrastType.NONE){
							emmSpec.addCompareFactor(fieldInds.get(0));
						}
					}
					else if(fieldInds.size()>1){
						// set factors
						emmSpec.addFactors(fieldInds);
						//set compare factor
						if(constrastType!=ContrastType.NONE&&constrastType!=ContrastType.PAIRWISE){
							// With several factors, only no contrast or a pairwise contrast is
							// accepted.
							throw new ACException(Messages.SETTING_EMMEANS_COMBIN_WRONG);
						}
						// Pairwise comparison uses the listed compare fields, or every factor when
						// none were listed.
						if(constrastType==ContrastType.PAIRWISE){
							if(compInds.size()>0){
								for(int ind: compInds){
									emmSpec.addCompareFactor(ind);
								}
							}
							else{
								for(int ind: fieldInds){
									emmSpec.addCompareFactor(ind);
								}
							}
							
						}
					}
				}
				
				//EMMEANSContVar
				if(null!=emmeansVal.get("EMMEANSContVar")){
					ListParamValue emmContVal = (ListParamValue)emmeansVal.get("EMMEANSContVar").getValue();
					Iterator<ParamValue> contIter = emmContVal.iterator();
					while(contIter.hasNext()){
						StructParamValue emmCont = (StructParamValue) contIter.next();
						StringParamValue fieldParam   =  (StringParamValue)emmCont.get("field").getValue();
						// Covariate fields with empty names are skipped; the others must be known
						// input fields and continuous.
						if(fieldParam.getValue().equals("")){
							continue;
						}
						int fieldInd = -1;
						if((fieldInd= varList.indexOf(fieldParam.getValue()))==-1){
							throw new ACException(Messages.SETTING_FIELD_NOTFOUND,"field",fieldParam.getValue());
						}
						else{
							if(!this.isInList(fieldInd, varList.indexesOfInputs())){
								throw new ACException(Messages.SETTING_FIELD_NOTFOUND,"EMMEANSTerms",fieldParam.getValue());
							}
							if(varList.getVar(fieldInd).isCategorical()){
								throw new ACException(Messages.SETTING_EMMEANS_EMCONT_FIELD,fieldParam.getValue());
								
							}
						}
						
						StringParamValue constTypeParam   =  (StringParamValue)emmCont.get("constType").getValue();
						ConstantType constType      = ConstantType.fromString(constTypeParam.getValue());
						
						// A VALUE constant needs a non-missing number; other constant types record
						// NaN as the value.
						if(constType==ConstantType.VALUE){
							RealParamValue valueParam = (RealParamValue)(emmCont.get("value").getValue());
							double value = valueParam.getValue().doubleValue();
							if(MissingValue.isMissing(value)){
								throw new ACException(Messages.SETTING_EMMEANS_CONSTVALUE);
							}
							emmSpec.addCovariate(fieldInd,value);
						}			
						else {
							emmSpec.addCovariate(fieldInd, Double.NaN);
						}
						
						
					}
				}

			
		
				// The spec is added even when the entry produced no factors or covariates.
				this.emmeansSettingList.add(emmSpec);
			}
		}
	/**
	 * Linear scan that reports whether target occurs in list; it checks every element and does not
	 * stop early.
	 */
	private boolean isInList(int target,List<Integer>list){
		boolean ret = false;
		for(int ind :list){
			if(target==ind){
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the field itself, or null before any parse.
	 */
	public List<EmmeansSpec> getEmmeansSetting(){
		return this.emmeansSettingList;
	}
	
	
}
