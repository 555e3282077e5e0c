package com.qualara.ac.acmetadata;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A variable (field) of the data as the algorithms see it: name, storage, measurement level, role,
 * position in the record and the encoder of its values.
 */
public class Variable implements ACSerializable, Cloneable {

  protected String name;
  protected String label;
  protected VariableStorage storage = VariableStorage.Unknown;
  protected MeasureLevel mLevel = MeasureLevel.Typeless;
  protected VariableRole role = VariableRole.None;
  protected Encoder encoder;
  /** position of the value in the record, -1 when not known */
  protected int valueIndex = -1;
  /** whether the variable holds a constant rather than data */
  protected boolean bConstant = false;
  /** summary of the field's values from the data model; not sent between components */
  protected transient FieldSummary summary;

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public VariableStorage getStorage() {
    return storage;
  }

  public void setStorage(VariableStorage storage) {
    this.storage = storage;
  }

  public MeasureLevel getMeasureLevel() {
    return mLevel;
  }

  public VariableRole getRole() {
    return role;
  }

  public void setRole(VariableRole role) {
    this.role = role;
  }

  public Encoder getEncoder() {
    return encoder;
  }

  public void setEncoder(Encoder encoder) {
    this.encoder = encoder;
  }

  public int getValueIndex() {
    return valueIndex;
  }

  public void setValueIndex(int valueIndex) {
    this.valueIndex = valueIndex;
  }

  public FieldSummary getSummary() {
    return summary;
  }

  public boolean isContinuous() {
    return mLevel == MeasureLevel.Continuous;
  }

  /**
   * @return whether the measurement level is nominal, ordinal or flag
   */
  public boolean isCategorical() {
    return mLevel == MeasureLevel.Nominal || mLevel == MeasureLevel.Ordinal || mLevel == MeasureLevel.Flag;
  }

  public boolean isOrdinal() {
    return mLevel == MeasureLevel.Ordinal;
  }

  public boolean isFlag() {
    return mLevel == MeasureLevel.Flag;
  }

  public boolean isInput() {
    return role == VariableRole.Input || role == VariableRole.Both;
  }

  public boolean isTarget() {
    return role == VariableRole.Target || role == VariableRole.Both;
  }

  public boolean isList() {
    return encoder instanceof ListEncoder;
  }

  /**
   * @return the value of a string in the storage of this variable
   */
  public DataVal toDataVal(String str) {
    return VarListHelper.toDataVal(str, storage);
  }

  public boolean isDateTime() {
    return storage == VariableStorage.Date || storage == VariableStorage.Time || storage == VariableStorage.Timestamp;
  }

  /**
   * @return a copy with its own copy of the encoder
   */
  @Override
  public Variable clone() {
    try {
      Variable v = (Variable) super.clone();
      v.encoder = encoder == null ? null : encoder.clone();
      return v;
    } catch (CloneNotSupportedException e) {
      throw new ACException(e, ACMessages.INTERNAL_ERROR);
    }
  }

  @Override
  public void writeObject(DataOutput out) throws IOException {
    ACSerializationUtils.writeString(name, out);
    ACSerializationUtils.writeString(label, out);
    out.writeUTF(storage.name());
    out.writeUTF(mLevel.name());
    out.writeUTF(role.name());
    out.writeInt(valueIndex);
    out.writeBoolean(bConstant);
    Encoder.write(encoder, out);
  }

  @Override
  public Object readObject(DataInput in) throws IOException {
    name = ACSerializationUtils.readString(in);
    label = ACSerializationUtils.readString(in);
    storage = VariableStorage.valueOf(in.readUTF());
    mLevel = MeasureLevel.valueOf(in.readUTF());
    role = VariableRole.valueOf(in.readUTF());
    valueIndex = in.readInt();
    bConstant = in.readBoolean();
    encoder = Encoder.read(in);
    return this;
  }

  @Override
  public String toString() {
    return "Variable [name=" + name + ", storage=" + storage + ", measure=" + mLevel + ", role=" + role + "]";
  }
}
