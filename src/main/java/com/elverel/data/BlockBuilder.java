package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;

/**
 * Collects values into rows and rows into a Block, keeping a running byte estimate so callers can
 * stop before serializing. The builders are reused across calls, so one instance serves one
 * producer at a time.
 */
public class BlockBuilder implements DataValueSink {

  DataStream.Block.Builder blockBuilder;
  DataStream.Row.Builder rowBuilder;
  DataStream.Value.Builder valueBuilder;
  DataStream.Timestamp.Builder timestampBuilder;
  DataStream.Date.Builder dateBuilder;
  DataStream.Time.Builder timeBuilder;
  int estimatedSizeInBytes;

  static final int FIXED_SIZE_FOR_VALUE = 4;

  public BlockBuilder() {
    blockBuilder = DataStream.Block.newBuilder();
    rowBuilder = DataStream.Row.newBuilder();
    valueBuilder = DataStream.Value.newBuilder();
    timestampBuilder = DataStream.Timestamp.newBuilder();
    dateBuilder = DataStream.Date.newBuilder();
    timeBuilder = DataStream.Time.newBuilder();
    estimatedSizeInBytes = 0;
  }

  @Override
  public void next() throws Exception {
    // Values added after the last next() stay in rowBuilder and are not part of the block
    // getBlock() returns.
    blockBuilder.addRows(rowBuilder.build());
    estimatedSizeInBytes += 3; // 3 bytes for row tag and size
    rowBuilder.clear();
  }

  @Override
  public DataValueSink addLong(long value) throws Exception {
    rowBuilder.addValues(valueBuilder.setI(value).build());
    addSizeForValue(8);
    return this;
  }

  private void addSizeForValue(int size) {
    estimatedSizeInBytes += size + FIXED_SIZE_FOR_VALUE; // 4 bytes for value tag and length
  }

  private void addSizeForStringValue(int size) {
    estimatedSizeInBytes += size + FIXED_SIZE_FOR_VALUE + 2; // 4 bytes for value tag and length,
                                                             // plus 2 bytes for utf8 tag and size
  }

  @Override
  public DataValueSink addDouble(double value) throws Exception {
    rowBuilder.addValues(valueBuilder.setD(value).build());
    addSizeForValue(8);
    return this;
  }

  @Override
  public DataValueSink addBoolean(boolean value) throws Exception {
    rowBuilder.addValues(valueBuilder.setB(value).build());
    addSizeForValue(1);
    return this;
  }

  @Override
  public DataValueSink addString(String value) throws Exception {
    rowBuilder.addValues(valueBuilder.setStr(value).build());
    // A 10-char string counts 10*4 + 4 + 2 = 46 bytes, whatever its real UTF-8 length.
    addSizeForStringValue(value.length() * 4); // String is UTF-16 encoded - assume worst case
    return this;
  }

  @Override
  public DataValueSink addByteString(ByteString value) throws Exception {
    rowBuilder.addValues(valueBuilder.setStrBytes(value).build());
    addSizeForStringValue(value.size());
    return this;
  }

  @Override
  public DataValueSink addTimestamp(Timestamp value) throws Exception {
    timestampBuilder.setValue(encode(value));
    valueBuilder.setTs(timestampBuilder.build());
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(8);
    return this;
  }

  @Override
  public DataValueSink addTime(Time value) throws Exception {
    timeBuilder.setValue(encode(value));
    valueBuilder.setT(timeBuilder.build());
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(4);
    return this;
  }

  @Override
  public DataValueSink addDate(Date value) throws Exception {
    dateBuilder.setValue(encode(value));
    valueBuilder.setDt(dateBuilder);
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(8);
    return this;
  }

  /**
   * getTime() already includes the millis, so only whole seconds are taken from it and the
   * fraction comes from getNanos(). For 1500 ms and 500,000,000 ns this gives 1,500,000; for -500
   * ms floorDiv gives -1, so the result is -1,000,000 + 500,000 = -500,000.
   */
  long encode(Timestamp timestamp) {
    /* Encode timestamp as a long - microseconds since epoch in UTC. */
    long secondsPart = Math.floorDiv(timestamp.getTime(), 1000L);
    long microsPart = timestamp.getNanos() / 1000;
    return secondsPart * 1000 * 1000 + microsPart;
  }

  /**
   * Integer division truncates toward zero; 86,400,000 ms gives 86,400.
   */
  long encode(Date date) {
    /* Encode date as seconds since epoch in UTC. */
    return date.getTime() / 1000;
  }

  /**
   * Seconds since midnight in the JVM default zone, with fractions dropped; 13:05:30 gives 47,130.
   */
  int encode(Time time) {
    LocalTime local = time.toLocalTime();
    return (local.getHour() * 3600) + (local.getMinute() * 60) + local.getSecond();
  }

  @Override
  public DataValueSink addNull() throws Exception {
    // Clearing leaves no field set, which is how a null value is sent.
    valueBuilder.clear();
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(0);
    return this;
  }

  /**
   * Returns the rows collected so far and resets the builder and the estimate, so each call starts
   * a new block.
   */
  public DataStream.Block getBlock() {
    DataStream.Block block = blockBuilder.build();
    blockBuilder.clear();
    estimatedSizeInBytes = 0;
    return block;
  }

  @Override
  public void close() throws Exception {}

  /**
   * Get the estimated block size.
   *
   * <p>The size of the block needs to be calculated before it is written, so that it doesn't get
   * written out in pieces. To calculate an exact block size would require the data to be
   * serialized, which defeats the purpose of trying to determine the size before creating the
   * block. For now, this is just an estimate (it will, however, always be too large).
   *
   * @return The estimated size of the block in bytes.
   */
  public int getEstimatedSize() {
    return estimatedSizeInBytes;
  }
}
