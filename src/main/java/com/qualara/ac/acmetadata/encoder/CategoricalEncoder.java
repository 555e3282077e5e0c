/*
 * Maps each distinct valid value to a dense index from 0, kept in two structures: a list from
 * index to value and a hash map from value to index. encode looks a value up and may add it, while
 * encodeConst only looks it up, so scoring with encodeConst never grows the categories. decode
 * reads the list back. Serialization writes the base state, then the values in index order, then
 * the limit and the fixed flag; reading re-adds the values in that order so every index comes back
 * the same.
 */
package com.qualara.ac.acmetadata.encoder;

import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Encodes each category as its index in the list of values. Encoding an unknown valid value adds
 * it as a new category, unless the list is fixed or maxCats categories are reached.
 */
public class CategoricalEncoder extends Encoder {

  /**
   * Kept in step with valuesMap: values.get(i) has map entry i; only add and readObject change
   * them.
   */
  protected ArrayList<DataVal> values = new ArrayList<DataVal>();
  protected HashMap<DataVal, Integer> valuesMap = new HashMap<DataVal, Integer>();
  /** largest number of categories, 0 for no limit */
  protected int maxCats = 0;
  /**
   * True after the list constructor, and possibly after readObject; encode then returns missing
   * for any unseen value instead of adding it.
   */
  protected boolean fixedValues = false;

  public CategoricalEncoder() {
  }

  /**
   * @param values the categories, in order; the list is fixed
   */
  public CategoricalEncoder(List<DataVal> values) {
    // A duplicate keeps its first index, so the list [a, b, a] gives 2 categories, a as 0 and b as
    // 1.
    for (DataVal v : values) {
      add(v);
    }
    fixedValues = true;
  }

  private int add(DataVal val) {
    Integer index = valuesMap.get(val);
    if (index == null) {
      // A new value takes the current size, so indices stay 0 to n-1 with no gaps.
      index = values.size();
      values.add(val);
      valuesMap.put(val, index);
    }
    return index;
  }

  @Override
  public void setMaxNumOfCategories(int maxCats) {
    this.maxCats = maxCats;
  }

  @Override
  public double encode(DataVal val) {
    if (isMissingValue(val)) {
      return MissingValue.getMissing();
    }
    Integer index = valuesMap.get(val);
    if (index == null) {
      // With maxCats 3 and 3 categories known, a fourth new value encodes as missing and is not
      // added.
      if (fixedValues || (maxCats > 0 && values.size() >= maxCats)) {
        return MissingValue.getMissing();
      }
      index = add(val);
    }
    return index;
  }

  @Override
  public double encodeConst(DataVal val) {
    if (isMissingValue(val)) {
      return MissingValue.getMissing();
    }
    Integer index = valuesMap.get(val);
    return index == null ? MissingValue.getMissing() : index;
  }

  @Override
  public DataVal decode(int index) {
    return index >= 0 && index < values.size() ? values.get(index) : null;
  }

  @Override
  public int getNumOfCategories() {
    return values.size();
  }

  @Override
  public boolean hasValueList() {
    return fixedValues;
  }

  @Override
  @SuppressWarnings("unchecked")
  public CategoricalEncoder clone() {
    // The list and map are copied so categories added through the clone leave this encoder
    // unchanged.
    CategoricalEncoder e = (CategoricalEncoder) super.clone();
    e.values = (ArrayList<DataVal>) values.clone();
    e.valuesMap = (HashMap<DataVal, Integer>) valuesMap.clone();
    return e;
  }

  @Override
  public void writeObject(DataOutput out) throws IOException {
    super.writeObject(out);
    writeVals(values, out);
    out.writeInt(maxCats);
    out.writeBoolean(fixedValues);
  }

  @Override
  public Object readObject(DataInput in) throws IOException {
    super.readObject(in);
    values = new ArrayList<DataVal>();
    valuesMap = new HashMap<DataVal, Integer>();
    // Re-adding in written order rebuilds the map with the same indices as before writing.
    for (DataVal v : readVals(in)) {
      add(v);
    }
    maxCats = in.readInt();
    fixedValues = in.readBoolean();
    return this;
  }
}
