package com.qualara.ac.acmetadata.encoder;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the values of a variable into doubles for the algorithms and back: a category index for a
 * categorical variable, the number itself for a continuous one. A value is missing when it is
 * null, a user missing value or inside a missing interval; missing values encode as the missing
 * double.
 */
public abstract class Encoder implements ACSerializable, Cloneable {

  protected List<DataVal> missingValues = null;
  protected List<String> missingValueLabels = null;
  protected List<Interval> missingIntervals = null;
  protected Interval validInterval = null;
  protected DataVal missingValueReplacement = null;
  protected DataVal trueValue = null;
  protected boolean includeNotValid = false;
  protected boolean includeUMissing = false;
  protected List<String> valueLabels = null;

  /**
   * Encode a value; a categorical encoder adds a new valid value as a category
   * @return the encoded value, or the missing double
   */
  public abstract double encode(DataVal val);

  /**
   * Encode a value without changing the encoder
   * @return the encoded value, or the missing double
   */
  public abstract double encodeConst(DataVal val);

  /**
   * @return the value of category index, or null when there is none
   */
  public abstract DataVal decode(int index);

  /**
   * @return the number of categories, 0 for a continuous encoder
   */
  public abstract int getNumOfCategories();

  /**
   * @return whether the categories are fixed by a given list of values
   */
  public abstract boolean hasValueList();

  /**
   * Limit the number of categories that encoding adds; only a categorical encoder adds categories
   */
  public void setMaxNumOfCategories(int maxCats) {
  }

  /**
   * @return the numeric form of a value; missing for null and non-numeric values
   */
  protected static double numeric(DataVal val) {
    if (val != null && !val.isNull() && val.getUnderlyingValue() instanceof Number) {
      return ((Number) val.getUnderlyingValue()).doubleValue();
    }
    return ACUtils.doubleValue(val);
  }

  public boolean isMissingValue(DataVal val) {
    if (val == null || val.isNull()) {
      return true;
    }
    if (missingValues != null && missingValues.contains(val)) {
      return true;
    }
    if (missingIntervals != null) {
      double d = numeric(val);
      if (!MissingValue.isMissing(d)) {
        for (Interval interval : missingIntervals) {
          if (interval.contains(d)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * @return whether the value is not missing and, with a valid interval, inside it
   */
  public boolean isValidValue(DataVal val) {
    if (isMissingValue(val)) {
      return false;
    }
    if (validInterval != null) {
      double d = numeric(val);
      return !MissingValue.isMissing(d) && validInterval.contains(d);
    }
    return true;
  }

  public void addMissingValue(DataVal val, String label) {
    if (missingValues == null) {
      missingValues = new ArrayList<DataVal>();
      missingValueLabels = new ArrayList<String>();
    }
    missingValues.add(val);
    missingValueLabels.add(label);
  }

  public void addMissingInterval(Interval interval) {
    if (missingIntervals == null) {
      missingIntervals = new ArrayList<Interval>();
    }
    missingIntervals.add(interval);
  }

  public List<DataVal> getMissingValues() {
    return missingValues;
  }

  public List<String> getMissingValueLabels() {
    return missingValueLabels;
  }

  public List<Interval> getMissingIntervals() {
    return missingIntervals;
  }

  public Interval getValidInterval() {
    return validInterval;
  }

  public void setValidInterval(Interval validInterval) {
    this.validInterval = validInterval;
  }

  public DataVal getMissingValueReplacement() {
    return missingValueReplacement;
  }

  public void setMissingValueReplacement(DataVal missingValueReplacement) {
    this.missingValueReplacement = missingValueReplacement;
  }

  /**
   * @return the value taken as true for a flag variable
   */
  public DataVal getTrueValue() {
    return trueValue;
  }

  public void setTrueValue(DataVal trueValue) {
    this.trueValue = trueValue;
  }

  public boolean isIncludeNotValid() {
    return includeNotValid;
  }

  public void setIncludeNotValid(boolean includeNotValid) {
    this.includeNotValid = includeNotValid;
  }

  public boolean isIncludeUMissing() {
    return includeUMissing;
  }

  public void setIncludeUMissing(boolean includeUMissing) {
    this.includeUMissing = includeUMissing;
  }

  /**
   * Set the labels of the categories, in category order
   */
  public void setValueLabels(List<String> valueLabels) {
    this.valueLabels = valueLabels;
  }

  /**
   * @return the label of category index, or null when it has none
   */
  public String getLabelOfValue(int index) {
    return valueLabels != null && index >= 0 && index < valueLabels.size() ? valueLabels.get(index) : null;
  }

  @Override
  public Encoder clone() {
    try {
      Encoder e = (Encoder) super.clone();
      e.missingValues = copy(missingValues);
      e.missingValueLabels = copy(missingValueLabels);
      e.missingIntervals = copy(missingIntervals);
      e.valueLabels = copy(valueLabels);
      return e;
    } catch (CloneNotSupportedException e) {
      throw new ACException(e, ACMessages.INTERNAL_ERROR);
    }
  }

  protected static <T> List<T> copy(List<T> list) {
    return list == null ? null : new ArrayList<T>(list);
  }

  /**
   * Write an encoder with its class, so that {@link #read(DataInput)} restores the right kind
   */
  public static void write(Encoder encoder, DataOutput dataOutput) throws IOException {
    dataOutput.writeBoolean(encoder != null);
    if (encoder != null) {
      Class<?> clazz = encoder.getClass();
      // an anonymous subclass is written as the encoder it extends
      while (clazz.isAnonymousClass()) {
        clazz = clazz.getSuperclass();
      }
      dataOutput.writeUTF(clazz.getName());
      encoder.writeObject(dataOutput);
    }
  }

  public static Encoder read(DataInput dataInput) throws IOException {
    if (!dataInput.readBoolean()) {
      return null;
    }
    try {
      Encoder encoder = (Encoder) Class.forName(dataInput.readUTF()).getDeclaredConstructor().newInstance();
      encoder.readObject(dataInput);
      return encoder;
    } catch (ReflectiveOperationException e) {
      throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    }
  }

  protected static void writeVals(List<DataVal> vals, DataOutput out) throws IOException {
    out.writeInt(vals == null ? -1 : vals.size());
    if (vals != null) {
      for (DataVal v : vals) {
        ACSerializationUtils.writeDataVal(v, out);
      }
    }
  }

  protected static List<DataVal> readVals(DataInput in) throws IOException {
    int n = in.readInt();
    if (n < 0) {
      return null;
    }
    List<DataVal> vals = new ArrayList<DataVal>(n);
    for (int i = 0; i < n; i++) {
      vals.add(ACSerializationUtils.readDataVal(in));
    }
    return vals;
  }

  private static void writeStrings(List<String> strs, DataOutput out) throws IOException {
    out.writeInt(strs == null ? -1 : strs.size());
    if (strs != null) {
      for (String s : strs) {
        ACSerializationUtils.writeString(s, out);
      }
    }
  }

  private static List<String> readStrings(DataInput in) throws IOException {
    int n = in.readInt();
    if (n < 0) {
      return null;
    }
    List<String> strs = new ArrayList<String>(n);
    for (int i = 0; i < n; i++) {
      strs.add(ACSerializationUtils.readString(in));
    }
    return strs;
  }

  private static void writeInterval(Interval interval, DataOutput out) throws IOException {
    out.writeBoolean(interval != null);
    if (interval != null) {
      out.writeDouble(interval.getLow());
      out.writeDouble(interval.getHigh());
    }
  }

  private static Interval readInterval(DataInput in) throws IOException {
    return in.readBoolean() ? new Interval(in.readDouble(), in.readDouble()) : null;
  }

  private static void writeVal(DataVal val, DataOutput out) throws IOException {
    out.writeBoolean(val != null);
    if (val != null) {
      ACSerializationUtils.writeDataVal(val, out);
    }
  }

  private static DataVal readVal(DataInput in) throws IOException {
    return in.readBoolean() ? ACSerializationUtils.readDataVal(in) : null;
  }

  /**
   * Write the state common to all encoders; subclasses write their own state after it
   */
  @Override
  public void writeObject(DataOutput out) throws IOException {
    writeVals(missingValues, out);
    writeStrings(missingValueLabels, out);
    out.writeInt(missingIntervals == null ? -1 : missingIntervals.size());
    if (missingIntervals != null) {
      for (Interval interval : missingIntervals) {
        writeInterval(interval, out);
      }
    }
    writeInterval(validInterval, out);
    writeVal(missingValueReplacement, out);
    writeVal(trueValue, out);
    out.writeBoolean(includeNotValid);
    out.writeBoolean(includeUMissing);
    writeStrings(valueLabels, out);
  }

  @Override
  public Object readObject(DataInput in) throws IOException {
    missingValues = readVals(in);
    missingValueLabels = readStrings(in);
    int n = in.readInt();
    missingIntervals = n < 0 ? null : new ArrayList<Interval>(n);
    for (int i = 0; i < n; i++) {
      missingIntervals.add(readInterval(in));
    }
    validInterval = readInterval(in);
    missingValueReplacement = readVal(in);
    trueValue = readVal(in);
    includeNotValid = in.readBoolean();
    includeUMissing = in.readBoolean();
    valueLabels = readStrings(in);
    return this;
  }
}
