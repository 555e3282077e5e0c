/*
 * Converts between a data model and a variable list in both directions. createVarList turns each
 * field into a Variable, gives it the field's position as its value index, attaches the field
 * summary if there is one, and then lets the role parameters override the roles. createField and
 * createDataModel go the other way. A list encoder becomes the list structure, and a categorical
 * encoder becomes valid values. Storage, measure and role are mapped by switches, and any
 * unmatched case falls back to the Unknown, Typeless or None value.
 */
package com.qualara.ac.acmetadata;

import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the variable list of a data model, and data model fields of variables.
 *
 * A variable takes its role, measurement level and categories from its field. A field without a
 * measure is continuous when it has a numeric storage and nominal otherwise; a field without a role
 * is an input. The parameters "targetField" and "inputFieldList", when given, set the target and
 * the inputs instead of the roles of the data model.
 */
public class VarListHelper {

  public static VarList createVarList(DataModel dataModel) {
    return createVarList(dataModel, null);
  }

  /**
   * Parameters may be null; then every role comes from the data model alone.
   */
  public static VarList createVarList(DataModel dataModel, Parameters parameters) {
    VarList varList = new VarList();
    // Without data summaries each variable keeps a null summary.
    FieldSummaries summaries = dataModel.getDataSummaries() == null ? null
        : dataModel.getDataSummaries().getFieldSummaries();
    int index = 0;
    for (Field field : dataModel.getFields()) {
      Variable var = createVariable(field);
      // The counter follows field order, so the third field gets value index 2.
      var.valueIndex = index++;
      if (summaries != null) {
        var.summary = summaries.getFieldSummary(var.name);
      }
      varList.addVar(var);
    }
    applyRoleParameters(varList, parameters);
    return varList;
  }

  /**
   * The raw value may be a list or a single value. Null items, and items whose text is empty, are
   * dropped, and a missing parameter gives an empty list.
   */
  private static List<String> names(Parameters parameters, String name) {
    Parameter p = parameters == null ? null : parameters.getParameter(name);
    Object raw = p == null || p.getValue() == null ? null : p.getValue().getRawValue();
    List<String> result = new ArrayList<String>();
    if (raw instanceof List) {
      for (Object o : (List<?>) raw) {
        if (o != null && !o.toString().isEmpty()) {
          result.add(o.toString());
        }
      }
    } else if (raw != null && !raw.toString().isEmpty()) {
      result.add(raw.toString());
    }
    return result;
  }

  private static void applyRoleParameters(VarList varList, Parameters parameters) {
    List<String> targets = names(parameters, "targetField");
    List<String> inputs = names(parameters, "inputFieldList");
    // If neither parameter names any field, the roles from the data model stay as they are.
    if (targets.isEmpty() && inputs.isEmpty()) {
      return;
    }
    for (Variable var : varList) {
      // Once target names are given, they replace the target roles of the model: only a listed
      // name is a target.
      boolean target = targets.isEmpty() ? var.isTarget() : targets.contains(var.name);
      // Without an input list, model inputs stay inputs unless they are now targets. With one,
      // only listed names are inputs, so a name in both lists becomes Both. For example, with
      // targets [y] and no input list, a field y whose model role is Input gets target true and
      // input false, so its role is Target.
      boolean input = inputs.isEmpty() ? var.isInput() && !target : inputs.contains(var.name);
      var.role = target ? (input ? VariableRole.Both : VariableRole.Target)
          : (input ? VariableRole.Input : VariableRole.None);
    }
  }

  /**
   * Storage is set before the measure level because a field without a measure takes its level from
   * the storage. The level must be set before the encoder is chosen because isCategorical reads
   * it.
   */
  private static Variable createVariable(Field field) {
    Variable var = new Variable();
    var.name = field.getName();
    var.label = field.getDisplayLabel();
    var.storage = dataModel2VarListStorage(field.getStorage());
    var.mLevel = measureLevel(field.getMeasure(), var.storage);
    var.role = role(field.getRole());
    Encoder encoder;
    if (var.isCategorical()) {
      encoder = categoricalEncoder(field, var);
    } else {
      encoder = new ContinuousEncoder();
    }
    // For a list field, the value encoder is wrapped together with the element count, so its
    // categories describe each element.
    if (field.getStructure() == Structure.LIST) {
      encoder = new ListEncoder(encoder, field.getElementCount());
    }
    var.encoder = encoder;
    return var;
  }

  private static Encoder categoricalEncoder(Field field, Variable var) {
    BaseFieldContent content = field.getBaseFieldContent();
    ValidValues values = content == null ? null : content.getValues();
    // With no valid values to list, the categorical encoder is created with no categories given.
    if (values == null || values.isEmpty()) {
      return new CategoricalEncoder();
    }
    List<DataVal> vals = new ArrayList<DataVal>();
    List<String> labels = new ArrayList<String>();
    for (ValidValue v : values) {
      // Values are parsed with the variable's storage, so for Real storage the string "2" becomes
      // a real value.
      vals.add(toDataVal(v.getValue(), var.storage));
      labels.add(v.getDisplayLabel());
    }
    CategoricalEncoder encoder = new CategoricalEncoder(vals);
    encoder.setValueLabels(labels);
    if (var.isFlag()) {
      // a flag lists its false value first and its true value last
      encoder.setTrueValue(vals.get(vals.size() - 1));
    }
    return encoder;
  }

  private static MeasureLevel measureLevel(Measure measure, VariableStorage storage) {
    // For example, INT storage without a measure gives Continuous, while STRING or DATE storage
    // gives Nominal.
    if (measure == null) {
      return storage == VariableStorage.Integer || storage == VariableStorage.Real ? MeasureLevel.Continuous
          : MeasureLevel.Nominal;
    }
    switch (measure) {
      case CONTINUOUS:
        return MeasureLevel.Continuous;
      case NOMINAL:
      // DISCRETE is treated as Nominal, and any measure not matched here maps to Typeless.
      case DISCRETE:
        return MeasureLevel.Nominal;
      case ORDINAL:
        return MeasureLevel.Ordinal;
      case FLAG:
        return MeasureLevel.Flag;
      default:
        return MeasureLevel.Typeless;
    }
  }

  private static VariableRole role(Role role) {
    if (role == null) {
      return VariableRole.Input;
    }
    switch (role) {
      case INPUT:
        return VariableRole.Input;
      case TARGET:
        return VariableRole.Target;
      case BOTH:
        return VariableRole.Both;
      default:
        return VariableRole.None;
    }
  }

  /**
   * A null or unmatched storage maps to Unknown.
   */
  public static VariableStorage dataModel2VarListStorage(Storage storage) {
    if (storage == null) {
      return VariableStorage.Unknown;
    }
    switch (storage) {
      case INT:
        return VariableStorage.Integer;
      case REAL:
        return VariableStorage.Real;
      case STRING:
        return VariableStorage.String;
      case DATE:
        return VariableStorage.Date;
      case TIME:
        return VariableStorage.Time;
      case TIMESTAMP:
        return VariableStorage.Timestamp;
      default:
        return VariableStorage.Unknown;
    }
  }

  /**
   * This reverses dataModel2VarListStorage, and Unknown maps to Storage.UNKNOWN.
   */
  private static Storage storage(VariableStorage storage) {
    switch (storage) {
      case Integer:
        return Storage.INT;
      case Real:
        return Storage.REAL;
      case String:
        return Storage.STRING;
      case Date:
        return Storage.DATE;
      case Time:
        return Storage.TIME;
      case Timestamp:
        return Storage.TIMESTAMP;
      default:
        return Storage.UNKNOWN;
    }
  }

  /**
   * A null level gives a null measure, which measureLevel later resolves from the storage.
   */
  private static Measure measure(MeasureLevel level) {
    if (level == null) {
      return null;
    }
    switch (level) {
      case Continuous:
        return Measure.CONTINUOUS;
      case Nominal:
        return Measure.NOMINAL;
      case Ordinal:
        return Measure.ORDINAL;
      case Flag:
        return Measure.FLAG;
      default:
        return Measure.TYPELESS;
    }
  }

  private static Role role(VariableRole role) {
    switch (role) {
      case Input:
        return Role.INPUT;
      case Target:
        return Role.TARGET;
      case Both:
        return Role.BOTH;
      default:
        return Role.NONE;
    }
  }

  /**
   * @return the value of a string in the storage, e.g. "3" as an int value for Integer
   */
  public static DataVal toDataVal(String str, VariableStorage storage) {
    if (str == null) {
      // A null string gives a null string value whatever the storage is.
      return StringVal.makeNull();
    }
    switch (storage) {
      case Integer:
        // Integer text is parsed as a double and truncated toward zero, so "3.7" becomes 3. For
        // the numeric and date/time storages, text that is not a number throws
        // NumberFormatException.
        return new IntVal((long) Double.parseDouble(str));
      case Real:
        return new RealVal(Double.parseDouble(str));
      case Date:
        return new DateVal(Double.parseDouble(str));
      case Time:
        return new TimeVal(Double.parseDouble(str));
      case Timestamp:
        return new TimestampVal(Double.parseDouble(str));
      default:
        return new StringVal(str);
    }
  }

  /**
   * @return the categories of an encoder as valid values with their labels; for a flag the true
   *         value comes last
   */
  public static ValidValues createValidValues(Encoder encoder, boolean isFlag) {
    List<ValidValue> values = new ArrayList<ValidValue>();
    int trueIndex = -1;
    for (int i = 0; i < encoder.getNumOfCategories(); i++) {
      DataVal val = encoder.decode(i);
      // Only the position of the true value is recorded here; every category is still added in
      // encoder order.
      if (isFlag && val != null && val.equals(encoder.getTrueValue())) {
        trueIndex = values.size();
      }
      values.add(new ValidValue.Builder().setValue(val == null ? null : val.toString())
          .setDisplayLabel(encoder.getLabelOfValue(i)).build());
    }
    if (trueIndex >= 0) {
      // Moving the true value to the end restores the order that categoricalEncoder expects. For
      // example, categories [T, F] with true value T become [F, T].
      values.add(values.remove(trueIndex));
    }
    return new ValidValues.Builder().setValidValues(values).build();
  }

  public static Field createField(Variable var) {
    return createField(var, null);
  }

  /**
   * @param var the variable of the field
   * @param baseVar the variable the field is derived from, or null
   */
  public static Field createField(final Variable var, final Variable baseVar) {
    final Encoder encoder = var.getEncoder();
    // For a list variable, the categories come from the element encoder, while the element count
    // comes from the list encoder.
    final Encoder valueEncoder = encoder instanceof ListEncoder ? ((ListEncoder) encoder).getSubEncoder() : encoder;
    // The anonymous subclass's initializer sets Field's fields after the four-argument constructor
    // has run.
    return new Field(var.getName(), measure(var.getMeasureLevel()), storage(var.getStorage()), role(var.getRole())) {
      {
        displayLabel = var.getLabel();
        if (baseVar != null) {
          baseField = baseVar.getName();
        }
        if (encoder instanceof ListEncoder) {
          structure = Structure.LIST;
          elementCount = ((ListEncoder) encoder).getElementCount();
        }
        // Valid values are written only for a categorical variable whose encoder has at least one
        // category.
        if (var.isCategorical() && valueEncoder != null && valueEncoder.getNumOfCategories() > 0) {
          baseFieldContent = new BaseFieldContent.Builder()
              .setValues(createValidValues(valueEncoder, var.isFlag())).build();
        }
      }
    };
  }

  /**
   * @return a data model with one field a variable, in order
   */
  public static DataModel createDataModel(VarList varList) {
    List<Field> fields = new ArrayList<Field>();
    for (Variable var : varList) {
      fields.add(createField(var));
    }
    // Fields keep the variable list's order, so createVarList on the result gives each variable
    // back its position as its value index.
    return new DataModel.Builder().setFields(new Fields(fields.toArray(new Field[fields.size()]))).build();
  }
}
