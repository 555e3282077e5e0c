package com.qualara.ac.acpmml.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of PMML scoring: null and typed values, category encoding and output of data models.
 */
public class ScoreUtils {

	/** @return a null value of the given storage; string for storages without a null of their own */
	public static DataVal makeNullVal(VariableStorage storage) {
		if (storage == VariableStorage.Real) {
			return RealVal.makeNull();
		}
		if (storage == VariableStorage.Integer) {
			return IntVal.makeNull();
		}
		return StringVal.makeNull();
	}

	/** @return the value of text in the given storage */
	public static DataVal makeDataValFromString(VariableStorage storage, String text) {
		if (text == null) {
			return makeNullVal(storage);
		}
		if (storage == VariableStorage.Real) {
			return new RealVal(Double.parseDouble(text));
		}
		if (storage == VariableStorage.Integer) {
			return new IntVal((int) Math.round(Double.parseDouble(text)));
		}
		return new StringVal(text);
	}

	/** @return whether the value is absent, null or a missing number */
	public static boolean isMissing(DataVal value) {
		return value == null || value.isNull() || (value.getUnderlyingValue() instanceof Number
				&& MissingValue.isMissing(((Number) value.getUnderlyingValue()).doubleValue()));
	}

	/** @return the value as a double, or missing when it is null or not a number */
	public static double doubleValue(DataVal value) {
		if (value == null || value.isNull()) {
			return MissingValue.getMissing();
		}
		Object v = value.getUnderlyingValue();
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1.0 : 0.0;
		}
		try {
			return Double.parseDouble(String.valueOf(v));
		} catch (NumberFormatException e) {
			return MissingValue.getMissing();
		}
	}

	/**
	 * @return the category index of a categorical variable's value, or the number of a continuous
	 *         one; missing when the value is null or not a known category
	 */
	public static double encode(Variable var, DataVal value) {
		if (value == null || value.isNull()) {
			return MissingValue.getMissing();
		}
		Encoder encoder = var.getEncoder();
		if (var.isCategorical() && encoder != null) {
			int n = encoder.getNumOfCategories();
			for (int i = 0; i < n; i++) {
				DataVal c = encoder.decode(i);
				if (c.equals(value) || c.toString().equals(value.toString())) {
					return i;
				}
			}
			return MissingValue.getMissing();
		}
		return doubleValue(value);
	}

	/** @return the target's categories in encoder order; empty for a continuous target */
	public static DataVal[] getCategories(Variable target) {
		if (target == null || target.getEncoder() == null || !target.isCategorical()) {
			return new DataVal[0];
		}
		Encoder encoder = target.getEncoder();
		DataVal[] result = new DataVal[encoder.getNumOfCategories()];
		for (int i = 0; i < result.length; i++) {
			result[i] = encoder.decode(i);
		}
		return result;
	}

	public static String toString(Record record) {
		if (record == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < record.getNumFields(); i++) {
			if (i > 0) sb.append(", ");
			sb.append(record.getField(i));
		}
		return sb.append(']').toString();
	}

	public static String toString(Object value) {
		return String.valueOf(value);
	}

	public static String toXML(DataModel dataModel) {
		return dataModel == null ? "" : dataModel.toXmlString();
	}

	public static String toXML(Parameters parameters) {
		return String.valueOf(parameters);
	}

	/** @return an iterator without records */
	public static RecordIterator emptyRecordIterator() {
		return new RecordIterator() {
			@Override
			public boolean hasNext() {
				return false;
			}

			@Override
			public Record next() {
				return null;
			}

			@Override
			public float getProgress() {
				return 1.0f;
			}
		};
	}

	/** @return a data model with an empty field list */
	public static DataModel emptyDataModel() {
		return new DataModel.Builder().setFields(new Fields()).build();
	}

	/** Writes the data model as the XML entry id.xml of the container. */
	public static void writeDataModel(WritableContainer container, DataModel dataModel, String id) {
		OutputStream os = container.createEntry(new ContainerEntry(id + ".xml", new MetaData(
				new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType()))));
		try {
			os.write(toXML(dataModel).getBytes(StandardCharsets.UTF_8));
			os.close();
		} catch (Exception e) {
			IOUtils.close(os);
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
	}
}
