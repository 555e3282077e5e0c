package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.model.ModelManager;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * Builds the models of one job's targets over the whole data in one task: it reads the series,
 * prepares the models, and runs the selection passes until every model is finished.
 */
public class ModelBuildingMapper {

	private Settings setting;
	private VarList varList;
	private CancelInfo cancelInfo;
	private ModelManager modelManager = new ModelManager();

	public ModelBuildingMapper(Settings setting, VarList varList, CancelInfo cancelInfo) {
		this.setting = setting;
		this.varList = varList;
		this.cancelInfo = cancelInfo;
	}

	public void processData(RecordChannel data) {
		modelManager.readSeries(setting, varList, data.getRecordIterator());
		modelManager.prepare(setting);
		while (!modelManager.selectStep(setting)) {
			Utility.checkCancel(cancelInfo);
		}
		modelManager.clearSeries();
	}

	public ModelManager getModelManager() {
		return modelManager;
	}
}
