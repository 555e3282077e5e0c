/*
 * Round-trips values through ACSerializationUtils in two ways and checks that they come back
 * intact. A VarList, an accumulator of statistics and a large IntArray are wrapped in record
 * channels built by RecordChannelHelper and then read back with readObject. The stream helpers for
 * nullable objects, strings, double arrays, int lists and DataVals are written to an in-memory
 * buffer and read back in the same order. A record that holds no serialized value must raise an
 * ACException carrying the serialization error code.
 */
package com.qualara.ac.acbase.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.VarListHelperTest;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.RecordUtils;
import com.qualara.datarecord.StringVal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ACSerializationUtilsTest {

  /**
   * Wraps one value under the given key in a custom channel named mapResultsChannel and returns
   * that channel's first record. Each round-trip test therefore reads from a record, not from raw
   * bytes.
   */
  private static Record send(String key, ACSerializable value) {
    return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", key, value).getRecordIterator().next();
  }

  @Test
  public void varListRoundTrip() {
    VarList varList = VarListHelper.createVarList(VarListHelperTest.dataModel());
    // The missing value is added before sending, so the test also covers encoder state that the
    // data model itself does not hold.
    varList.getVar("color").getEncoder().addMissingValue(new StringVal("none"), "None");

    VarList read = ACSerializationUtils.readObject(VarList.class, send("k", varList));

    assertEquals(4, read.size());
    assertEquals("buy", read.getTarget().getName());
    assertEquals(varList.indexesOfInputs(), read.indexesOfInputs());
    assertEquals(new StringVal("yes"), read.getVar("buy").getEncoder().getTrueValue());
    // The color categories of VarListHelperTest.dataModel are red, green and blue in that order,
    // so blue encodes as 2.0.
    assertEquals(2.0, read.getVar("color").getEncoder().encodeConst(new StringVal("blue")));
    assertTrue(read.getVar("color").getEncoder().isMissingValue(new StringVal("none")));
    assertTrue(read.getVar("age").isContinuous());
  }

  @Test
  public void accumulatedStatsRoundTrip() {
    AccumStats4InteractTests s = new AccumStats4InteractTests(new int[] { 0 }, new int[] { 2 }, 1, 0);
    s.add(new int[] { 0 }, 1, 1);
    s.add(new int[] { 1 }, 4, 2);
    // read is taken from s before s is merged, so it holds only the two cases added to s. It must
    // then merge and test exactly as s does.
    AccumStats4InteractTests read = ACSerializationUtils.readObject(AccumStats4InteractTests.class, send("k", s));
    AccumStats4InteractTests other = new AccumStats4InteractTests(new int[] { 0 }, new int[] { 2 }, 1, 0);
    other.add(new int[] { 0 }, 3, 1);
    other.add(new int[] { 1 }, 7, 1);
    assertTrue(read.merge(other));
    read.computeStatistics();
    // the copy that was sent merges and tests as the original does
    s.merge(other);
    s.computeStatistics();
    assertEquals(s.getStatistic(), read.getStatistic(), 1e-12);
  }

  @Test
  public void valueSplitIntoBlocksIsJoinedAgain() {
    IntArray big = new IntArray();
    for (int i = 0; i < 100; i++) {
      big.add(i * 7);
    }
    Map<String, ACSerializable> vals = new HashMap<String, ACSerializable>();
    vals.put("a", big);
    // 64 is the block size for the multi-chunk channel, small enough that the serialized IntArray
    // spans several blocks.
    RecordIterator blocks = RecordChannelHelper.generateCustomRecordChannelMultiChunks("ch", vals, "uid", 64, false)
        .getRecordIterator();
    // Rejoins the blocks of each value into one record before it is read.
    RecordIterator joined = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(blocks);

    assertTrue(joined.hasNext());
    Record rec = joined.next();
    // 404 matches 100 four-byte ints plus four more bytes. At 64 bytes a block, that is six full
    // blocks and one of 20 bytes, so 404 / 64 + 1 = 7 fields.
    assertEquals(404 / 64 + 1, rec.getNumFields());
    IntArray read = ACSerializationUtils.readObject(IntArray.class, rec);
    assertEquals(100, read.size());
    assertEquals(99 * 7, read.get(99));
  }

  @Test
  public void nullableValuesAndDataValues() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);
    // The stream carries no field names, so the reads below must follow these writes one for one,
    // in the same order and with the same types.
    ACSerializationUtils.writeObject(CategoricalEncoder.class, null, out);
    ACSerializationUtils.writeString(null, out);
    ACSerializationUtils.writeDoubleArray(null, out);
    ACSerializationUtils.writeIntList(Arrays.asList(3, 1), out);
    ACSerializationUtils.writeDataVal(new RealVal(2.5), out);
    ACSerializationUtils.writeDataVal(IntVal.makeNull(), out);
    // A non-ASCII string checks that the string encoding keeps characters beyond one byte.
    ACSerializationUtils.writeString("\u00e9t\u00e9", out);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    assertNull(ACSerializationUtils.readObject(CategoricalEncoder.class, in));
    assertNull(ACSerializationUtils.readString(in));
    assertNull(ACSerializationUtils.readDoubleArray(in));
    assertEquals(Arrays.asList(3, 1), ACSerializationUtils.readIntArrayList(in));
    assertEquals(new RealVal(2.5), ACSerializationUtils.readDataVal(in));
    // Only nullness is checked here, not whether the value read back is still an IntVal.
    assertTrue(ACSerializationUtils.readDataVal(in).isNull());
    assertEquals("\u00e9t\u00e9", ACSerializationUtils.readString(in));
  }

  @Test
  public void recordWithoutSerializedValueIsASerializationError() {
    // A record with one plain IntVal field and no serialized bytes, which readObject cannot turn
    // into an IntArray.
    Record rec = new RecordUtils.ListValsRecord(Arrays.<DataVal>asList(new IntVal(1)));
    ACException e = assertThrows(ACException.class, () -> ACSerializationUtils.readObject(IntArray.class, rec));
    // assertSame compares the message code objects by reference, not by equals.
    assertSame(ACMessages.SERIALIZATION_ERROR.getCode(), e.getLocMsg().getCode());
  }
}
