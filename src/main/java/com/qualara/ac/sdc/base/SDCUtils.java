/*
 * Works out how the SDC merge groups the input fields and what record layout results.
 * computeMergedFields reads the input indexes from the settings and the encoders from the
 * variables to build scale groups, categorical groups and the mapped-flag indexes.
 * createMergedDataModel turns that result into a data model: the untouched fields, then list
 * fields, using the two membership helpers to skip merged fields. createContainerChannel wraps
 * output containers as a framework channel.
 */
package com.qualara.ac.sdc.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.sdc.i18n.Messages;
import com.qualara.ac.sdc.output.MergedFieldsResult;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the SDC engine.
 */
public class SDCUtils {

	/**
	 * Groups the input fields: scale fields with the same range and missing values form one group,
	 * categorical fields with the same measure and categories, in order, another.
	 */
	public static MergedFieldsResult computeMergedFields(SDCSettings settings, VarList varList) {
		// These are parallel lists: scaStats.get(g) is the signature of the scale group whose
		// indexes are in scaIndexList.get(g), and catKeys pairs with catIndexList the same way.
		List<List<Integer>> scaIndexList = new ArrayList<List<Integer>>();
		List<ScaUniStats> scaStats = new ArrayList<ScaUniStats>();
		List<List<Integer>> catIndexList = new ArrayList<List<Integer>>();
		List<List<Object>> catKeys = new ArrayList<List<Object>>();

		for (Integer index : settings.getInputIndexList()) {
			Variable var = varList.getVar(index);
			Encoder encoder = var.getEncoder();
			if (var.isContinuous()) {
				Interval range = encoder.getValidInterval();
				// A field with no valid interval gets missing values for both bounds instead of a
				// range; note the high bound is passed before the low.
				ScaUniStats stats = range == null ? new ScaUniStats(MissingValue.getMissing(),
						MissingValue.getMissing(), encoder.getMissingValues())
						: new ScaUniStats(range.getHigh(), range.getLow(), encoder.getMissingValues());
				int group = 0;
				// A linear search finds the first group with matching stats, so groups keep the
				// order of their first field. Example: fields 3, 5 and 7, where 3 and 7 match,
				// give [[3, 7], [5]].
				while (group < scaStats.size() && !scaStats.get(group).isTheSame(stats)) {
					group++;
				}
				if (group == scaStats.size()) {
					scaStats.add(stats);
					scaIndexList.add(new ArrayList<Integer>());
				}
				scaIndexList.get(group).add(index);
			} else {
				// A categorical field with no known categories cannot form a key, so it is
				// rejected here.
				if (encoder.getNumOfCategories() == 0) {
					throw new ACException(Messages.FIELD_VALUE_NOT_AVAILABLE, var.getName());
				}
				// The key is the measure level followed by every decoded category in encoder
				// order. Two fields with the same categories in another order, or with another
				// measure level, fall into different groups.
				List<Object> key = new ArrayList<Object>();
				key.add(var.getMeasureLevel());
				for (int i = 0; i < encoder.getNumOfCategories(); i++) {
					key.add(encoder.decode(i));
				}
				// indexOf compares keys with List.equals, element by element, so equal keys built
				// separately still match.
				int group = catKeys.indexOf(key);
				if (group < 0) {
					group = catKeys.size();
					catKeys.add(key);
					catIndexList.add(new ArrayList<Integer>());
				}
				catIndexList.get(group).add(index);
			}
		}
		// The mapped-flag list is copied into a new ArrayList, so the result does not share the
		// settings' list.
		return new MergedFieldsResult(scaIndexList, catIndexList,
				new ArrayList<Integer>(settings.getMapFieldIndexList()));
	}

	public static boolean isIndexInList(List<Integer> list, int index) {
		return list.contains(index);
	}

	public static boolean isIndexInNestList(List<List<Integer>> nestList, int index) {
		for (List<Integer> list : nestList) {
			if (list.contains(index)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The data model of the merged records: the fields left unmerged, then one list field a scale
	 * group and a categorical group, named as in SDCOutput.json, then the list of mapped flag names.
	 */
	public static DataModel createMergedDataModel(DataModel inputModel, MergedFieldsResult mfResult) {
		List<Field> fields = new ArrayList<Field>();
		Fields inFields = inputModel.getFields();
		for (int i = 0; i < inFields.getNumberOfFields(); i++) {
			// A field is kept as it is only when it is in no scale group, no categorical group and
			// not among the mapped flags.
			if (!isIndexInNestList(mfResult.getScaIndexList(), i)
					&& !isIndexInList(mfResult.getMapFieldIndexList(), i)
					&& !isIndexInNestList(mfResult.getCatIndexList(), i)) {
				fields.add(inFields.getField(i));
			}
		}
		addListFields(fields, "conListField", mfResult.getScaIndexList(), Measure.CONTINUOUS, Storage.REAL);
		addListFields(fields, "catListField", mfResult.getCatIndexList(), Measure.NOMINAL, Storage.STRING);
		// One list field holds all mapped flags, and it gets a null element count, unlike the
		// group fields.
		if (mfResult.getMapFieldIndexList().size() > 0) {
			fields.add(listField("mapListField", Measure.NOMINAL, Storage.STRING, null));
		}
		return new DataModel.Builder().setFields(new Fields(fields.toArray(new Field[fields.size()]))).build();
	}

	private static void addListFields(List<Field> fields, String name, List<List<Integer>> groups,
			Measure measure, Storage storage) {
		for (int i = 0; i < groups.size(); i++) {
			// A suffix is added only when there are several groups. One scale group gives
			// conListField; two give conListField_0 and conListField_1. The element count is the
			// group's size.
			fields.add(listField(groups.size() > 1 ? name + "_" + i : name, measure, storage,
					groups.get(i).size()));
		}
	}

	private static Field listField(String name, Measure measure, Storage storage, final Integer count) {
		// An anonymous subclass sets the protected structure and elementCount fields in an
		// instance initializer, after the Field constructor has run.
		return new Field(name, measure, storage, Role.INPUT) {
			{
				structure = Structure.LIST;
				elementCount = count;
			}
		};
	}

	public static ContainerChannel createContainerChannel(final List<ReadableContainer> containers,
			final String name) {
		return AFUtils.toContainerChannel(name, containers);
	}
}
