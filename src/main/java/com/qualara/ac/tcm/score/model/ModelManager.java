package com.qualara.ac.tcm.score.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.model.ModelManager.TargetModel;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.io.IOUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The models of series read from a TCM model container.
 */
public class ModelManager {

	private final Map<FieldID, TCMScoreModel> models = new LinkedHashMap<FieldID, TCMScoreModel>();

	/**
	 * @param varList the variables of the data
	 * @param timeSeriesVarList the variables of the data the models were built on
	 * @param dimMetricFieldIndex the record fields of the dimensions and the metric
	 */
	public ModelManager(VarList varList, VarList timeSeriesVarList, int[] dimMetricFieldIndex) {
	}

	/**
	 * Reads the models of the series from their "&lt;id&gt;.xml" entries.
	 */
	public void getModels(ReadableContainer container, List<FieldID> series) {
		container.open();
		try {
			for (FieldID id : series) {
				ContainerReadEntry entry = container.getEntry(id + ".xml");
				if (entry == null) {
					throw new ACException(Messages.INVALID_TCM_XML);
				}
				models.put(id, new TCMScoreModel(TargetModel.read(entry.getData())));
			}
		} finally {
			IOUtils.close(container);
		}
	}

	/** @return the model of the series, null when it was not read */
	public TCMScoreModel getTCMModel(FieldID id) {
		return models.get(id);
	}
}
