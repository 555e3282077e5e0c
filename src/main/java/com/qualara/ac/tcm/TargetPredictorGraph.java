package com.qualara.ac.tcm;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The graph of a TCM model: its series, and for each target series the series that predict it.
 * Its JSON form, the TCMGraph.json entry of a model container, lists the series ids in order and
 * gives each target the indexes of its predictors:
 * <pre>
 * { "series": ["0-0", "0-1"], "targets": { "0-1": [0, 1] } }
 * </pre>
 */
public class TargetPredictorGraph {

	private List<String> series = new ArrayList<String>();
	private Map<String, Integer> seriesIndex = new LinkedHashMap<String, Integer>();
	private Map<String, Set<Integer>> targets = new LinkedHashMap<String, Set<Integer>>();

	/**
	 * @return the index of the series, added when new
	 */
	public int addSeries(String id) {
		Integer index = seriesIndex.get(id);
		if (index == null) {
			index = series.size();
			series.add(id);
			seriesIndex.put(id, index);
		}
		return index;
	}

	/**
	 * Adds a target with its predictors.
	 */
	public void addTarget(String target, List<String> predictors) {
		addSeries(target);
		Set<Integer> set = new LinkedHashSet<Integer>();
		for (String p : predictors) {
			set.add(addSeries(p));
		}
		targets.put(target, set);
	}

	public List<String> getAllSeries() {
		return new ArrayList<String>(series);
	}

	public List<String> getAllTargetSeries() {
		return new ArrayList<String>(targets.keySet());
	}

	public boolean isTarget(String id) {
		return targets.containsKey(id);
	}

	/**
	 * @return the dimension and metric values of the series at the index
	 */
	public int[] getSeries(int index) {
		return new FieldID(series.get(index)).getDimMetricValue();
	}

	/**
	 * @return the indexes of the predictors of the target, empty for a series that is no target
	 */
	public Set<Integer> getPredictorIndexSet(String target) {
		Set<Integer> set = targets.get(target);
		return set == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<Integer>(set);
	}

	/**
	 * @return the indexes of the ancestors of the target up to the given number of generations:
	 *         its predictors, their predictors and so on; the target itself is left out
	 */
	public Set<Integer> getPredictorIndexSet(String target, int generations) {
		Set<Integer> result = new LinkedHashSet<Integer>();
		Set<String> current = new HashSet<String>();
		current.add(target);
		for (int g = 0; g < generations && !current.isEmpty(); g++) {
			Set<String> next = new HashSet<String>();
			for (String t : current) {
				for (Integer index : getPredictorIndexSet(t)) {
					if (!series.get(index).equals(target) && result.add(index)) {
						next.add(series.get(index));
					}
				}
			}
			current = next;
		}
		return result;
	}

	/**
	 * @return the ids of the series at the indexes
	 */
	public Set<String> getSeriesSet(Set<Integer> indexes) {
		Set<String> set = new LinkedHashSet<String>();
		for (Integer index : indexes) {
			set.add(series.get(index));
		}
		return set;
	}

	/**
	 * @return the largest number of predictors of a target
	 */
	public int getMaxPredictorNum() {
		int max = 0;
		for (Set<Integer> set : targets.values()) {
			max = Math.max(max, set.size());
		}
		return max;
	}

	@SuppressWarnings("unchecked")
	public void fromJSON(InputStream is) {
		JSONObject json;
		try {
			json = JSONObject.parse(is);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
		}
		series.clear();
		seriesIndex.clear();
		targets.clear();
		Object list = json.get("series");
		Object map = json.get("targets");
		if (!(list instanceof List) || !(map instanceof Map)) {
			throw new ACException(ACMessages.JSON_PARSE_ERROR);
		}
		for (Object s : (List<Object>) list) {
			addSeries(String.valueOf(s));
		}
		for (Map.Entry<String, Object> e : ((Map<String, Object>) map).entrySet()) {
			Set<Integer> set = new LinkedHashSet<Integer>();
			for (Object index : (List<Object>) e.getValue()) {
				int i = ((Number) index).intValue();
				if (i < 0 || i >= series.size()) {
					throw new ACException(ACMessages.JSON_PARSE_ERROR);
				}
				set.add(i);
			}
			addSeries(e.getKey());
			targets.put(e.getKey(), set);
		}
	}

	public String toJSON() {
		JSONObject json = new JSONObject();
		json.put("series", new ArrayList<String>(series));
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Set<Integer>> e : targets.entrySet()) {
			map.put(e.getKey(), new ArrayList<Integer>(e.getValue()));
		}
		json.put("targets", map);
		return json.toString();
	}
}
