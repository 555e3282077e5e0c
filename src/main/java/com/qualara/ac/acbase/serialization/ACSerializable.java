package com.qualara.ac.acbase.serialization;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that the components send between map, reduce and director as bytes. A class that
 * implements it needs a public no-argument constructor, so that the reader can create it.
 */
public interface ACSerializable {

  /**
   * Write the state of the object
   * @param dataOutput the output to write to
   */
  void writeObject(DataOutput dataOutput) throws IOException;

  /**
   * Read the state written by {@link #writeObject(DataOutput)}
   * @param dataInput the input to read from
   * @return the object read, as a rule this object
   */
  Object readObject(DataInput dataInput) throws IOException;
}
