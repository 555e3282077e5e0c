package com.qualara.ac.acbase.serialization;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordBinary;
import com.qualara.datarecord.RecordUtils;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes {@link ACSerializable} objects and common values from and to records and
 * data streams. Nullable values are written after a flag telling whether they exist; a null
 * collection or array is written with length -1.
 */
public class ACSerializationUtils {

  /**
   * Bytes of the opaque fields of a record, in field order. A record whose value was split into
   * blocks and joined again holds one block a field; a block record also holds its block id after
   * the data, which the reader of the value ignores.
   */
  private static List<byte[]> opaqueBlocks(Record record) {
    List<byte[]> blocks = new ArrayList<byte[]>();
    for (int i = 0; i < record.getNumFields(); i++) {
      DataVal val = record.getField(i);
      if (val != null && val.getDataType() == DataVal.DataType.OPAQUE) {
        blocks.add(bytes((OpaqueVal) val));
      }
    }
    if (blocks.isEmpty()) {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }
    return blocks;
  }

  private static byte[] bytes(OpaqueVal val) {
    ByteBuffer buffer = val.getVal().duplicate();
    buffer.rewind();
    byte[] b = new byte[buffer.remaining()];
    buffer.get(b);
    return b;
  }

  /**
   * @return a data input over the serialized value held by the record
   */
  public static DataInput createDataInput(Record record) {
    return new DataInputStream(new BlockArrayInputStream(opaqueBlocks(record)));
  }

  private static <T extends ACSerializable> T newInstance(Class<T> clazz) {
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    }
  }

  /**
   * Read an object of the class from the value held by the record
   */
  public static <T extends ACSerializable> T readObject(Class<T> clazz, Record record) {
    return readObjectDirect(clazz, createDataInput(record));
  }

  /**
   * Read an object of the class from an opaque value
   */
  public static <T extends ACSerializable> T readObject(Class<T> clazz, DataVal val) {
    if (val == null || val.getDataType() != DataVal.DataType.OPAQUE) {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }
    return readObjectDirect(clazz, new DataInputStream(new ByteArrayInputStream(bytes((OpaqueVal) val))));
  }

  /**
   * Read an object written by its own writeObject, without an existence flag
   */
  public static <T extends ACSerializable> T readObjectDirect(Class<T> clazz, DataInput dataInput) {
    T result = newInstance(clazz);
    try {
      result.readObject(dataInput);
    } catch (IOException e) {
      throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    }
    return result;
  }

  /**
   * Write a nullable object: its existence flag, then the object
   */
  public static <T extends ACSerializable> void writeObject(Class<T> clazz, T obj, DataOutput dataOutput)
      throws IOException {
    dataOutput.writeBoolean(obj != null);
    if (obj != null) {
      obj.writeObject(dataOutput);
    }
  }

  /**
   * Read a nullable object written by {@link #writeObject(Class, ACSerializable, DataOutput)}
   */
  public static <T extends ACSerializable> T readObject(Class<T> clazz, DataInput dataInput) throws IOException {
    if (!dataInput.readBoolean()) {
      return null;
    }
    T result = newInstance(clazz);
    result.readObject(dataInput);
    return result;
  }

  public static <T extends ACSerializable> void writeObjectList(Class<T> clazz, List<T> list, DataOutput dataOutput)
      throws IOException {
    dataOutput.writeInt(list == null ? -1 : list.size());
    if (list != null) {
      for (T obj : list) {
        writeObject(clazz, obj, dataOutput);
      }
    }
  }

  public static <T extends ACSerializable> ArrayList<T> readObjectArrayList(Class<T> clazz, DataInput dataInput)
      throws IOException {
    int size = dataInput.readInt();
    if (size < 0) {
      return null;
    }
    ArrayList<T> result = new ArrayList<T>(size);
    for (int i = 0; i < size; i++) {
      result.add(readObject(clazz, dataInput));
    }
    return result;
  }

  /**
   * Write the existence flag of a nullable member; the name tells the member in the code only.
   */
  public static void writeObjectExistFlag(String name, boolean exist, DataOutput dataOutput) throws IOException {
    dataOutput.writeBoolean(exist);
  }

  public static boolean readObjectExistFlag(String name, DataInput dataInput) throws IOException {
    return dataInput.readBoolean();
  }

  public static void writeString(String str, DataOutput dataOutput) throws IOException {
    if (str == null) {
      dataOutput.writeInt(-1);
    } else {
      byte[] b = str.getBytes(StandardCharsets.UTF_8);
      dataOutput.writeInt(b.length);
      dataOutput.write(b);
    }
  }

  public static String readString(DataInput dataInput) throws IOException {
    int len = dataInput.readInt();
    if (len < 0) {
      return null;
    }
    byte[] b = new byte[len];
    dataInput.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  public static void writeDoubleArray(double[] arr, DataOutput dataOutput) throws IOException {
    dataOutput.writeInt(arr == null ? -1 : arr.length);
    if (arr != null) {
      for (double d : arr) {
        dataOutput.writeDouble(d);
      }
    }
  }

  public static double[] readDoubleArray(DataInput dataInput) throws IOException {
    int len = dataInput.readInt();
    if (len < 0) {
      return null;
    }
    double[] arr = new double[len];
    for (int i = 0; i < len; i++) {
      arr[i] = dataInput.readDouble();
    }
    return arr;
  }

  public static void writeDoubleList(List<Double> list, DataOutput dataOutput) throws IOException {
    dataOutput.writeInt(list == null ? -1 : list.size());
    if (list != null) {
      for (Double d : list) {
        dataOutput.writeDouble(d);
      }
    }
  }

  public static ArrayList<Double> readDoubleArrayList(DataInput dataInput) throws IOException {
    int len = dataInput.readInt();
    if (len < 0) {
      return null;
    }
    ArrayList<Double> list = new ArrayList<Double>(len);
    for (int i = 0; i < len; i++) {
      list.add(dataInput.readDouble());
    }
    return list;
  }

  public static void writeIntList(List<Integer> list, DataOutput dataOutput) throws IOException {
    dataOutput.writeInt(list == null ? -1 : list.size());
    if (list != null) {
      for (Integer i : list) {
        dataOutput.writeInt(i);
      }
    }
  }

  public static ArrayList<Integer> readIntArrayList(DataInput dataInput) throws IOException {
    int len = dataInput.readInt();
    if (len < 0) {
      return null;
    }
    ArrayList<Integer> list = new ArrayList<Integer>(len);
    for (int i = 0; i < len; i++) {
      list.add(dataInput.readInt());
    }
    return list;
  }

  /**
   * Write a data value with its type, nulls and lists included
   */
  public static void writeDataVal(DataVal val, DataOutput dataOutput) {
    RecordBinary.write(new RecordUtils.ListValsRecord(Collections.singletonList(val)), dataOutput);
  }

  public static DataVal readDataVal(DataInput dataInput) {
    return RecordBinary.read(dataInput).getField(0);
  }

  public static void writeDenseSymMatrix(DenseSymMatrix matrix, DataOutput dataOutput) throws IOException {
    dataOutput.writeBoolean(matrix != null);
    if (matrix != null) {
      dataOutput.writeInt(matrix.getNRows());
      for (double d : matrix.getMatrix()) {
        dataOutput.writeDouble(d);
      }
    }
  }

  public static DenseSymMatrix readDenseSymMatrix(DataInput dataInput) throws IOException {
    if (!dataInput.readBoolean()) {
      return null;
    }
    DenseSymMatrix matrix = new DenseSymMatrix(dataInput.readInt());
    double[] values = matrix.getMatrix();
    for (int i = 0; i < values.length; i++) {
      values[i] = dataInput.readDouble();
    }
    return matrix;
  }

  /**
   * Read a data model sent as its XML form in an opaque value
   */
  public static DataModel readDataModel(Record record) {
    List<byte[]> blocks = opaqueBlocks(record);
    DataModel dataModel = new DataModel();
    dataModel.fromXMLString(new String(blocks.get(0), StandardCharsets.UTF_8));
    return dataModel;
  }
}
