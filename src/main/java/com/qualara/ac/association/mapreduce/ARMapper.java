package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts, over the transactions of one data split, the items (first pass) or the candidate item
 * sets of the pass the director set up. Each record is one transaction; its items are the values of
 * the antecedent and consequent fields, "field=value".
 */
public class ARMapper implements Mapper {

	/** The key of the counts in the results of the mappers and the reducer. */
	public static final String RESULT_KEY = "arCounts";

	private AprioriSettings settings;
	private VarList varList;
	private ARMapperState state;
	private final Map<String, Integer> itemIds = new HashMap<String, Integer>();
	private final ARReducerState counts = new ARReducerState();

	@Override
	public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
		this.varList = varList;
		settings = new AprioriSettings(parameters, varList);
		state = sharedData == null ? new ARMapperState()
				: ACSerializationUtils.readObjectDirect(ARMapperState.class, sharedData);
		for (int i = 0; i < state.getItems().size(); i++) {
			itemIds.put(state.getItems().get(i), i);
		}
	}

	@Override
	public void processRecords(RecordIterator records) {
		List<int[]> candidates = state.getCandidates();
		while (records.hasNext()) {
			Record record = records.next();
			double weight = weight(record, varList, settings);
			if (!(weight > 0)) {
				continue;
			}
			counts.addTransaction(weight);
			List<String> items = items(record, varList, settings);
			if (state.isFirstPass()) {
				for (String item : items) {
					counts.addCount(item, weight);
				}
				continue;
			}
			ItemSet transaction = toItemSet(items, itemIds);
			for (int c = 0; c < candidates.size(); c++) {
				if (transaction.contains(new ItemSet(candidates.get(c)))) {
					counts.addCount(String.valueOf(c), weight);
				}
			}
		}
	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		return ACMapReduceUtils.createResults(RESULT_KEY, counts);
	}

	/**
	 * @return the ids of the known items among the given ones
	 */
	static ItemSet toItemSet(List<String> items, Map<String, Integer> itemIds) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String item : items) {
			Integer id = itemIds.get(item);
			if (id != null) {
				ids.add(id);
			}
		}
		int[] a = new int[ids.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = ids.get(i);
		}
		return new ItemSet(a);
	}

	/**
	 * @return the frequency weight of the record: 1 without a weight field, and NaN when its
	 *         weight is missing
	 */
	static double weight(Record record, VarList varList, AprioriSettings settings) {
		if (settings.getWeightField() == null) {
			return 1;
		}
		DataVal val = record.getField(varList.getVar(settings.getWeightField()).getValueIndex());
		return val == null || val.isNull() ? Double.NaN : ((Number) val.getUnderlyingValue()).doubleValue();
	}

	/**
	 * @return the items of a record: "field=value" for each field with a value; a flag field gives
	 *         an item only for its true value when only true flags make items, and a binned
	 *         continuous field gives its bin
	 */
	static List<String> items(Record record, VarList varList, AprioriSettings settings) {
		List<String> items = new ArrayList<String>();
		for (String name : settings.getFields()) {
			Variable var = varList.getVar(name);
			DataVal val = record.getField(var.getValueIndex());
			if (val == null || val.isNull()) {
				continue;
			}
			if (var.isFlag() && settings.isOnlyTrueFlags() && var.getEncoder() != null
					&& var.getEncoder().getTrueValue() != null && !val.equals(var.getEncoder().getTrueValue())) {
				continue;
			}
			double[] cuts = settings.getCutPoints(name);
			String value;
			if (cuts != null && val.getUnderlyingValue() instanceof Number) {
				value = binLabel(((Number) val.getUnderlyingValue()).doubleValue(), cuts);
			} else {
				value = String.valueOf(val.getUnderlyingValue());
			}
			items.add(name + "=" + value);
		}
		return items;
	}

	private static String binLabel(double x, double[] cuts) {
		int bin = 0;
		while (bin < cuts.length && x >= cuts[bin]) {
			bin++;
		}
		if (bin == 0) {
			return "<" + cuts[0];
		}
		if (bin == cuts.length) {
			return ">=" + cuts[cuts.length - 1];
		}
		return "[" + cuts[bin - 1] + "," + cuts[bin] + ")";
	}
}
