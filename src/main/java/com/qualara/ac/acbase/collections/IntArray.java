package com.qualara.ac.acbase.collections;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A growable array of ints that can be sent between components.
 */
public class IntArray implements ACSerializable {

  private int[] values;
  private int size = 0;

  public IntArray() {
    this(8);
  }

  /**
   * @param capacity initial capacity; the array starts empty
   */
  public IntArray(int capacity) {
    values = new int[Math.max(capacity, 1)];
  }

  /**
   * @param count number of elements
   * @param value value of every element
   */
  public IntArray(int count, int value) {
    this(count);
    for (int i = 0; i < count; i++) {
      add(value);
    }
  }

  public void add(int value) {
    if (size == values.length) {
      values = Arrays.copyOf(values, values.length * 2);
    }
    values[size++] = value;
  }

  public int get(int index) {
    if (index >= size) {
      throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
    }
    return values[index];
  }

  public int size() {
    return size;
  }

  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    dataOutput.writeInt(size);
    for (int i = 0; i < size; i++) {
      dataOutput.writeInt(values[i]);
    }
  }

  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    size = 0;
    int n = dataInput.readInt();
    values = new int[Math.max(n, 1)];
    for (int i = 0; i < n; i++) {
      add(dataInput.readInt());
    }
    return this;
  }
}
