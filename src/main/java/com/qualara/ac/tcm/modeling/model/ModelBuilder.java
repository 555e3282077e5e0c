package com.qualara.ac.tcm.modeling.model;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.parameter.JobType;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The TCM model building as map/reduce passes. The director holds the state (a
 * {@link ModelManager} without series) and hands it to the mappers; each mapper adds the series of
 * its data; the reducer joins them and runs the pass that the job type names: the data
 * preparation pass finds the targets and their candidates, and each selection pass adds one
 * predictor to every model not finished. The director takes the reducer's state back and stops
 * when every model is finished.
 */
public class ModelBuilder {

	private static final Logger log = Logger.getLogger(ModelBuilder.class);

	static final String RESULT_KEY = "tcmModelState";

	private Settings setting;
	private VarList varList;
	private CancelInfo cancelInfo;
	private ModelManager modelManager = null;

	public ModelBuilder(Settings setting, VarList varList, CancelInfo cancelInfo) {
		this.setting = setting;
		this.varList = varList;
		this.cancelInfo = cancelInfo;
	}

	public void init() {
		modelManager = new ModelManager();
		setting.setJobType(JobType.DataPreparationMR);
	}

	/**
	 * @return the state the mappers are given
	 */
	public ACSerializable getMapperInput() {
		return modelManager;
	}

	/**
	 * Adds the series of the data to the state given by the director.
	 */
	public Map<String, ACSerializable> runMapper(RecordIterator sharedData, RecordChannel data) {
		ModelManager state = sharedData != null && sharedData.hasNext()
				? ACSerializationUtils.readObject(ModelManager.class, sharedData.next()) : new ModelManager();
		if (data != null) {
			state.readSeries(setting, varList, data.getRecordIterator());
		}
		Utility.checkCancel(cancelInfo);
		Map<String, ACSerializable> result = new LinkedHashMap<String, ACSerializable>();
		result.put(RESULT_KEY, state);
		return result;
	}

	/**
	 * Joins the map results and runs the pass of the job type.
	 */
	public Map<String, ACSerializable> runReducer(RecordIterator mapResults) {
		ModelManager state = null;
		while (mapResults != null && mapResults.hasNext()) {
			ModelManager part = ACSerializationUtils.readObject(ModelManager.class, mapResults.next());
			if (state == null) {
				state = part;
			} else {
				state.merge(part);
			}
		}
		if (state == null) {
			throw new ACException(Messages.RECORD_CHANNEL_ERROR);
		}
		if (setting.getJobType() == JobType.DataPreparationMR) {
			state.prepare(setting);
		} else if (setting.getJobType() == JobType.GOMPMR) {
			state.selectStep(setting);
		}
		Utility.checkCancel(cancelInfo);
		state.clearSeries();
		Map<String, ACSerializable> result = new LinkedHashMap<String, ACSerializable>();
		result.put(RESULT_KEY, state);
		return result;
	}

	/**
	 * Takes the reducer's state and moves on to the next pass.
	 *
	 * @return whether the model building is done
	 */
	public boolean postMR(RecordIterator reducerResult) {
		if (reducerResult == null || !reducerResult.hasNext()) {
			throw new ACException(Messages.RECORD_CHANNEL_ERROR);
		}
		modelManager = ACSerializationUtils.readObject(ModelManager.class, reducerResult.next());
		Utility.checkCancel(cancelInfo);
		setting.setJobType(JobType.GOMPMR);
		boolean done = modelManager.isFinished();
		if (done) {
			setting.setJobType(JobType.PostModelBuilding);
		}
		return done;
	}

	/**
	 * Takes over the categories the data gave the dimension and metric fields, so the exported
	 * data model codes the series as the model does, and tells whether a model has predictors.
	 */
	public void postModelBuild() {
		copyEncoders(setting, modelManager, varList);
		boolean valid = false;
		for (ModelManager.TargetModel model : modelManager.getModels().values()) {
			valid |= !model.getPredictors().isEmpty();
		}
		setting.setHasValidModel(valid);
		if (!valid && setting.getMessageService() != null) {
			setting.getMessageService().sendWarningMessage(Messages.NO_VALID_MODEL);
		}
		log.debug("models built: " + modelManager.getModels().size());
	}

	static void copyEncoders(Settings setting, ModelManager manager, VarList varList) {
		VarList seen = manager.getVarList();
		if (seen == null || varList == null || setting.isDataEncoded()) {
			return;
		}
		for (int index : setting.getDimensionMetricFieldIndex()) {
			String name = varList.getVar(index).getName();
			if (seen.getVar(name) != null) {
				varList.getVar(index).setEncoder(seen.getVar(name).getEncoder());
			}
		}
	}

	public ModelManager getModelManager() {
		return modelManager;
	}
}
