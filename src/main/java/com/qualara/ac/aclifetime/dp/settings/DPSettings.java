package com.qualara.ac.aclifetime.dp.settings;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.DataVal;

/**
 * The settings that the data preparation of the lifetime analyses shares: the time, status,
 * frequency, strata and group fields as indexes into the variable list (-1 or null where none is
 * given), the treatments of missing strata and groups and of conflicting records, and the
 * definitions of the status values.
 */
public class DPSettings {

	/** The values of the status field that mean one status: a range, single values, or both. */
	public static class StatusDefinition {
		private final double from;
		private final double to;
		private final List<String> points;

		public StatusDefinition(double from, double to, List<String> points) {
			this.from = from;
			this.to = to;
			this.points = points;
		}

		/** @return whether the value lies in the range, ends included, or is one of the points */
		public boolean matches(DataVal val) {
			Object raw = val.getUnderlyingValue();
			double x = raw instanceof Number ? ((Number) raw).doubleValue() : Double.NaN;
			if (!Double.isNaN(from) && x >= from && x <= to) {
				return true;
			}
			for (String point : points) {
				if (point.equals(String.valueOf(raw))) {
					return true;
				}
				try {
					if (Double.parseDouble(point) == x) {
						return true;
					}
				} catch (NumberFormatException e) {
					// a text point matches only as text
				}
			}
			return false;
		}
	}

	protected int beginFieldIndex = -1;
	protected int endFieldIndex = -1;
	protected int truncationFieldIndex = -1;
	protected int statusFieldIndex = -1;
	protected int freqFieldIndex = -1;
	protected int[] strataFieldIndexes = null;
	protected int[] groupFieldIndexes = null;
	protected MissingTreatment strataMissingTreatment = MissingTreatment.DISCARD;
	protected MissingTreatment groupMissingTreatment = MissingTreatment.DISCARD;
	protected StatusTreatment statusConflictTreatment = StatusTreatment.DISCARDCONFLICTRECORD;
	protected IntervalTreatment intervalConflictTreatment = IntervalTreatment.DISCARDCONFLICTRECORD;
	protected Map<StatusType, StatusDefinition> definedStatus = new EnumMap<StatusType, StatusDefinition>(StatusType.class);
	protected StatusType undefinedStatus = StatusType.None;
	protected double[] binning = null;

	/**
	 * Reads the data preparation parameters: beginField, endField, truncationField, statusField,
	 * freqField, strataFields, groupFields, strataMissingTreatment, groupMissingTreatment,
	 * statusConflictTreatment, intervalConflictTreatment, definedStatus and undefinedStatus.
	 *
	 * @throws ACException if a named field is not in the variable list
	 */
	public void parse(Parameters params, VarList varList) {
		ParamParser parser = ParamParser.getParser(params);
		beginFieldIndex = fieldIndex(parser.getString("beginField"), varList);
		endFieldIndex = fieldIndex(parser.getString("endField"), varList);
		truncationFieldIndex = fieldIndex(parser.getString("truncationField"), varList);
		statusFieldIndex = fieldIndex(parser.getString("statusField"), varList);
		freqFieldIndex = fieldIndex(parser.getString("freqField"), varList);
		strataFieldIndexes = fieldIndexes(parser.getStringList("strataFields"), varList);
		groupFieldIndexes = fieldIndexes(parser.getStringList("groupFields"), varList);
		if (parser.getString("strataMissingTreatment") != null) {
			strataMissingTreatment = MissingTreatment.fromString(parser.getString("strataMissingTreatment"));
		}
		if (parser.getString("groupMissingTreatment") != null) {
			groupMissingTreatment = MissingTreatment.fromString(parser.getString("groupMissingTreatment"));
		}
		if (parser.getString("statusConflictTreatment") != null) {
			statusConflictTreatment = StatusTreatment.fromString(parser.getString("statusConflictTreatment"));
		}
		if (parser.getString("intervalConflictTreatment") != null) {
			intervalConflictTreatment = IntervalTreatment.fromString(parser.getString("intervalConflictTreatment"));
		}
		if (parser.getString("undefinedStatus") != null) {
			undefinedStatus = StatusType.fromString(parser.getString("undefinedStatus"));
		}
		definedStatus.clear();
		Parameter defined = params.getParameter("definedStatus");
		if (defined != null && defined.getValue() instanceof StructParamValue) {
			StructParamValue statuses = (StructParamValue) defined.getValue();
			for (Parameter status : statuses) {
				if (status.getValue() instanceof StructParamValue) {
					definedStatus.put(StatusType.fromString(status.getName()),
							statusDefinition((StructParamValue) status.getValue()));
				}
			}
		}
	}

	private static StatusDefinition statusDefinition(StructParamValue item) {
		double from = Double.NaN;
		double to = Double.NaN;
		Parameter range = item.get("range");
		if (range != null && range.getValue() instanceof StructParamValue) {
			StructParamValue ft = (StructParamValue) range.getValue();
			Double f = ((RealParamValue) ft.get("from").getValue()).getValue();
			Double t = ((RealParamValue) ft.get("to").getValue()).getValue();
			// the defaults of the supported parameters leave a range without bounds
			if (f != null && t != null) {
				from = f;
				to = t;
			}
		}
		List<String> points = new ArrayList<String>();
		Parameter list = item.get("points");
		if (list != null && list.getValue() instanceof ListParamValue) {
			for (ParamValue p : (ListParamValue) list.getValue()) {
				points.add(((StringParamValue) p).getValue());
			}
		}
		return new StatusDefinition(from, to, points);
	}

	private static int fieldIndex(String name, VarList varList) {
		if (name == null || name.isEmpty() || varList == null) {
			return -1;
		}
		int index = varList.indexOf(name);
		if (index == -1) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return index;
	}

	private static int[] fieldIndexes(List<String> given, VarList varList) {
		// an empty name, as the defaults of the supported parameters give, names no field
		List<String> names = new ArrayList<String>();
		for (int i = 0; given != null && i < given.size(); i++) {
			if (given.get(i) != null && !given.get(i).isEmpty()) {
				names.add(given.get(i));
			}
		}
		if (names.isEmpty() || varList == null) {
			return null;
		}
		int[] indexes = new int[names.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = fieldIndex(names.get(i), varList);
		}
		return indexes;
	}

	/**
	 * @return the status that the value of the status field means: the defined status that it
	 *         matches, else the undefined status
	 */
	public StatusType getStatus(DataVal val) {
		for (Map.Entry<StatusType, StatusDefinition> e : definedStatus.entrySet()) {
			if (e.getValue().matches(val)) {
				return e.getKey();
			}
		}
		return undefinedStatus;
	}

	public int getBeginFieldIndex() {
		return beginFieldIndex;
	}

	public int getEndFieldIndex() {
		return endFieldIndex;
	}

	public int getTruncationFieldIndex() {
		return truncationFieldIndex;
	}

	public int getStatusFieldIndex() {
		return statusFieldIndex;
	}

	public int getFreqFieldIndex() {
		return freqFieldIndex;
	}

	public int[] getStrataFieldIndexes() {
		return strataFieldIndexes;
	}

	public int[] getGroupFieldIndexes() {
		return groupFieldIndexes;
	}

	public MissingTreatment getStrataMissingTreatment() {
		return strataMissingTreatment;
	}

	public MissingTreatment getGroupMissingTreatment() {
		return groupMissingTreatment;
	}

	public StatusTreatment getStatusConflictTreatment() {
		return statusConflictTreatment;
	}

	public IntervalTreatment getIntervalConflictTreatment() {
		return intervalConflictTreatment;
	}

	/** @return the cut points that bin the strata and group values, null when they are not binned */
	public double[] getBinning() {
		return binning;
	}
}
