package com.qualara.ac.pi.facets;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.pi.evaluation.PIAnalysisSummary;
import com.qualara.ac.pi.evaluation.PIValues;
import com.qualara.ac.pi.pmml.PISharedPMML;
import com.qualara.ac.pi.record.PIScoreRecord;
import com.qualara.ac.pi.scorer.PIScorer;
import com.qualara.ac.pi.serialize.PIMapResult;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The map step of predictor importance. The records with no missing predictor value are taken in
 * pairs (the first with the second, the third with the fourth, ...). For each record of a pair and
 * each predictor, the record is scored with the predictor set to the value of the other record,
 * and the squared change of the model's output (the prediction of a continuous target, the
 * probability of each category otherwise) is added to the predictor's sum.
 */
public class PIMapper {

	private final ComponentContext context;
	private final RecordChannel recordChannel;
	private final VarList varList;
	private PISharedPMML sharedPMML = null;
	private PIMapResult result = null;

	public PIMapper(ComponentContext context, RecordChannel recordChannel, VarList varList) {
		this.context = context;
		this.recordChannel = recordChannel;
		this.varList = varList;
	}

	public void setInput(PISharedPMML sharedPMML) {
		this.sharedPMML = sharedPMML;
	}

	public void run() {
		PIScorer scorer = new PIScorer(context, recordChannel);
		scorer.setPMML(sharedPMML.getPMML());
		scorer.setup();
		List<String> names = new ArrayList<String>();
		List<Variable> predictors = scorer.getPredictors();
		int[] indexes = new int[predictors.size()];
		for (int j = 0; j < indexes.length; j++) {
			names.add(predictors.get(j).getName());
			indexes[j] = varList.indexOf(names.get(j));
			if (indexes[j] == -1) {
				throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, names.get(j));
			}
		}
		Variable target = scorer.getTarget();
		int numInterests = target.isContinuous() || target.getEncoder() == null ? 1
				: Math.max(1, target.getEncoder().getNumOfCategories());
		double[] sums = new double[indexes.length];
		double pairs = 0;
		double filtered = 0;
		Record first = null;
		RecordIterator it = recordChannel.getRecordIterator();
		while (it.hasNext()) {
			Record record = it.next();
			if (isMissing(record, indexes)) {
				filtered++;
			} else if (first == null) {
				first = new PIScoreRecord(record);
			} else {
				Record second = new PIScoreRecord(record);
				addChanges(scorer, first, second, indexes, sums, numInterests);
				addChanges(scorer, second, first, indexes, sums, numInterests);
				pairs++;
				first = null;
			}
		}
		PIAnalysisSummary summary = new PIAnalysisSummary();
		summary.add(pairs, filtered);
		result = new PIMapResult(summary, new PIValues(names, sums));
	}

	public ACSerializable getResult() {
		return result;
	}

	private boolean isMissing(Record record, int[] indexes) {
		for (int index : indexes) {
			DataVal val = record.getField(index);
			Variable var = varList.getVar(index);
			if (val == null || val.isNull() || (var.getEncoder() != null && var.getEncoder().isMissingValue(val))) {
				return true;
			}
		}
		return false;
	}

	/** Adds the squared changes of the output of the record when each predictor takes the other's value. */
	private static void addChanges(PIScorer scorer, Record record, Record other, int[] indexes, double[] sums,
			int numInterests) {
		double[] base = new double[numInterests];
		scorer.score(new PIScoreRecord(record), base);
		for (int j = 0; j < indexes.length; j++) {
			PIScoreRecord changed = new PIScoreRecord(record);
			changed.setField(indexes[j], other.getField(indexes[j]));
			double[] out = new double[numInterests];
			scorer.score(changed, out);
			for (int k = 0; k < numInterests; k++) {
				sums[j] += (out[k] - base[k]) * (out[k] - base[k]);
			}
		}
	}
}
