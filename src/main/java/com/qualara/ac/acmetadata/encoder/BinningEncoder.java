package com.qualara.ac.acmetadata.encoder;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Encodes a numeric value as the index of its bin between ascending cut points: below the first
 * cut point is bin 0, from cut point k-1 up to below cut point k is bin k.
 */
public class BinningEncoder extends Encoder {

  private double[] cutPoints = new double[0];

  public BinningEncoder() {
  }

  public BinningEncoder(double[] cutPoints) {
    this.cutPoints = cutPoints.clone();
  }

  @Override
  public double encode(DataVal val) {
    return encodeConst(val);
  }

  @Override
  public double encodeConst(DataVal val) {
    double d = isValidValue(val) ? numeric(val) : MissingValue.getMissing();
    if (MissingValue.isMissing(d)) {
      return d;
    }
    int bin = 0;
    while (bin < cutPoints.length && d >= cutPoints[bin]) {
      bin++;
    }
    return bin;
  }

  /**
   * @return the bin index as an int value
   */
  @Override
  public DataVal decode(int index) {
    return index >= 0 && index < getNumOfCategories() ? new IntVal(index) : null;
  }

  @Override
  public int getNumOfCategories() {
    return cutPoints.length + 1;
  }

  @Override
  public boolean hasValueList() {
    return true;
  }

  @Override
  public void writeObject(DataOutput out) throws IOException {
    super.writeObject(out);
    out.writeInt(cutPoints.length);
    for (double d : cutPoints) {
      out.writeDouble(d);
    }
  }

  @Override
  public Object readObject(DataInput in) throws IOException {
    super.readObject(in);
    cutPoints = new double[in.readInt()];
    for (int i = 0; i < cutPoints.length; i++) {
      cutPoints[i] = in.readDouble();
    }
    return this;
  }
}
