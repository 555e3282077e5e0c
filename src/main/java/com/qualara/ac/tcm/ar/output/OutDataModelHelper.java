/*
 * Builds the output record data model for the AR mapper's results channel from an output variable
 * list. buildOutputDataModel must run before the getters read anything. It turns the value field
 * into a real-valued continuous list field and every other variable into a field via createField,
 * which remaps categories to integer codes when the settings mark the data as encoded.
 */
package com.qualara.ac.tcm.ar.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.IntVal;

import java.util.ArrayList;
import java.util.List;

public class OutDataModelHelper {
	DataModel outputDataModel;
	List<String> dimFieldNameList;
	String metricFieldName;
    /**
     * Stays null until buildOutputDataModel sees a variable named after the settings' value field.
     */
    String valuesFieldName;
	public void buildOutputDataModel(final ARSetting settings, final VarList varList) {
		
		// The index comes from the settings, but the list is the output list; createOutputVarList
		// keeps one output variable per input variable in the same order, so the index still
		// points at the value field, whose count already includes the forecast span.
		final int numOfPoints = Utility.getListVariableElementCount(varList, settings.getValueFieldIndex());
		outputDataModel= new DataModel() {
			{
				fields = new Fields(){{
					for( int index=0; index < varList.size(); index++){
						Variable var = varList.getVar(index);
						// Only the value field is rebuilt as a list field; any role it had is
						// replaced by Role.NONE.
						if (var.getName().equals(settings.getValueField())){
							Field.Builder fieldBuilder = new Field.Builder();							
							valuesFieldName = settings.getValueField();
							fieldBuilder.setName(valuesFieldName);
							fieldBuilder.setMeasure(Measure.CONTINUOUS);
							fieldBuilder.setRole(Role.NONE);
							fieldBuilder.setStorage(Storage.REAL);
							fieldBuilder.setStructure(Structure.LIST);
							fieldBuilder.setElementCount(numOfPoints);
							addField(fieldBuilder.build());
						}
						else {
						    addField(createField(var, settings.isDataEncoded() ));
						}
						
					}
				}};
			}
		};		
	}
	
	
	public DataModel getOutputDataModel(){
		return outputDataModel;
	}
	
	public List<String> getDimFieldNameList(){
		return dimFieldNameList;
	}
	
	public String getMetricFieldName(){
		return metricFieldName;
	}
	
	public String getValuesFieldName(){
		return valuesFieldName;
	}
	
	/**
	 * When the data is encoded, each original category becomes its integer position, labelled with
	 * its decoded value. For example, categories "east" and "west" become codes 0 and 1 with
	 * labels "east" and "west".
	 */
	private Field createField(final Variable var, boolean isEncode) {
		if (!isEncode) {
            return VarListHelper.createField(var);
        }
        final Encoder orgEncoder = var.getEncoder();
        Variable newVar = var.clone();
        newVar.setStorage(VariableStorage.Integer);
       
        final Encoder newEncoder = new CategoricalEncoder();
        final List<String> labels = new ArrayList<>(orgEncoder.getNumOfCategories());
        //-output the encoded number and original value as its label.
        for (int i = 0; i < orgEncoder.getNumOfCategories(); i++) {
            newEncoder.encode(new IntVal(i));
            labels.add(orgEncoder.decode(i).toString());
        }
        
        newEncoder.setValueLabels(labels);
        
        
        newVar.setEncoder(newEncoder);
        // Sets the role on the original variable, not on the clone, so the caller's variable list
        // is changed as a side effect.
        var.setRole(VariableRole.None);
        return VarListHelper.createField(newVar, var);
	}
	

}
