package com.qualara.ac.tsc.reestimate.mapreduce;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a container for re-estimation: a model container (the models to fit again on new data)
 * or a container with the data preparation output alone.
 */
public class ContainerParser4Reestimate extends ContainerParser {

	private final boolean onlyTsdp;

	/**
	 * @param allowOnlyTsdp whether a container with the data preparation output alone is read
	 */
	public ContainerParser4Reestimate(ReadableContainer container, boolean allowOnlyTsdp) {
		super(container, allowOnlyTsdp);
		onlyTsdp = getDataModel() == null && getModels().isEmpty();
	}

	/**
	 * @return whether the container holds the data preparation output alone
	 */
	public boolean isOnlyTsdp() {
		return onlyTsdp;
	}

	/**
	 * Renames the models and their predictors, series ids coded by the data the models were built
	 * on, to the codes of the same series in the new data. Series ids of encoded data stay.
	 * @param tsdpOutput the data preparation output of the new data
	 */
	public void updateFieldName(TSDPOutput tsdpOutput, VarList varList) {
		if (varList == null || getDataModel() == null || tsdpOutput == null || tsdpOutput.getEncodeFlag()) {
			return;
		}
		VarList built = VarListHelper.createVarList(getDataModel());
		List<String> dims = tsdpOutput.getDimFields();
		int[] index = new int[dims.size() + 1];
		for (int i = 0; i < dims.size(); i++) {
			index[i] = varList.indexOf(dims.get(i));
		}
		index[dims.size()] = varList.indexOf(tsdpOutput.getMetricField());
		Map<String, TSFModel> renamed = new LinkedHashMap<String, TSFModel>();
		for (Map.Entry<String, TSFModel> entry : getModels().entrySet()) {
			TSFModel model = entry.getValue();
			String[] predictors = model.getPredictors();
			double[] beta = model.getPredictorCoef().clone();
			for (int j = 0; j < predictors.length; j++) {
				predictors[j] = rename(built, varList, index, predictors[j]);
			}
			model.setPredictors(predictors);
			double[] parms = model.GetParmAll();
			System.arraycopy(beta, 0, parms, parms.length - beta.length, beta.length);
			model.SetParmAll(parms);
			String target = rename(built, varList, index, entry.getKey());
			model.setTarget(target);
			renamed.put(target, model);
		}
		getModels().clear();
		getModels().putAll(renamed);
	}

	private static String rename(VarList built, VarList varList, int[] index, String fid) {
		int[] codes = new FieldID(fid).getDimMetricValue();
		return new FieldID(ScoreUtils.createOutputFieldIndex(built, varList, index, codes)).toString();
	}
}
