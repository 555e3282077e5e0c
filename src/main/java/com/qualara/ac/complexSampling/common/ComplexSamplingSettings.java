/*
 * Reads the complex sampling component's parameters and checks them against a data model. It
 * collects the stratification key fields, a sampling setting for each stratum keyed by typed key
 * values, the random seed, the repeatable flag and an optional frequency field. The two-argument
 * constructor does all parsing and validation, throwing ComponentException or
 * ParamValidationException on bad input. The context constructor runs it first and then sets the
 * context seed and task id. validateStrataSettings runs once every stratum is loaded and settles
 * hasRecordCount. getSupportedParameters separately declares the accepted parameter shape for the
 * framework.
 */
package com.qualara.ac.complexSampling.common;

import com.qualara.ac.complexSampling.stratified.StratificationKeyFields;
import com.qualara.ac.complexSampling.stratified.StratumCountSettings;
import com.qualara.ac.complexSampling.stratified.StratumKeyValue;
import com.qualara.ac.complexSampling.stratified.StratumRatioSettings;
import com.qualara.ac.complexSampling.stratified.StratumSettings;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParamFunc;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Complex sampling component settings. Supplies convenience methods to components.
 */
public class ComplexSamplingSettings {
	/**
	 * Property key used to read the task id from the component context's properties.
	 */
	private static final String TASK_ID = "task.id";

	private Parameters parameters;
	private long componentSeed;
	/**
	 * Stays 0 when built without a context; getRandomSeed adds it to the component seed.
	 */
	private int contextSeed;
	/**
	 * Stays -1 when there is no context or the context has no task id, so getTaskKey then returns
	 * 0.
	 */
	private int taskId;
	private DataModel dataModel;
	private StratificationKeyFields keyFields = new StratificationKeyFields();
	/**
	 * TreeMap with no comparator, so StratumKeyValue must be comparable; this also makes
	 * getDisplayable list strata in key order.
	 */
	private Map<StratumKeyValue, StratumSettings> strataSettings = new TreeMap<StratumKeyValue, StratumSettings>();
	/**
	 * Null when no frequency field parameter is given; otherwise holds the field and its position
	 * in the data model's fields.
	 */
	private Tuple2<Field, Integer> frequencyField = null;
	private boolean repeatable;
	/**
	 * Null only until validateStrataSettings runs at the end of parsing; after construction it is
	 * true exactly when every stratum carries a record count.
	 */
	private Boolean hasRecordCount = null;

	/**
	 * Settings for complex sampling:
	 * <ul>
	 * <li> Stratification settings: Specifies for each stratum how many records need to be retrieved.</li>
	 * <li> Component seed: taken from the component parameters.</li>
	 * <li> Context seed and task id: taken from the component context.</li>
	 * </ul>
	 *
	 * @param parameters component parameters
	 * @param dataModel data model
	 * @param context component context
	 */
	public ComplexSamplingSettings(final Parameters parameters, final DataModel dataModel, ComponentContext context) {
		// Delegates first so all parameters are parsed, then overwrites the placeholder 0 and -1
		// that the delegate leaves for the context values.
		this(parameters,dataModel);
		this.contextSeed = context.getContextSeed();
		Integer tid = context.getProperties().getInt(TASK_ID);
		taskId = (tid!=null)?tid:-1;
	}

	/**
	 * Settings for complex sampling:
	 * <ul>
	 * <li> Stratification settings: Specifies for each stratum how many records need to be retrieved.</li>
	 * <li> Component seed: taken from the component parameters.</li>
	 * <li> The context seed is not set in this form.</li>
	 * </ul>
	 *
	 * @param parameters component parameters
	 * @param dataModel data model
	 */
	public ComplexSamplingSettings(final Parameters parameters, final DataModel dataModel){
		this.dataModel = dataModel;
		final Parameter stratificationParameter = parameters.getParameter(ParamName.STRATIFICATION);
		// The stratification parameter is a struct that holds the key field list and the optional
		// strata list.
		StructParamValue spv = stratificationParameter.getValueAs(StructParamValue.class);
		final ListParamValue keyFieldParameters = spv.get(ParamName.KEY_FIELDS).getValueAs(ListParamValue.class);
		// A key field list that is present but not a list value is reported as a missing required
		// parameter.
		if (keyFieldParameters == null)
			throw new ParamValidationException(
				new LocMsg(com.qualara.analyticframework.i18n.Messages.AEQAF0001E,
					"complexSampling:director",ParamName.KEY_FIELDS));
		// Each entry is cast to StringParamValue and resolved by name, then added with its data
		// model position, so key field order follows the parameter list.
		for (final ParamValue keyFieldParameter : keyFieldParameters) {
			if (keyFieldParameter == null)
				throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.NULL_KEY_FIELD_NAME));
			final String keyFieldName = ((StringParamValue)keyFieldParameter).getValue();
			final Field keyField = dataModel.getFields().getField(keyFieldName);
			if (keyField == null) {
				throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.KEY_FIELD_NOT_FOUND, keyFieldName));
			}
			// Only DISCRETE, FLAG, NOMINAL and ORDINAL measures are accepted, and the key field
			// must also have PRIMITIVE structure.
			if (!isDiscrete(keyField.getMeasure())) {
				throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.INVALID_KEY_FIELD_MEASURE, keyFieldName));
			}
			if (keyField.getStructure() != Structure.PRIMITIVE) {
				throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.INVALID_KEY_FIELD_STRUCTURE, keyFieldName));
			}
			this.keyFields.add(keyField, dataModel.getFields().getFieldPos(keyFieldName));
		}
		// An empty key field list is rejected, so every stratum key has at least one value.
		if (this.keyFields.size() == 0) {
			throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.NO_KEY_FIELDS_DEFINED));
		}
		// Strata are optional. Without them strataSettings stays empty and validateStrataSettings
		// sets hasRecordCount to false.
		if (spv.get(ParamName.STRATA) != null) {
			final ListParamValue strataParameters = spv.get(ParamName.STRATA).getValueAs(ListParamValue.class);
			if (strataParameters == null)
				throw new ParamValidationException(
					new LocMsg(com.qualara.analyticframework.i18n.Messages.AEQAF0001E,
						"complexSampling:director",ParamName.STRATA));
			for (final ParamValue strataParameter : strataParameters) {
				final ListParamValue stratumKeyValues =
					((StructParamValue)strataParameter).get(ParamName.KEY).getValueAs(ListParamValue.class);
				if (stratumKeyValues == null)
					throw new ParamValidationException(
						new LocMsg(com.qualara.analyticframework.i18n.Messages.AEQAF0001E,
							"complexSampling:director",ParamName.KEY));
				// The key must give one value per key field. For example, key fields [region, age]
				// need a key like ["north", 3]; ["north"] is rejected here.
				if (stratumKeyValues.getRawValue().size() != this.keyFields.size()) {
					throw new ComponentException(
							new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.INVALID_KEY_SIZE, stratumKeyValues.getRawValue().toString()));
				}
				final List<DataVal> stratumKey = new ArrayList<DataVal>();
				int idx = 0;
				// idx pairs the i-th key value with the i-th key field, so each value is converted
				// using that field's storage type.
				for (final ParamValue stratumKeyValue : stratumKeyValues) {
					try {
						stratumKey.add(makeDataVal(stratumKeyValue, this.keyFields.getField(idx++).getStorage()));
					} catch (final KeyValueTypeMismatch e) {
						throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.TYPE_MISMATCH_IN_KEY_VALUE,
								stratumKeyValues.getRawValue().toString(), makeErrorString(e.getExpectedType()), makeErrorString(e.getActualType())));
					}
				}
				// A second size check on the converted key, which now holds one DataVal per key
				// value.
				if (stratumKey.size() != this.keyFields.size()) {
					throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.INVALID_KEY_SIZE));
				}
				final Parameter samplingCountParam = ((StructParamValue)strataParameter).get(ParamName.SAMPLING_COUNT);
				final IntParamValue samplingCountParamValue = samplingCountParam == null ? null : samplingCountParam.getValueAs(IntParamValue.class);
				final Long samplingCount = samplingCountParamValue == null ? null : samplingCountParamValue.getValue();
				final Parameter samplingRatioParam = ((StructParamValue)strataParameter).get(ParamName.SAMPLING_RATIO);
				final RealParamValue samplingRatioParamValue = samplingRatioParam == null ? null : samplingRatioParam.getValueAs(RealParamValue.class);
				final Double samplingRatio = samplingRatioParamValue == null ? null : samplingRatioParamValue.getValue();
				// Exactly one of samplingCount or samplingRatio must be set. Giving both, such as
				// count 50 with ratio 0.2, fails here, and so does giving neither.
				if ((samplingCount == null && samplingRatio == null ) || (samplingCount != null && samplingRatio != null)) {
					throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.SAMPLING_RATIO_OR_SAMPLING_COUNT_REQUIRED));
				}
				// recordCount is optional for each stratum. validateStrataSettings later requires
				// that either every stratum has one or none does.
				final Parameter recordCountParam = ((StructParamValue)strataParameter).get(ParamName.RECORD_COUNT);
				final IntParamValue recordCountParamValue = recordCountParam == null ? null : recordCountParam.getValueAs(IntParamValue.class);
				final Long recordCount = recordCountParamValue == null ? null : recordCountParamValue.getValue();

				final StratumKeyValue key = new StratumKeyValue(stratumKey);
				// A key equal to one already in the map is a duplicate stratum and is rejected
				// rather than overwritten.
				if (this.strataSettings.get(key) != null)
					throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.STRATUM_ALREADY_DEFINED));
				// A count stratum becomes StratumCountSettings, otherwise a StratumRatioSettings;
				// both carry the possibly null record count.
				if (samplingCount != null) {
					this.strataSettings.put(key, new StratumCountSettings(samplingCount, recordCount));
				} else {
					this.strataSettings.put(key, new StratumRatioSettings(samplingRatio, recordCount));
				}
			}
		}
		// Runs only after all strata are in the map, because it compares record count presence
		// across all of them.
		validateStrataSettings();
		final Parameter randomSeedParam = parameters.getParameter(ParamName.RANDOM_SEED);
		// Random seed and repeatable are declared non-optional in getSupportedParameters, unlike
		// the frequency field, and are read here by direct casts.
		this.componentSeed = ((IntParamValue)randomSeedParam.getValue()).getValue();
		final Parameter repeatableFlag = parameters.getParameter(ParamName.REPEATABLE);
		this.repeatable = ((BoolParamValue)repeatableFlag.getValue()).getValue();
		final Parameter frequencyFieldParam = parameters.getParameter(ParamName.FREQUENCY_FIELD);
		// The frequency field is optional, but if the parameter exists it must name a primitive
		// INT or REAL field in the data model.
		if (frequencyFieldParam != null) {
			if (!frequencyFieldParam.hasValue())
				throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.NULL_FREQUENCY_FIELD_NAME));
			final String frequencyFieldName = frequencyFieldParam.getValueAs(StringParamValue.class).getValue();
			final Field frequencyField = dataModel.getFields().getField(frequencyFieldName);
			if (frequencyField == null)
				throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.FREQUENCY_FIELD_NOT_FOUND, frequencyFieldName));
			if (frequencyField.getStorage() != Storage.INT && frequencyField.getStorage() != Storage.REAL)
				throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.INVALID_FREQUENCY_FIELD_STORAGE, frequencyFieldName));
			if (frequencyField.getStructure() != Structure.PRIMITIVE)
				throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.INVALID_FREQUENCY_FIELD_STRUCTURE, frequencyFieldName));
			this.frequencyField = new Tuple2<Field, Integer>(frequencyField, dataModel.getFields().getFieldPos(frequencyFieldName));
		}
		this.parameters = parameters;

		// context dependent values...not set
		this.contextSeed =0;
		taskId=-1;

	}

	/**
	 * Accepts only DISCRETE, FLAG, NOMINAL and ORDINAL measures as valid stratification key
	 * measures.
	 */
	private boolean isDiscrete(final Measure measure) {
		switch (measure) {
		case DISCRETE: case FLAG: case NOMINAL: case ORDINAL:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Thrown by makeDataVal when a key value's parameter class does not match its field's storage.
	 * The constructor catches it and turns both classes into readable names for the error message.
	 */
	public class KeyValueTypeMismatch extends Exception {

		private static final long serialVersionUID = 1L;
		private final Class<?> expectedType;
		private final Class<?> actualType;

		public KeyValueTypeMismatch(final Class<?> expectedType, final Class<?> actualType) {
			this.expectedType = expectedType;
			this.actualType = actualType;
		}

		public Class<?> getExpectedType() {
			return this.expectedType;
		}

		public Class<?> getActualType() {
			return this.actualType;
		}
	}

	/**
	 * Converts one key value to a DataVal for the given storage. A null or value-less parameter
	 * gives that storage's typed null. INT needs an IntParamValue and STRING needs a
	 * StringParamValue, while REAL, DATE, TIME and TIMESTAMP all need a RealParamValue holding the
	 * numeric value.
	 */
	private DataVal makeDataVal(final ParamValue paramValue, final Storage storage) throws KeyValueTypeMismatch {
		if (paramValue == null || !paramValue.hasValue()) {
			switch (storage) {
			case INT:		return IntVal.makeNull();
			case REAL:		return RealVal.makeNull();
			case STRING:	return StringVal.makeNull();
			case DATE:		return DateVal.makeNull();
			case TIME:		return TimeVal.makeNull();
			case TIMESTAMP:	return TimestampVal.makeNull();
			}
		} else {
			switch (storage) {
			case INT: {
				if (!(paramValue instanceof IntParamValue)) {
					throw new KeyValueTypeMismatch(IntParamValue.class, paramValue.getClass());
				}
				final Long keyFieldValue = ((IntParamValue)paramValue).getValue();
				if (keyFieldValue == null)
					return IntVal.makeNull();
				else
					return new IntVal(keyFieldValue);
			} case REAL: {
				if (!(paramValue instanceof RealParamValue)) {
					throw new KeyValueTypeMismatch(RealParamValue.class, paramValue.getClass());
				}
				final Double keyFieldValue = ((RealParamValue)paramValue).getValue();
				if (keyFieldValue == null)
					return RealVal.makeNull();
				else
					return new RealVal(keyFieldValue);
			} case STRING: {
				if (!(paramValue instanceof StringParamValue)) {
					throw new KeyValueTypeMismatch(StringParamValue.class, paramValue.getClass());
				}
				final String keyFieldValue = ((StringParamValue)paramValue).getValue();
				if (keyFieldValue == null)
					return StringVal.makeNull();
				else
					return new StringVal(keyFieldValue);
			} case DATE: {
				if (!(paramValue instanceof RealParamValue)) {
					throw new KeyValueTypeMismatch(RealParamValue.class, paramValue.getClass());
				}
				final Double keyFieldValue = ((RealParamValue)paramValue).getValue();
				if (keyFieldValue == null)
					return DateVal.makeNull();
				else
					return new DateVal(keyFieldValue);
			} case TIME: {
				if (!(paramValue instanceof RealParamValue)) {
					throw new KeyValueTypeMismatch(RealParamValue.class, paramValue.getClass());
				}
				final Double keyFieldValue = ((RealParamValue)paramValue).getValue();
				if (keyFieldValue == null)
					return TimeVal.makeNull();
				else
					return new TimeVal(keyFieldValue);
			} case TIMESTAMP: {
				if (!(paramValue instanceof RealParamValue)) {
					throw new KeyValueTypeMismatch(RealParamValue.class, paramValue.getClass());
				}
				final Double keyFieldValue = ((RealParamValue)paramValue).getValue();
				if (keyFieldValue == null)
					return TimestampVal.makeNull();
				else
					return new TimestampVal(keyFieldValue);
			}
			}
		}
		// Reached only when the storage matches none of the switch cases, in which case no DataVal
		// is built.
		return null;
	}

	/**
	 * Gives short names for the three parameter value classes, such as IntParamValue becoming
	 * "Integer". Any other class is shown by its fully qualified name.
	 */
	private String makeErrorString(final Class<?> type) {
		if (type.equals(IntParamValue.class)) {
			return "Integer";
		} else if (type.equals(RealParamValue.class)) {
			return "Real";
		} else if (type.equals(StringParamValue.class)) {
			return "String";
		}
		return type.getName();
	}

	/**
	 * The first stratum visited decides whether record counts are expected, and every later
	 * stratum must match. For example, if strata A and B have record counts and C has none, C
	 * fails the check. The same error is used in both directions.
	 */
	private void validateStrataSettings() {
		for (final StratumSettings stratumSetting : this.strataSettings.values()) {
			if (this.hasRecordCount == null) {
				this.hasRecordCount = stratumSetting.getRecordCount() != null;
			} else {
				if (this.hasRecordCount && stratumSetting.getRecordCount() == null) {
					throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.RECORD_COUNT_MUST_BE_SET_FOR_ALL_STRATA));
				} else if (!this.hasRecordCount && stratumSetting.getRecordCount() != null) {
					throw new ComponentException(new LocMsg(com.qualara.ac.complexSampling.i18n.Messages.RECORD_COUNT_MUST_BE_SET_FOR_ALL_STRATA));
				}
			}
		}
		// Still null only when the map is empty, so no strata means no record counts.
		if (this.hasRecordCount == null) {
			this.hasRecordCount = false;	// no strata defined
		}
	}

	/**
	 * Declares the accepted parameters: a required stratification struct holding keyFields and an
	 * optional strata list, then the random seed, the repeatable flag and the optional frequency
	 * field. Each strata entry is a struct of key, samplingCount, samplingRatio and recordCount.
	 */
	public static Parameters getSupportedParameters() {
		final ExpectParam expectRepeatable =
				new ExpectParam(ParamName.REPEATABLE, new ExpectBoolParam(), false);
		final ExpectParam expectRandomSeed =
				new ExpectParam(ParamName.RANDOM_SEED, new ExpectIntParam(), false);
		final ExpectParam expectFrequencyField =
				new ExpectParam(ParamName.FREQUENCY_FIELD, new ExpectStringParam(), true);
		// The key check rejects only a null value; its length and value types are checked later in
		// the constructor against the key fields.
		final ExpectParamFunc expectKey =
				new ExpectParamFunc(ParamName.KEY, new Function1Unit<ExpectParamFunc.Content>() {
					@Override
					public void apply(final ExpectParamFunc.Content c) {
						final ParamValue value = c.value();
						if (value == null) {
							throw new ParamValidationException(
									new LocMsg(com.qualara.analyticframework.i18n.Messages.AEQAF0001E,c.component(),c.parameter()));
						}
					}
				});
		final ExpectParam expectSamplingCount =
				new ExpectParam(ParamName.SAMPLING_COUNT, new ExpectIntParam() {{ minValue = 0L; }}, true);
		final ExpectParam expectSamplingRatio =
				new ExpectParam(ParamName.SAMPLING_RATIO, new ExpectRealParam() {{ minValue = 0D; maxValue = 1D; }}, true);
		final ExpectParam expectRecordCount =
				new ExpectParam(ParamName.RECORD_COUNT, new ExpectIntParam() {{ minValue = 0L; }}, true);
		// Like the key check, this rejects only a null value; field existence, measure and
		// structure are checked in the constructor.
		final ExpectParamFunc expectKeyFields =
				new ExpectParamFunc(ParamName.KEY_FIELDS,new Function1Unit<ExpectParamFunc.Content>() {
					@Override
					public void apply(final ExpectParamFunc.Content c) {
						final ParamValue value = c.value();
						if (value == null) {
							throw new ParamValidationException(
									new LocMsg(com.qualara.analyticframework.i18n.Messages.AEQAF0001E,c.component(),c.parameter()));
						}
					}
				});
		final ExpectParam expectStrata =
				new ExpectParam(ParamName.STRATA,
						   new ExpectListParam(
								new ExpectStructParam(
									    expectKey, expectSamplingCount,  expectSamplingRatio, expectRecordCount)),
						   true);
		final ExpectParam expectStratification =
				new ExpectParam(ParamName.STRATIFICATION,
						new ExpectStructParam(expectKeyFields, expectStrata),
						false);
		return new Parameters(
				expectStratification,
				expectRandomSeed,
				expectRepeatable,
				expectFrequencyField);
	}

	public Parameters getParameters() {
		return this.parameters;
	}

	/**
	 * Adds the seeds in long arithmetic, then truncates to int. For example, componentSeed 10 and
	 * contextSeed 5 give 15, and a sum beyond the int range wraps.
	 */
	public int getRandomSeed() {
		// Combine the component seed with the context seed
		return (int)(this.componentSeed + contextSeed);
	}

	public DataModel getDataModel() {
		return this.dataModel;
	}

	public StratificationKeyFields getKeyFields() {
		return this.keyFields;
	}

	public Tuple2<Field, Integer> getFrequencyField() {
		return this.frequencyField;
	}

	public StratumSettings getStratumSettings(final StratumKeyValue key) {
		return this.strataSettings.get(key);
	}

	/**
	 * Returns the primitive flag boxed, so the result is never null.
	 */
	public Boolean isRepeatable() {
		return this.repeatable;
	}

	/**
	 * Unboxes the field, which validateStrataSettings always sets during construction, so it is
	 * never null here.
	 */
	public boolean hasRecordCount() {
		return this.hasRecordCount;
	}

	/**
	 * Shifts the task id by one, so a missing task id (-1) gives 0 and task id 0 gives 1.
	 */
	public int getTaskKey() {
		return this.taskId + 1;
	}

	/**
	 * Builds a multi-line dump of the seeds, task id, key fields, each stratum in key order, the
	 * frequency field name or "<null>", and both flags.
	 */
	public String getDisplayable() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\ncomponentSeed=" + this.componentSeed);
		sb.append("\ncontextSeed=" + this.contextSeed);
		sb.append("\ntaskId=" + this.taskId);
		sb.append("\nkeyFields="  + this.keyFields);
		for (final  Map.Entry<StratumKeyValue, StratumSettings> stratumSettings : this.strataSettings.entrySet()) {
			sb.append("\n   " + stratumSettings.getKey() + " : " + stratumSettings.getValue());
		}
		sb.append("\nfrequencyField=" + (this.frequencyField == null ? "<null>" : this.frequencyField._1().getName()));
		sb.append("\nrepeatable=" + this.repeatable);
    	sb.append("\nhasRecordCount=" + this.hasRecordCount);
    	return sb.toString();
	}

	/**
	 * Parameter names as they appear in the component's parameter structure, shared by the
	 * constructor and getSupportedParameters.
	 */
	private static final class ParamName {
		static final String STRATIFICATION = "stratification";
		static final String KEY_FIELDS = "keyFields";
		static final String STRATA = "strata";
		static final String KEY = "key";
		static final String SAMPLING_COUNT = "samplingCount";
		static final String SAMPLING_RATIO = "samplingRatio";
		static final String RECORD_COUNT = "recordCount";
		static final String RANDOM_SEED = "randomSeed";
		static final String REPEATABLE = "repeatable";
		static final String FREQUENCY_FIELD = "frequencyField";
	}

}
