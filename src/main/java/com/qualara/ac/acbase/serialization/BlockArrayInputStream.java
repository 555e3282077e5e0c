/*
 * Reads a list of byte arrays as one continuous stream, tracking a block index and an offset in
 * it; seek() skips used-up or empty blocks before each read.
 */
package com.qualara.ac.acbase.serialization;

import java.io.InputStream;
import java.util.List;

/**
 * Input stream that reads a list of byte blocks one after the other, as one stream.
 */
public class BlockArrayInputStream extends InputStream {

  private final List<byte[]> blocks;
  private int block = 0;
  private int pos = 0;

  public BlockArrayInputStream(List<byte[]> blocks) {
    this.blocks = blocks;
  }

  private boolean seek() {
    while (block < blocks.size() && pos >= blocks.get(block).length) {
      block++;
      pos = 0;
    }
    return block < blocks.size();
  }

  @Override
  public int read() {
    if (!seek()) {
      return -1;
    }
    return blocks.get(block)[pos++] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) {
    if (len == 0) {
      return 0;
    }
    if (!seek()) {
      return -1;
    }
    byte[] cur = blocks.get(block);
    // A bulk read never crosses a block: with 10 bytes left in the current block and len 100, it
    // returns 10, and the next call moves on.
    int n = Math.min(len, cur.length - pos);
    System.arraycopy(cur, pos, b, off, n);
    pos += n;
    return n;
  }
}
