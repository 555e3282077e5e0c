/*
 * Merges map results by predictor name. It adds the counts into one summary and adds each
 * predictor's sum of squared changes across the results. It then divides each sum by the grand
 * total to get shares. setInput must be called before run, and getResult returns null until run
 * finishes.
 */
package com.qualara.ac.pi.facets;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.pi.evaluation.PIAnalysisSummary;
import com.qualara.ac.pi.evaluation.PIValues;
import com.qualara.ac.pi.serialize.PIMapResult;
import com.qualara.ac.pi.serialize.PIReduceResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The reduce step of predictor importance: adds up the counts and the sums of squared changes of
 * the map tasks, and gives each predictor its share of the total.
 */
public class PIReducer {

	private List<ACSerializable> mapResults = new ArrayList<ACSerializable>();
	private PIReduceResult result = null;

	public void setInput(List<ACSerializable> mapResults) {
		this.mapResults = mapResults;
	}

	public void run() {
		PIAnalysisSummary summary = new PIAnalysisSummary();
		List<String> predictors = new ArrayList<String>();
		List<Double> sums = new ArrayList<Double>();
		for (ACSerializable item : mapResults) {
			PIMapResult mapResult = (PIMapResult) item;
			summary.add(mapResult.getSummary().getNumOfRecordPairs(), mapResult.getSummary().getNumOfFilteredRecords());
			PIValues values = mapResult.getSums();
			for (int j = 0; j < values.getPredictors().size(); j++) {
				// Predictors are matched by name, so a predictor that appears in several map
				// results gets one summed entry, kept in order of first appearance.
				int index = predictors.indexOf(values.getPredictors().get(j));
				if (index == -1) {
					predictors.add(values.getPredictors().get(j));
					sums.add(values.getImportance()[j]);
				} else {
					sums.set(index, sums.get(index) + values.getImportance()[j]);
				}
			}
		}
		double total = 0;
		for (double sum : sums) {
			total += sum;
		}
		double[] importance = new double[sums.size()];
		for (int j = 0; j < importance.length; j++) {
			// A total of 0 gives every predictor a share of 0 and avoids dividing by zero. For
			// example, sums of 3 and 1 give 3/4 = 0.75 and 1/4 = 0.25.
			importance[j] = total > 0 ? sums.get(j) / total : 0;
		}
		result = new PIReduceResult(summary, new PIValues(predictors, importance));
	}

	public ACSerializable getResult() {
		return result;
	}
}
