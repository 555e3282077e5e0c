/*
 * Scans one data split and, for each rule in the shared state, adds the weighted event location of
 * each transaction to as many as four accumulators: one for transactions holding the whole rule,
 * one for the antecedent, one for the consequent, and one for the antecedent without the
 * consequent. Items come from ARMapper.items and weights from ARMapper.weight, so they use the
 * same "field=value" names and weights as rule mining. The state is read from shared data in
 * initMapper, filled in processRecords and returned as the mapper result.
 */
package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.ac.star.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects, over the transactions of one data split, the event locations of the transactions that
 * hold each mined rule, its antecedent and its consequent.
 */
public class GeoInfoMapper implements Mapper {

	/** The key of the locations in the results of the mappers and the reducer. */
	public static final String RESULT_KEY = "geoInfo";

	private AprioriSettings settings;
	private VarList varList;
	private GeoInfoMapperState state;

	@Override
	public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
		this.varList = varList;
		settings = new AprioriSettings(parameters, varList);
		// Both the rule list and the starting location accumulators come from the shared data, so
		// a mapper starts from whatever the director serialized.
		state = ACSerializationUtils.readObjectDirect(GeoInfoMapperState.class, sharedData);
	}

	@Override
	public void processRecords(RecordIterator records) {
		String[] xy = settings.getEventCoordinates();
		int xIndex = valueIndex(xy[0]);
		int yIndex = valueIndex(xy[1]);
		while (records.hasNext()) {
			Record record = records.next();
			double weight = ARMapper.weight(record, varList, settings);
			DataVal x = record.getField(xIndex);
			DataVal y = record.getField(yIndex);
			// A record adds to no accumulator when its weight is zero, negative or NaN (a missing
			// weight), or when it lacks either coordinate; !(weight > 0) catches NaN because every
			// comparison with NaN is false.
			if (!(weight > 0) || x == null || x.isNull() || y == null || y.isNull()) {
				continue;
			}
			double xv = ((Number) x.getUnderlyingValue()).doubleValue();
			double yv = ((Number) y.getUnderlyingValue()).doubleValue();
			// A set turns each containsAll check into hash lookups, and each item field gives at
			// most one item.
			Set<String> items = new HashSet<String>(ARMapper.items(record, varList, settings));
			for (int i = 0; i < state.getNRules(); i++) {
				boolean ant = items.containsAll(state.getAntecedent(i));
				boolean cons = items.containsAll(state.getConsequent(i));
				if (ant && cons) {
					state.getRuleGeoInfo().get(i).add(xv, yv, weight);
				}
				if (ant) {
					state.getAntGeoInfo().get(i).add(xv, yv, weight);
				}
				if (cons) {
					state.getConsGeoInfo().get(i).add(xv, yv, weight);
				}
				// For example, a transaction that holds the antecedent but not the consequent
				// lands in the antecedent and difference accumulators only.
				if (ant && !cons) {
					state.getDiffGeoInfo().get(i).add(xv, yv, weight);
				}
			}
		}
	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		return ACMapReduceUtils.createResults(RESULT_KEY, state);
	}

	private int valueIndex(String name) {
		if (varList.getVar(name) == null) {
			throw new ACException(Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL, name);
		}
		return varList.getVar(name).getValueIndex();
	}
}
