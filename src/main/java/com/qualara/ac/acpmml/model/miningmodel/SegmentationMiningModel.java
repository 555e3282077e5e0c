/*
 * Scores a record by encoding it once and testing each segment's predicate, in order, against the
 * encoded record. The output of every segment that tests true goes into the shared
 * baseModelOutputs list, and the chosen scorer combines that list. Predicates, segments and
 * weights are parallel lists. preScore passes the input variables to this model and then to each
 * segment.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML MiningModel with a Segmentation: every segment whose predicate is true scores the
 * record, and the scorer of the multiple model method combines their outputs.
 */
public class SegmentationMiningModel extends MiningModel {

	private final MultipleModelMethod multipleModelMethod;
	private final List<BaseModel> segments = new ArrayList<BaseModel>();
	private final List<ScorePredicate> predicates = new ArrayList<ScorePredicate>();
	private final MultiModelScorer scorer;

	public SegmentationMiningModel(String modelName, MiningFunction functionName, String algorithmName,
			MultipleModelMethod multipleModelMethod, ScoreModel parent) {
		super(modelName, functionName, algorithmName, true, parent);
		this.multipleModelMethod = multipleModelMethod;
		// Only average selects the averaging scorer; every other method, unknown included, falls
		// back to majority voting.
		this.scorer = multipleModelMethod == MultipleModelMethod.average
				? new AverageClassificationScorer(this) : new MajorityVoteClassificationScorer(this);
	}

	/**
	 * The three lists share one index per segment, so adding all three together keeps them
	 * aligned.
	 */
	public void addSegment(ScorePredicate predicate, BaseModel model, double weight) {
		predicates.add(predicate);
		segments.add(model);
		baseModelWeights.add(weight);
	}

	@Override
	public BaseModel getBaseModel() {
		// Throws IndexOutOfBoundsException when no segment was added.
		return segments.get(0);
	}

	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		return scorer.getPossibleResultDescriptors();
	}

	@Override
	public boolean preScore(VarList inputVarList) {
		if (!super.preScore(inputVarList)) {
			return false;
		}
		// Stops at the first segment that fails, leaving the later segments unprepared.
		for (BaseModel model : segments) {
			if (!model.preScore(inputVarList)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		inputRecord = super.score(inputRecord, isEncoded);
		encodedRecord.encode(inputRecord, isEncoded);
		// Cleared per record so that outputs of the previous record never reach the scorer; when
		// no predicate is true, the list stays empty and the scorer returns a cleared record.
		baseModelOutputs.clear();
		for (int i = 0; i < segments.size(); i++) {
			if (predicates.get(i).evaluate(encodedRecord) == PredicateResult.True) {
				baseModelOutputs.add((OutputRecord) segments.get(i).score(inputRecord, isEncoded));
			}
		}
		return scorer.score(inputRecord, isEncoded);
	}

	@Override
	public MultipleModelMethod getMultipleModelMethod() {
		return multipleModelMethod;
	}

	@Override
	public MiningModelType getMiningModelType() {
		return MiningModelType.segmentation;
	}
}
