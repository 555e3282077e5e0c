/*
 * Combines base model outputs by majority vote: each output's predicted value counts as one vote,
 * and the category with the most votes wins. If any voter lacks a probability for its voted
 * category, probabilities become vote shares. Otherwise, ties are broken by the voters' average
 * probability, and each category's probability is averaged over the outputs that voted for the
 * winner. getPossibleResultDescriptors lists the fields this scorer can output, based on the model
 * settings.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MajorityVoteClassificationScorer extends MultiModelScorer {

	public MajorityVoteClassificationScorer(MiningModel model) {
		super(model);
	}

	public Record score(Record inputRecord, boolean isEncoded) {
		Record nullRecord = super.score(inputRecord, isEncoded);
		if (nullRecord != null) {
			return nullRecord;
		}

		OutputRecord record = getOutputRecord();
		Map<DataVal, Integer> probCatIndexes = model.getProbCatIndexes();
		
		double[] probs = new double[probCatIndexes.size()];
		Map<DataVal, Double> voteMap = new LinkedHashMap<DataVal, Double>();
		List<DataVal> vWin = new ArrayList<DataVal>();
		boolean missingProb = false;

		DataVal win = null;
		double max = 0;
		double maxProb = 0;

		// Votes are read from the field at the model's predicate index. Outputs with a null
		// prediction cast no vote. missingProb records whether any voter lacks a probability for
		// the category it voted for.
		for (Map.Entry<DataVal, Integer> it : probCatIndexes.entrySet()) {
			voteMap.put(it.getKey(), 0.0);

			for (int i = 0; i < baseModelOutputs.size(); i++) {
				OutputRecord baseOutput = baseModelOutputs.get(i);
				DataVal dataVal = baseOutput.getField(model.getPredicateIndex());
				if (dataVal == null) {
					continue;
				} else {
					if (it.getKey().compareTo(dataVal) == 0) {
						Double value = voteMap.get(it.getKey());
						voteMap.put(it.getKey(), value + 1);
						dataVal = baseOutput.getField(probCatIndexes.get(it
								.getKey()));

						if (!missingProb && ScoreUtils.isMissing(dataVal))
							missingProb = true;
					}
				}
			}

			Double value = voteMap.get(it.getKey());
			// With a strict comparison starting at 0, the first category in map order wins a tie
			// here, and win stays null when no votes were cast.
			if (value > max) {
				max = value;
				win = it.getKey();
			}
		}
		
		// if missing probability exist in base output record
		if (missingProb) {
			// The divisor is every output, including non-voters. For example, with 3 outputs and
			// votes A=2, B=1, the probabilities are 0.667 and 0.333, and maxProb is 0.667.
			int i = 0;
			for (Map.Entry<DataVal, Integer> it : probCatIndexes.entrySet()) {
				probs[i] = voteMap.get(it.getKey()) / baseModelOutputs.size();
				i++;
			}
			
			maxProb = max / baseModelOutputs.size();
			
		} else {
			for (Map.Entry<DataVal, Double> it : voteMap.entrySet()) {
				if (it.getValue() == max)
					vWin.add(it.getKey());
			}
			// several categories share the highest vote count
			if (vWin.size() > 1) {

				int i = 0;
				// Each tied category is scored by the mean probability its own voters gave it. For
				// example, if A's voters gave 0.6 and 0.8 and B's gave 0.9 and 0.7, B wins with
				// 0.8. With no votes at all, each mean is 0/0, which is NaN, so no comparison
				// succeeds and win stays null.
				for (DataVal winValue : vWin) {
					double prob = 0;
					double count = 0;
					for (int j = 0; j < baseModelOutputs.size(); j++) {
						OutputRecord baseOutput = baseModelOutputs.get(j);
						DataVal dataVal = baseOutput
								.getField(model.getPredicateIndex());
						if (dataVal == null) {
							continue;
						} else {
							if (winValue.compareTo(dataVal) == 0) {
								dataVal = baseOutput.getField(probCatIndexes
										.get(winValue));
								prob += ((RealVal) dataVal).getVal();
								count++;
							}
						}
					}
					prob = prob / count;
					if (prob > maxProb) {
						maxProb = prob;
						win = vWin.get(i);
					}
					i++;
				}
			}

			// Keeps the division below away from zero. With no votes, win is null and nothing is
			// added anyway.
			if (max == 0)
				max = 1;

			// For example, if two voters for A report (A 0.6, B 0.4) and (A 0.8, B 0.2), then A
			// gets 0.7 and B gets 0.3. Each voter's value is divided by the winning vote count.
			int i = 0;
			for (i = 0; i < baseModelOutputs.size(); i++) {
				OutputRecord baseOutput = baseModelOutputs.get(i);
				DataVal dataVal = baseOutput.getField(model.getPredicateIndex());
				if (dataVal == null) {
					continue;
				} else {
					if (win != null && win.compareTo(dataVal) == 0) {
						int j = 0;
						for (Map.Entry<DataVal, Integer> it : probCatIndexes
								.entrySet()) {
							dataVal = baseOutput.getField(it.getValue());
							probs[j] += ((RealVal) dataVal).getVal() / max;
							j++;
						}
					}
				}
			}

			// maxProb ends up as the larger of the tie-break mean and the highest averaged
			// probability.
			for (double prob : probs) {
				if (prob > maxProb)
					maxProb = prob;
			}

		}

		record.setPrediction(win);
		if (model.getSettings().getConfidencePolicy() == ConfidencePolicy.onProbability)
			record.setConfidence(maxProb);
		else
			record.setConfidence(confidenceOnIncreace(probs));

		record.setProbability(maxProb);

		int i = 0;
		for (Map.Entry<DataVal, Integer> it : probCatIndexes.entrySet()) {
			record.setProbability(it.getKey(), probs[i]);
			i++;
		}

		return record;
	}

	/**
	 * Each descriptor is added when its own setting or output-all is on. The confidence descriptor
	 * is tagged "confidence", and one probability descriptor is added per category. Unlike
	 * MiningModel's static version, this one does not check whether the target is continuous.
	 */
	public List<ScoreResultDescriptor> getPossibleResultDescriptors() {

		List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

		if (model.getSettings().isOutputPrediction()
				|| model.getSettings().isOutputAll()) {
			result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue,
					model.getTarget().getName(), model.getTarget().getStorage()));
		}

		if (model.getSettings().isOutputConfidence()
				|| model.getSettings().isOutputAll()) {
			ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(
					ScoreResultType.Confidence, model.getTarget().getName(),
					model.getTarget().getStorage());
			scoreResultDescriptor.setTag("confidence");
			result.add(scoreResultDescriptor);
		}

		if (model.getSettings().isOutputProbability()
				|| model.getSettings().isOutputAll()) {
			result.add(new ScoreResultDescriptor(ScoreResultType.Probability,
					model.getTarget().getName(), model.getTarget().getStorage()));
		}

		if (model.getSettings().isOutputProbabilityCategory()
				|| model.getSettings().isOutputAll()) {
			for (int i = 0; i < model.getCategories().length; i++) {
				result.add(new ScoreResultDescriptor(
						ScoreResultType.Probability, model.getTarget()
								.getName(), model.getTarget().getStorage(),
						model.getCategories()[i]));
			}
		}
		return result;

	}
}
