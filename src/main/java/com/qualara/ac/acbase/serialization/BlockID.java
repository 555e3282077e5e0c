package com.qualara.ac.acbase.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Identifies one block of a value split into several records: the entry key, the UID of the
 * split, the number of blocks and the index of this block.
 */
public class BlockID implements ACSerializable {

  private String key = "";
  private String uid = "";
  private int blockCount = 0;
  private int index = 0;

  public BlockID() {
  }

  public BlockID(String uid) {
    this.uid = uid;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key == null ? "" : key;
  }

  public String getUID() {
    return uid;
  }

  public int getBlockCount() {
    return blockCount;
  }

  public void setBlockCount(int blockCount) {
    this.blockCount = blockCount;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * @return the serialized form of the current state
   */
  public byte[] write2ByteArray() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      writeObject(new DataOutputStream(bos));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bos.toByteArray();
  }

  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    dataOutput.writeUTF(key);
    dataOutput.writeUTF(uid);
    dataOutput.writeInt(blockCount);
    dataOutput.writeInt(index);
  }

  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    key = dataInput.readUTF();
    uid = dataInput.readUTF();
    blockCount = dataInput.readInt();
    index = dataInput.readInt();
    return this;
  }
}
