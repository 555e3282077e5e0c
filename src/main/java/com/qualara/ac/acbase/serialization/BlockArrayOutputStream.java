package com.qualara.ac.acbase.serialization;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Output stream that keeps what is written in blocks of at most a given size, so that a large
 * serialized object can be sent as several records.
 */
public class BlockArrayOutputStream extends OutputStream {

  private final int blockSize;
  private final List<byte[]> blocks = new ArrayList<byte[]>();
  private byte[] current;
  private int pos;

  public BlockArrayOutputStream(int blockSize) {
    if (blockSize <= 0) {
      throw new IllegalArgumentException("Block size <= 0");
    }
    this.blockSize = blockSize;
  }

  @Override
  public void write(int b) {
    if (current == null || pos == blockSize) {
      current = new byte[blockSize];
      blocks.add(current);
      pos = 0;
    }
    current[pos++] = (byte) b;
  }

  @Override
  public void write(byte[] b, int off, int len) {
    while (len > 0) {
      if (current == null || pos == blockSize) {
        current = new byte[blockSize];
        blocks.add(current);
        pos = 0;
      }
      int n = Math.min(len, blockSize - pos);
      System.arraycopy(b, off, current, pos, n);
      pos += n;
      off += n;
      len -= n;
    }
  }

  /**
   * @return number of blocks written, at least one
   */
  public int blockCount() {
    return Math.max(1, blocks.size());
  }

  /**
   * @return the bytes of block i; the last block holds only the bytes written to it
   */
  public byte[] block(int i) {
    if (blocks.isEmpty()) {
      return new byte[0];
    }
    byte[] b = blocks.get(i);
    return i == blocks.size() - 1 ? Arrays.copyOf(b, pos) : b;
  }
}
