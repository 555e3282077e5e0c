/*
 * Forwards encoding, decoding, category counts, the category limit and the missing and valid
 * checks to a sub encoder, and adds only the element count. The sub encoder is set by the
 * two-argument constructor or by readObject, and must be there before any forwarding call. Writing
 * stores the base state, then the sub encoder with its class through Encoder.write, then the
 * count.
 */
package com.qualara.ac.acmetadata.encoder;

import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Encoder of a list variable: its elements are encoded by the sub encoder; the element count is
 * the length of the lists.
 */
public class ListEncoder extends Encoder {

  private Encoder subEncoder;
  /**
   * Null when no length is set; written as -1.
   */
  private Integer elementCount;

  public ListEncoder() {
  }

  public ListEncoder(Encoder subEncoder, Integer elementCount) {
    this.subEncoder = subEncoder;
    this.elementCount = elementCount;
  }

  public Encoder getSubEncoder() {
    return subEncoder;
  }

  public Integer getElementCount() {
    return elementCount;
  }

  public void setElementCount(Integer elementCount) {
    this.elementCount = elementCount;
  }

  @Override
  public void setMaxNumOfCategories(int maxCats) {
    subEncoder.setMaxNumOfCategories(maxCats);
  }

  @Override
  public double encode(DataVal val) {
    return subEncoder.encode(val);
  }

  @Override
  public double encodeConst(DataVal val) {
    return subEncoder.encodeConst(val);
  }

  @Override
  public DataVal decode(int index) {
    return subEncoder.decode(index);
  }

  @Override
  public int getNumOfCategories() {
    return subEncoder.getNumOfCategories();
  }

  @Override
  public boolean hasValueList() {
    return subEncoder.hasValueList();
  }

  /**
   * The sub encoder's missing values and intervals decide here, not those set on this encoder.
   */
  @Override
  public boolean isMissingValue(DataVal val) {
    return subEncoder.isMissingValue(val);
  }

  @Override
  public boolean isValidValue(DataVal val) {
    return subEncoder.isValidValue(val);
  }

  @Override
  public ListEncoder clone() {
    ListEncoder e = (ListEncoder) super.clone();
    // The sub encoder is cloned too, so categories the clone adds do not reach this one.
    e.subEncoder = subEncoder == null ? null : subEncoder.clone();
    return e;
  }

  @Override
  public void writeObject(DataOutput out) throws IOException {
    super.writeObject(out);
    Encoder.write(subEncoder, out);
    // Any negative count read back becomes null.
    out.writeInt(elementCount == null ? -1 : elementCount);
  }

  @Override
  public Object readObject(DataInput in) throws IOException {
    super.readObject(in);
    subEncoder = Encoder.read(in);
    int n = in.readInt();
    elementCount = n < 0 ? null : n;
    return this;
  }
}
