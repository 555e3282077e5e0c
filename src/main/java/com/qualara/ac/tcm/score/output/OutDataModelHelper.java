/*
 * Builds the output data model for scoring from a variable list and the score settings.
 * buildOutputDataModel must run before the getters. It adds one field per variable in list order.
 * The configured value field becomes a continuous real list, and every other variable goes through
 * createField, which re-encodes it as integer codes when the data is encoded.
 */
package com.qualara.ac.tcm.score.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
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
	String valuesFieldName;

	public void buildOutputDataModel(final TCMScoreSettings settings,
			final VarList varList) {
		// Element count of the list variable at the value field index; the value list field is
		// declared with this length.
		final int numOfPoints = Utility.getListVariableElementCount(varList,
				settings.getValueFieldIndex());

		outputDataModel = new DataModel() {
			{
				fields = new Fields() {
					{
						Variable var;
						for (int index = 0; index < varList.size(); index++) {
							var = varList.getVar(index);

							if (var.getName().equals(settings.getValueField())) {
								// Continuous
								Field.Builder fieldBuilder = new Field.Builder();
								// The anonymous initializer writes this into the helper, so
								// valuesFieldName stays null if no variable has the value field's
								// name.
								valuesFieldName = settings.getValueField();
								fieldBuilder.setName(valuesFieldName);
								fieldBuilder.setMeasure(Measure.CONTINUOUS);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.REAL);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(numOfPoints);
								addField(fieldBuilder.build());
							} else {
								// Other dims
								addField(createField(var,
										settings.isDataEncoded()));
							}

						}
					}
				};
			}
		};

	}

	public DataModel getOutputDataModel() {
		return outputDataModel;
	}

	public List<String> getDimFieldNameList() {
		return dimFieldNameList;
	}

	public String getMetricFieldName() {
		return metricFieldName;
	}

	public String getValuesFieldName() {
		return valuesFieldName;
	}

	private Field createField(Variable var, boolean isEncode) {

		if (!isEncode)
			return VarListHelper.createField(var);

		// The new field is built from a clone switched to Integer storage, while the original
		// encoder supplies the category labels.
		Encoder orgEncoder = var.getEncoder();
		Variable newVar = var.clone();
		newVar.setStorage(VariableStorage.Integer);

		Encoder newEncoder = new CategoricalEncoder();
		List<String> labels = new ArrayList<String>(
				orgEncoder.getNumOfCategories());
		// Code i gets the original label decode(i); with 3 categories, the new encoder holds codes
		// 0, 1 and 2, labelled by the original encoder's three decoded values.
		for (int i = 0; i < orgEncoder.getNumOfCategories(); i++) {
			newEncoder.encode(new IntVal(i));
			labels.add(orgEncoder.decode(i).toString());
		}
		newEncoder.setValueLabels(labels);
		newVar.setEncoder(newEncoder);

		// Changes the passed-in variable itself before both variables are handed to
		// VarListHelper.createField.
		var.setRole(VariableRole.None);
		return VarListHelper.createField(newVar, var);

	}

}
