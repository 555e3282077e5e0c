/*
 * Tracks per-field value ranges of the regular data in the map and reduce style of the framework.
 * init resolves which fields to watch and their positions in the data model. updateForRecord then
 * widens each field's min and max pair record by record. merge folds partial results together.
 * writeObject and readObject carry only the range map, in the order the fields were first added.
 */
package com.qualara.ac.stemdp.stemdp.range;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stemdp.stemdp.base.RawRecordUpdatableResult;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Range of each input field (and the target) of the regular data: its smallest and largest non-null
 * value, in that order; a field without values has an empty list.
 */
public class RangeResult implements RawRecordUpdatableResult {

	/**
	 * Each value is either empty or exactly [min, max]. LinkedHashMap keeps the fields in the
	 * order they were added, and serialization follows that order.
	 */
	private Map<String, ArrayList<DataVal>> inputFieldsMap = new LinkedHashMap<String, ArrayList<DataVal>>();

	private DataModel dataModel;
	/**
	 * These lists run in parallel, so entry i of names has its record position at entry i of
	 * positions. Both are filled only by init.
	 */
	private List<String> names = new ArrayList<String>();
	private List<Integer> positions = new ArrayList<Integer>();

	/**
	 * This constructor leaves the data model null, so init has no model to find positions in. It
	 * suits instances filled through readObject.
	 */
	public RangeResult() {
	}

	public RangeResult(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters parameters, VarList varList, DataInput sharedData) {
		StemdpParamParser parser = new StemdpParamParser(parameters);
		List<String> fields = new ArrayList<String>(parser.getRegularInputFieldNameList());
		// The target field is tracked after the input fields, and only when its name is a valid
		// string.
		if (StemdpUtils.isValidString(parser.getRegularTargetFieldName())) {
			fields.add(parser.getRegularTargetFieldName());
		}
		for (String name : fields) {
			// A name that appears twice, such as a target that is also an input, is tracked once.
			if (!inputFieldsMap.containsKey(name)) {
				names.add(name);
				positions.add(StemdpUtils.fieldIndex(dataModel, name));
				inputFieldsMap.put(name, new ArrayList<DataVal>());
			}
		}
	}

	@Override
	public void updateForRecord(Record record) {
		// Uses the positions cached by init, so init must run before any record arrives.
		for (int i = 0; i < names.size(); i++) {
			DataVal val = record.getField(positions.get(i));
			// Null values leave the range untouched, so a field with only nulls keeps an empty
			// list.
			if (val != null && !val.isNull()) {
				update(inputFieldsMap.get(names.get(i)), val, val);
			}
		}
	}

	/**
	 * An empty range takes min and max as they are. Otherwise each bound widens by
	 * DataVal.compareTo. For example, [3, 9] with 1 becomes [1, 9], and then with 12 becomes [1,
	 * 12].
	 */
	private static void update(ArrayList<DataVal> range, DataVal min, DataVal max) {
		if (range.isEmpty()) {
			range.add(min);
			range.add(max);
			return;
		}
		if (min.compareTo(range.get(0)) < 0) {
			range.set(0, min);
		}
		if (max.compareTo(range.get(1)) > 0) {
			range.set(1, max);
		}
	}

	/**
	 * Takes the ranges of another result in.
	 */
	public void merge(RangeResult other) {
		for (Map.Entry<String, ArrayList<DataVal>> e : other.inputFieldsMap.entrySet()) {
			// A field known only to the other result is added here, so after the merge this result
			// covers the union of fields.
			ArrayList<DataVal> range = inputFieldsMap.get(e.getKey());
			if (range == null) {
				inputFieldsMap.put(e.getKey(), range = new ArrayList<DataVal>());
			}
			if (!e.getValue().isEmpty()) {
				update(range, e.getValue().get(0), e.getValue().get(1));
			}
		}
	}

	public Map<String, ArrayList<DataVal>> getInputFieldsMap() {
		return inputFieldsMap;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Layout: field count, then for each field its name, its list size (0 or 2) and its
		// values.
		dataOutput.writeInt(inputFieldsMap.size());
		for (Map.Entry<String, ArrayList<DataVal>> e : inputFieldsMap.entrySet()) {
			ACSerializationUtils.writeString(e.getKey(), dataOutput);
			dataOutput.writeInt(e.getValue().size());
			for (DataVal val : e.getValue()) {
				ACSerializationUtils.writeDataVal(val, dataOutput);
			}
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Only the range map is restored; names, positions and dataModel keep whatever they held.
		inputFieldsMap = new LinkedHashMap<String, ArrayList<DataVal>>();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			String name = ACSerializationUtils.readString(dataInput);
			int size = dataInput.readInt();
			ArrayList<DataVal> vals = new ArrayList<DataVal>();
			for (int j = 0; j < size; j++) {
				vals.add(ACSerializationUtils.readDataVal(dataInput));
			}
			inputFieldsMap.put(name, vals);
		}
		return this;
	}
}
