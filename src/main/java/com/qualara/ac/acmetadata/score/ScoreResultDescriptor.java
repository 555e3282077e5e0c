package com.qualara.ac.acmetadata.score;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.datarecord.DataVal;

/**
 * Describes one output field of scoring: the kind of result, the target it is about, the category
 * for a probability of one category, and its position among the outputs.
 */
public class ScoreResultDescriptor {

  protected ScoreResultType resultType;
  protected String target;
  protected VariableStorage targetStorage;
  protected DataVal category;
  /** output field name; made of target, result type and category when not set */
  protected String name;
  protected String label;
  protected String tag;
  protected int index = -1;

  public ScoreResultDescriptor() {
  }

  public ScoreResultDescriptor(ScoreResultType resultType, String target, VariableStorage targetStorage) {
    this(resultType, target, targetStorage, null);
  }

  public ScoreResultDescriptor(ScoreResultType resultType, String target, VariableStorage targetStorage,
      DataVal category) {
    this.resultType = resultType;
    this.target = target;
    this.targetStorage = targetStorage;
    this.category = category;
  }

  public ScoreResultType getResultType() {
    return resultType;
  }

  public String getTarget() {
    return target;
  }

  public DataVal getCategory() {
    return category;
  }

  /**
   * @return the storage of the output value: the target's for a predicted or transformed value,
   *         integer for an entity id, real for the others
   */
  public VariableStorage getStorage() {
    if (resultType == ScoreResultType.PredictedValue || resultType == ScoreResultType.transformedValue) {
      return targetStorage;
    }
    return resultType == ScoreResultType.EntityId ? VariableStorage.Integer : VariableStorage.Real;
  }

  public String getName() {
    if (name != null) {
      return name;
    }
    return target + "_" + resultType + (category == null ? "" : "_" + category);
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }
}
