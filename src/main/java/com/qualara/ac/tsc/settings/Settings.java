package com.qualara.ac.tsc.settings;

import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings shared by the model building components: the series to model (targets), where the
 * series records hold their dimensions, metric and values, the seasons, what is exported, how the
 * work is spread, and the score settings for scoring while building.
 */
public abstract class Settings {

	private ACMessageService messageService;
	private final TSScoreSettings scoreSettings = new TSScoreSettings();

	private final List<FieldID> targets = new ArrayList<FieldID>();
	private final List<ComplexField> fieldList = new ArrayList<ComplexField>();
	private boolean anyPredictor;
	private IntArray targetIndexs;
	private int[] modelRange;
	private boolean taskParallelMapper;

	private int[] dimMetricFieldIndex = new int[0];
	private int valuesFieldIndex = -1;
	private boolean dataEncoded;
	private int[] splitFieldIndex;

	private int period = 1;
	private int maxNumLags = 24;
	private boolean exportModels = true;
	private boolean buildScoringModelOnly;
	private String parallelMode = ParallelMode.AUTO_SELECT.toString();
	private int minModelsPerJobs = 1;

	/**
	 * @return the model type that the mapper's settings are created for
	 */
	public abstract TSModelType getModelType();

	/**
	 * @return whether these are Expert Modeler settings
	 */
	public boolean isExpert() {
		return false;
	}

	public ACMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
		scoreSettings.setMessageService(messageService);
	}

	public TSScoreSettings getScoreSettings() {
		return scoreSettings;
	}

	public void addTarget(FieldID target) {
		if (!targets.contains(target)) {
			targets.add(target);
		}
	}

	/**
	 * @return all targets, in the order given
	 */
	public Set<FieldID> getGlobalTargetList() {
		return new LinkedHashSet<FieldID>(targets);
	}

	/**
	 * Adds a target with its predictors.
	 */
	public void addComplexField(ComplexField field) {
		addTarget(field.getTarget());
		fieldList.add(field);
		anyPredictor |= field.isPredictorIsAll() || !field.getPredictors().isEmpty();
	}

	/**
	 * @return the targets of this mapper with their predictors
	 */
	public List<ComplexField> getFieldList() {
		Set<FieldID> mapTargets = getMapTargetList();
		List<ComplexField> result = new ArrayList<ComplexField>();
		for (ComplexField field : fieldList) {
			if (mapTargets.contains(field.getTarget())) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * @return whether a target has predictors
	 */
	public boolean hasPredictors() {
		return anyPredictor;
	}

	public boolean containsTarget(FieldID fid) {
		return targets.contains(fid);
	}

	/**
	 * @return whether the series is a target or may be a predictor of one
	 */
	public boolean isUseful(FieldID fid) {
		if (containsTarget(fid)) {
			return true;
		}
		for (ComplexField field : fieldList) {
			if (field.getPredictors().contains(fid) || field.isPredictorIsAll() && !field.getExcluded().contains(fid)) {
				return true;
			}
		}
		return false;
	}

	public IntArray getTargetIndexs() {
		return targetIndexs;
	}

	/**
	 * Sets the targets of one task parallel mapper, by their indexes in the global target list.
	 */
	public void setTargetIndexs(IntArray targetIndexs) {
		this.targetIndexs = targetIndexs;
	}

	/**
	 * @return the targets of this mapper: those of the target indexes, or all when none are set
	 */
	public Set<FieldID> getMapTargetList() {
		if (targetIndexs == null) {
			return getGlobalTargetList();
		}
		Set<FieldID> result = new LinkedHashSet<FieldID>();
		for (int i = 0; i < targetIndexs.size() && targetIndexs.get(i) < targets.size(); i++) {
			result.add(targets.get(targetIndexs.get(i)));
		}
		return result;
	}

	/**
	 * Restricts a mapper to the models first..last (inclusive) of its target.
	 */
	public void setModBudRange(int first, int last) {
		modelRange = new int[] {first, last};
	}

	public int[] getModBudRange() {
		return modelRange;
	}

	public boolean isTaskParallelMapper() {
		return taskParallelMapper;
	}

	public void setTaskParallelMapper(boolean taskParallelMapper) {
		this.taskParallelMapper = taskParallelMapper;
	}

	public int[] getDimMetricFieldIndex() {
		return dimMetricFieldIndex;
	}

	public void setDimMetricFieldIndex(int[] dimMetricFieldIndex) {
		this.dimMetricFieldIndex = dimMetricFieldIndex;
	}

	public int getValuesFieldIndex() {
		return valuesFieldIndex;
	}

	public void setValuesFieldIndex(int valuesFieldIndex) {
		this.valuesFieldIndex = valuesFieldIndex;
		scoreSettings.setValuesFieldIndex(valuesFieldIndex);
	}

	public boolean isDataEncoded() {
		return dataEncoded;
	}

	public void setDataEncoded(boolean dataEncoded) {
		this.dataEncoded = dataEncoded;
		scoreSettings.setDataEncoded(dataEncoded);
	}

	public int[] getSplitFieldIndex() {
		return splitFieldIndex;
	}

	public void setSplitFieldIndex(int[] splitFieldIndex) {
		this.splitFieldIndex = splitFieldIndex;
	}

	/**
	 * @return the season length, 1 when the series has no season
	 */
	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getMaxNumLags() {
		return maxNumLags;
	}

	public void setMaxNumLags(int maxNumLags) {
		this.maxNumLags = maxNumLags;
	}

	public boolean isExportModels() {
		return exportModels;
	}

	public void setExportModels(boolean exportModels) {
		this.exportModels = exportModels;
	}

	public boolean isBuildScoringModelOnly() {
		return buildScoringModelOnly;
	}

	public void setBuildScoringModelOnly(boolean buildScoringModelOnly) {
		this.buildScoringModelOnly = buildScoringModelOnly;
	}

	public String getParallelMode() {
		return parallelMode;
	}

	public void setParallelMode(String parallelMode) {
		this.parallelMode = parallelMode;
	}

	public int getMinModelsPerJobs() {
		return minModelsPerJobs;
	}

	public void setMinModelsPerJobs(int minModelsPerJobs) {
		this.minModelsPerJobs = minModelsPerJobs;
	}
}
