package com.qualara.ac.linear.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.linear.settings.FieldSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the map, reduce and director parts of the linear engine.
 */
public class LinearUtils {

	/**
	 * @return a data input over the serialized object held by a shared-data record
	 */
	public static DataInput createDataInput(Record record) {
		return ACSerializationUtils.createDataInput(record);
	}

	/**
	 * @return the result map holding one result under its name
	 */
	public static Map<String, ACSerializable> createResults(String name, ACSerializable result) {
		return ACMapReduceUtils.createResults(name, result);
	}

	/**
	 * The effects of the model: the intercept if the settings ask for it, then one main effect a
	 * predictor. The names of the design columns are added to paramNames.
	 */
	public static List<ModelEffect> createModelEffects(FieldSettings fieldSettings, VarList varList,
			List<String> paramNames) {
		List<ModelEffect> effects = new ArrayList<ModelEffect>();
		if (fieldSettings.hasIntercept()) {
			effects.add(new ModelEffect());
			paramNames.add("(Intercept)");
		}
		for (int i : fieldSettings.getInputs()) {
			Variable var = varList.getVar(i);
			int nCategories = var.isContinuous() ? 0 : var.getEncoder().getNumOfCategories();
			if (!var.isContinuous() && nCategories == 0) {
				// the design needs the categories of a factor before the data pass
				throw new ACException(ACMessages.METADATA_ERROR, var.getName());
			}
			effects.add(new ModelEffect(new int[] { i }, new int[] { nCategories }));
			if (nCategories == 0) {
				paramNames.add(var.getName());
			}
			for (int c = 0; c < nCategories; c++) {
				paramNames.add(var.getName() + "=" + var.getEncoder().decode(c));
			}
		}
		return effects;
	}

	/**
	 * Counts the valid records, each record weighing 1: the variable list names no frequency
	 * weight. The iterator is consumed.
	 */
	public static double getFreqWeightSum(RecordIterator dataIter, VarList varList) {
		FilterRecordIterator iter = new FilterRecordIterator(dataIter, varList);
		double sum = 0.0;
		while (iter.hasNext()) {
			iter.next();
			sum += 1.0;
		}
		return sum;
	}
}
