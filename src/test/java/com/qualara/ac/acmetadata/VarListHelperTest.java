/*
 * Builds variable lists from a small four-field data model and checks what VarListHelper takes
 * from it. These are roles, measures, storage, value indexes and category encoders. It also checks
 * how the targetField and inputFieldList parameters replace the model's roles. Finally, converting
 * a VarList back to a DataModel and reading it again must keep the target, the flag and the
 * category order. dataModel is public because ACSerializationUtilsTest reuses it.
 */
package com.qualara.ac.acmetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class VarListHelperTest {

  /**
   * An instance initializer of an anonymous Field subclass sets baseFieldContent when values are
   * given. Each valid value gets its upper-cased text as display label, which the label check
   * below relies on.
   */
  private static Field field(String name, Measure measure, Storage storage, Role role, final String... values) {
    return new Field(name, measure, storage, role) {
      {
        if (values.length > 0) {
          List<ValidValue> vals = new ArrayList<ValidValue>();
          for (String v : values) {
            vals.add(new ValidValue.Builder().setValue(v).setDisplayLabel(v.toUpperCase()).build());
          }
          baseFieldContent = new BaseFieldContent.Builder()
              .setValues(new ValidValues.Builder().setValidValues(vals).build()).build();
        }
      }
    };
  }

  /**
   * The field order age, color, buy, id fixes the value indexes 0 to 3. id has a null measure.
   */
  public static DataModel dataModel() {
    return new DataModel.Builder().setFields(new Fields(
        field("age", Measure.CONTINUOUS, Storage.INT, Role.INPUT),
        field("color", Measure.NOMINAL, Storage.STRING, Role.INPUT, "red", "green", "blue"),
        field("buy", Measure.FLAG, Storage.STRING, Role.TARGET, "no", "yes"),
        field("id", null, Storage.INT, Role.RECORD_ID))).build();
  }

  @Test
  public void rolesMeasuresAndCategoriesComeFromTheDataModel() {
    VarList varList = VarListHelper.createVarList(dataModel(), new Parameters());

    assertEquals(4, varList.size());
    assertEquals("buy", varList.getTarget().getName());
    // buy is the third field, so its index is 2.
    assertEquals(2, varList.indexOfTarget());
    // Only age and color are inputs, because buy is the target and id the record id.
    assertEquals(Arrays.asList(0, 1), varList.indexesOfInputs());
    assertTrue(varList.getVar("buy").isFlag());
    // With flag values no then yes, the true value is yes.
    assertEquals(new StringVal("yes"), varList.getVar("buy").getEncoder().getTrueValue());
    // a field without a measure is continuous when its storage is numeric; record id is no input
    assertTrue(varList.getVar("id").isContinuous());
    assertFalse(varList.getVar("id").isInput());
    assertEquals(3, varList.getVar("id").getValueIndex());

    Variable color = varList.getVar("color");
    assertTrue(color.isCategorical());
    assertEquals(3, color.getEncoder().getNumOfCategories());
    // Index 1 is green, whose label GREEN comes from field.
    assertEquals("GREEN", color.getEncoder().getLabelOfValue(1));
    assertEquals(1.0, color.getEncoder().encodeConst(new StringVal("green")));
    // the categories of the data model are fixed: an unknown value is not added
    assertTrue(MissingValue.isMissing(color.getEncoder().encode(new StringVal("pink"))));
    assertEquals(3, color.getEncoder().getNumOfCategories());
    // A null value also encodes as missing, not as a new category.
    assertTrue(MissingValue.isMissing(color.getEncoder().encode(StringVal.makeNull())));

    // A continuous int field encodes to the same number as a double.
    assertEquals(42.0, varList.getVar("age").getEncoder().encode(new IntVal(42)));
  }

  @Test
  public void targetAndInputParametersReplaceTheRoles() {
    Parameters params = new Parameters(Parameter.makeStringParam("targetField", "age"),
        new Parameter("inputFieldList", new ListParamValue(new StringParamValue("color"))));
    VarList varList = VarListHelper.createVarList(dataModel(), params);

    assertEquals("age", varList.getTarget().getName());
    // Only color, at index 1, is an input now. age, which was an input, becomes the target, and
    // buy loses its target role.
    assertEquals(Arrays.asList(1), varList.indexesOfInputs());
    assertEquals(VariableRole.None, varList.getVar("buy").getRole());
  }

  @Test
  public void dataModelOfVariablesKeepsMeasuresRolesAndCategories() {
    VarList varList = VarListHelper.createVarList(dataModel());
    // Converts the variables back to a data model and builds a new VarList from it.
    VarList again = VarListHelper.createVarList(VarListHelper.createDataModel(varList));

    assertEquals("buy", again.getTarget().getName());
    assertTrue(again.getVar("buy").isFlag());
    assertEquals(new StringVal("yes"), again.getVar("buy").getEncoder().decode(1));
    assertEquals(new StringVal("blue"), again.getVar("color").getEncoder().decode(2));
    // INT storage in the data model comes back as VariableStorage.Integer.
    assertEquals(VariableStorage.Integer, again.getVar("age").getStorage());
  }
}
