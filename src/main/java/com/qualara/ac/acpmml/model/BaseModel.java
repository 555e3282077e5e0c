/*
 * Holds the state every concrete model shares: the mining schema's predictors and targets, the
 * Output section and the result descriptors that shape the output record. Fields and Output are
 * set while the model is read; finishSetup then fixes the target categories, numbers the
 * descriptors and builds the OutputRecord. preScore binds each predictor to its column in the
 * input before records are scored. Descriptors come from the Output section unless
 * setResultDescriptors or a subclass's getPossibleResultDescriptors supplies them.
 */
package com.qualara.ac.acpmml.model;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.ResultFields;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the PMML models: the fields of the mining schema, the target, the result
 * descriptors and the output record they fill.
 */
public abstract class BaseModel implements ScoreModel {

	/**
	 * Null for a top-level model.
	 */
	protected ScoreModel parent;
	protected ScoreSettings settings = new ScoreSettings();
	protected Header header;
	protected VarList varList;
	protected VarList transDict;
	protected VarList parsingTransDict;
	protected VarList localTransDict;
	/**
	 * The first target added; targets keeps all of them in the order added.
	 */
	protected Variable target;
	protected List<Variable> targets = new ArrayList<Variable>();
	protected List<Variable> predictors = new ArrayList<Variable>();
	protected MiningFunction functionName = MiningFunction.unknown;
	protected String algorithmName;
	protected String modelName;
	protected Output output;
	protected MissingOutlierHandler missingOutlierHandler = new MissingOutlierHandler();
	/**
	 * Empty until finishSetup fills it from the target.
	 */
	protected DataVal[] categories = new DataVal[0];
	protected long recordCount = 0;
	protected List<ScoreResultDescriptor> desiredDescriptors;
	protected OutputRecord outputRecord;
	/**
	 * Cache filled by getResultDescriptors or set directly.
	 */
	private List<ScoreResultDescriptor> resultDescriptors;

	public BaseModel() {
	}

	/** A model inside another takes the other's settings, fields and header. */
	public BaseModel(ScoreModel parent) {
		this.parent = parent;
		// With a null parent the defaults stay: fresh settings, and no field list or header.
		if (parent != null) {
			this.settings = parent.getSettings();
			this.varList = parent.getVarList();
			this.header = parent.getHeader();
		}
	}

	/**
	 * Prepares scoring once the model is read: the target categories, the result descriptors and
	 * the output record.
	 */
	public boolean finishSetup() {
		categories = ScoreUtils.getCategories(target);
		desiredDescriptors = getResultDescriptors();
		// A model with no descriptors gets an empty list, so the numbering and the OutputRecord
		// see zero results instead of null.
		if (desiredDescriptors == null) {
			desiredDescriptors = new ArrayList<ScoreResultDescriptor>();
		}
		// Each descriptor's index is its position in the list, so the third one gets 2.
		for (int i = 0; i < desiredDescriptors.size(); i++) {
			desiredDescriptors.get(i).setIndex(i);
		}
		outputRecord = new OutputRecord(desiredDescriptors);
		// Always true here; subclasses chain to this and may return false on their own checks.
		return true;
	}

	/**
	 * The result descriptors of the model's Output section, or null when it has none, so that the
	 * model builds its own from the settings.
	 */
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		return output == null ? null : output.getResultDescriptors(target);
	}

	/** @return the descriptors of the results this model outputs */
	public List<ScoreResultDescriptor> getResultDescriptors() {
		// A null from getPossibleResultDescriptors leaves the cache empty, so the next call asks
		// again.
		if (resultDescriptors == null) {
			List<ScoreResultDescriptor> possible = getPossibleResultDescriptors();
			if (resultDescriptors == null) {
				resultDescriptors = possible;
			}
		}
		return resultDescriptors;
	}

	public void setResultDescriptors(List<ScoreResultDescriptor> descriptors) {
		this.resultDescriptors = descriptors;
	}

	/** @return the output fields that are final results, or null without an Output section */
	public ResultFields getResultFields() {
		return output == null ? null : output.getResultFields();
	}

	/** Counts the record and hands it on; models that derive fields return the extended record. */
	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		// Counts every call on this instance, whether or not the record is encoded.
		recordCount++;
		return inputRecord;
	}

	public OutputRecord getOutputRecord() {
		return outputRecord;
	}

	@Override
	public boolean preScore(VarList inputVarList) {
		// Without an input field list the predictors keep their current value indexes.
		if (inputVarList == null) {
			return true;
		}
		for (Variable var : predictors) {
			int index = inputVarList.indexOf(var.getName());
			// A predictor found at position 3 of the input gets value index 3; the first one
			// absent returns false, and the predictors before it stay remapped.
			if (index < 0) {
				return false;
			}
			var.setValueIndex(index);
		}
		return true;
	}

	@Override
	public DataModel getInputDataModel() {
		DataModel dataModel = new DataModel();
		for (Variable var : predictors) {
			// Also marks each predictor's role as Input as a side effect.
			var.setRole(VariableRole.Input);
			// The returned model is kept for the next step, so fields build up in predictor order.
			dataModel = dataModel.withFields(VarListHelper.createField(var));
		}
		return dataModel;
	}

	@Override
	public DataModel getOutputDataModel() {
		return getOutputDataModel(new DataModel());
	}

	@Override
	public DataModel getOutputDataModel(DataModel inputDataModel) {
		// Result fields go after the given input fields, one per descriptor, in descriptor order.
		DataModel dataModel = inputDataModel;
		List<ScoreResultDescriptor> descriptors = getResultDescriptors();
		if (descriptors != null) {
			for (final ScoreResultDescriptor d : descriptors) {
				dataModel = dataModel.withFields(VarListHelper.createField(new Variable() {
					private static final long serialVersionUID = 1L;
					{
						name = d.getName();
						storage = d.getStorage();
						// the predicted value is measured as the target; the other results are numbers
						mLevel = d.getResultType() == ScoreResultType.PredictedValue && target != null
								? target.getMeasureLevel() : MeasureLevel.Continuous;
					}
				}));
			}
		}
		return dataModel;
	}

	@Override
	public boolean isOutputInputData(boolean outputInputData) {
		// Keeps the caller's setting; subclasses may override to force a choice.
		return outputInputData;
	}

	/** Makes a target of the given name when the mining schema names none. */
	protected void makeUpTarget(final String targetName, final MeasureLevel level, final VariableStorage varStorage) {
		// The made-up target becomes the main target only when no target was added before.
		addTarget(new Variable() {
			private static final long serialVersionUID = 1L;
			{
				name = targetName;
				mLevel = level;
				storage = varStorage;
			}
		});
	}

	public void addTarget(Variable var) {
		// The first target added stays the main target; later ones only join targets.
		if (target == null) {
			target = var;
		}
		targets.add(var);
	}

	public void addPredictor(Variable var) {
		predictors.add(var);
	}

	@Override
	public Variable getTarget() { return target; }
	public List<Variable> getTargets() { return targets; }
	public List<Variable> getPredictors() { return predictors; }
	/**
	 * Here the same list as getPredictors; GeneralRegressionModel builds its encoded record from
	 * this one.
	 */
	public List<Variable> getPossiblePredictors() { return predictors; }
	public ScoreModel getParent() { return parent; }
	@Override
	public ScoreSettings getSettings() { return settings; }
	public void setSettings(ScoreSettings settings) { this.settings = settings; }
	@Override
	public Header getHeader() { return header; }
	public void setHeader(Header header) { this.header = header; }
	@Override
	public VarList getVarList() { return varList; }
	public void setVarList(VarList varList) { this.varList = varList; }
	public VarList getTransformations() { return transDict; }
	public VarList getParsingTransformations() { return parsingTransDict; }
	public VarList getLocalTransformations() { return localTransDict; }
	public MiningFunction getFunctionName() { return functionName; }
	public void setFunctionName(MiningFunction functionName) { this.functionName = functionName; }
	@Override
	public String getAlgorithmName() { return algorithmName; }
	public void setAlgorithmName(String algorithmName) { this.algorithmName = algorithmName; }
	public String getModelName() { return modelName; }
	public void setModelName(String modelName) { this.modelName = modelName; }
	public Output getOutput() { return output; }
	public void setOutput(Output output) { this.output = output; }
	public DataVal[] getCategories() { return categories; }
}
