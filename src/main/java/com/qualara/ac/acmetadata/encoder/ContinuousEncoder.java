package com.qualara.ac.acmetadata.encoder;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

/**
 * Encodes a numeric value as itself.
 */
public class ContinuousEncoder extends Encoder {

  @Override
  public double encode(DataVal val) {
    return encodeConst(val);
  }

  @Override
  public double encodeConst(DataVal val) {
    return isValidValue(val) ? numeric(val) : MissingValue.getMissing();
  }

  /**
   * @return the value of the index as a real value
   */
  @Override
  public DataVal decode(int index) {
    return new RealVal(index);
  }

  @Override
  public int getNumOfCategories() {
    return 0;
  }

  @Override
  public boolean hasValueList() {
    return false;
  }
}
