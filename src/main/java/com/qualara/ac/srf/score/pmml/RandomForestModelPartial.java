package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;
import java.util.Map;

/**
 * Some of the trees of a forest, with the forest model itself: the trees give each record their
 * predictions, and the forest gives the form of the score record that the merged predictions are
 * written into.
 */
public class RandomForestModelPartial {

	private final MiningModel forest;
	private final List<ScoreModel> trees;
	private final boolean classification;

	public RandomForestModelPartial(MiningModel forest, List<ScoreModel> trees) {
		this.forest = forest;
		this.trees = trees;
		this.classification = !forest.getTarget().isContinuous();
	}

	/**
	 * Maps the fields of the forest and its trees onto the input fields.
	 *
	 * @return false when the input lacks a field a tree needs
	 */
	public boolean preScore(VarList inputVarList) {
		boolean ok = forest.preScore(inputVarList);
		for (ScoreModel tree : trees) {
			ok &= tree.preScore(inputVarList);
		}
		return ok;
	}

	/**
	 * @return the predictions of this part's trees for the record, with a copy of the record
	 */
	public PartialScoreResult scorePartial(Record inputRecord, boolean isEncoded, long recordID, ScoreSettings setting) {
		DataVal[] values = new DataVal[inputRecord.getNumFields()];
		for (int i = 0; i < values.length; i++) {
			values[i] = inputRecord.getField(i);
		}
		PartialScoreResult result = new PartialScoreResult(recordID, classification, values);
		for (ScoreModel tree : trees) {
			Record out = tree.score(inputRecord, isEncoded);
			result.addPrediction(out instanceof OutputRecord ? ((OutputRecord) out).getPrediction() : null);
		}
		return result;
	}

	/** @return the forest's score record, filled anew for each record */
	public OutputRecord getOutputRecord() {
		return forest.getOutputRecord();
	}

	/** Writes the prediction, its confidence and the categories' shares of the votes. */
	public void converScoreResultToRecord(ScoreSettings setting, OutputRecord outputRecord, ScoreResult scoreResult) {
		outputRecord.clear();
		outputRecord.setPrediction(scoreResult.getPrediction());
		if (classification) {
			outputRecord.setConfidence(scoreResult.getConfidence());
			outputRecord.setProbability(scoreResult.getConfidence());
			for (Map.Entry<DataVal, Double> e : scoreResult.getProbabilities().entrySet()) {
				outputRecord.setProbability(e.getKey(), e.getValue());
			}
		}
	}

	public boolean isOutputInputData(boolean outputInputData) {
		return forest.isOutputInputData(outputInputData);
	}

	public DataModel getOutputDataModel() {
		return forest.getOutputDataModel();
	}

	public DataModel getOutputDataModel(DataModel inputDataModel) {
		return forest.getOutputDataModel(inputDataModel);
	}
}
