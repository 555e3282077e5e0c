/*
 * Builds a DataModel with one field for each variable of a VarList, in list order, using anonymous
 * subclasses whose initializers fill the inherited fields member. The variable named as the value
 * field becomes a continuous real list field, whose element count ScoreUtils derives from the
 * list. Each other variable goes through createField: it is copied as is, or for encoded data
 * turned into an integer field whose codes carry the old decoded values as labels.
 * buildOutputDataModel must run before getOutputDataModel, which otherwise returns null.
 */
package com.qualara.ac.tsc.score.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tsc.score.base.ScoreUtils;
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

/**
 * Builds the output data model of scoring from its variable list: the values field becomes a
 * continuous real list with the list's element count; every other variable is copied, re-encoded
 * as integer codes with the old values as labels when the series ids are encoded.
 */
public class OutDataModelHelper {

	/**
	 * Set only by buildOutputDataModel; each call replaces the previous model.
	 */
	private DataModel outputDataModel;

	public void buildOutputDataModel(final String valueField, final boolean isEncoded, final VarList varList) {
		outputDataModel = new DataModel() {
			{
				fields = new Fields() {
					{
						for (int index = 0; index < varList.size(); index++) {
							Variable var = varList.getVar(index);
							// Matched by name, so every variable carrying that name becomes a list
							// field.
							if (var.getName().equals(valueField)) {
								Field.Builder fieldBuilder = new Field.Builder();
								fieldBuilder.setName(valueField);
								fieldBuilder.setMeasure(Measure.CONTINUOUS);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.REAL);
								fieldBuilder.setStructure(Structure.LIST);
								fieldBuilder.setElementCount(ScoreUtils.getListVariableElementCount(varList, index));
								addField(fieldBuilder.build());
							} else {
								addField(createField(var, isEncoded));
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

	private Field createField(Variable var, boolean isEncoded) {
		// For unencoded data the variable is copied into a field unchanged.
		if (!isEncoded) {
			return VarListHelper.createField(var);
		}
		Encoder orgEncoder = var.getEncoder();
		Variable newVar = var.clone();
		newVar.setStorage(VariableStorage.Integer);
		Encoder newEncoder = new CategoricalEncoder();
		// Category i of the new encoder is labelled with the old encoder's decode(i), so old
		// categories A and B become codes 0 and 1 labelled A and B.
		List<String> labels = new ArrayList<String>(orgEncoder.getNumOfCategories());
		for (int i = 0; i < orgEncoder.getNumOfCategories(); i++) {
			newEncoder.encode(new IntVal(i));
			labels.add(orgEncoder.decode(i).toString());
		}
		newEncoder.setValueLabels(labels);
		newVar.setEncoder(newEncoder);
		// This sets the role of the caller's own variable in the VarList to None, not just the
		// clone's, before both go into the field.
		var.setRole(VariableRole.None);
		return VarListHelper.createField(newVar, var);
	}
}
