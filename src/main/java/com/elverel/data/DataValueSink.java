/*
 * Receives result rows one typed value at a time. Each add call appends a value to the current row
 * and returns a DataValueSink, so calls can be chained. next ends the row, and close ends use of
 * the sink.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface DataValueSink {
  public DataValueSink addLong(long value) throws Exception;

  public DataValueSink addDouble(double value) throws Exception;

  public DataValueSink addBoolean(boolean value) throws Exception;

  public DataValueSink addString(String value) throws Exception;

  public DataValueSink addByteString(ByteString value) throws Exception;

  public DataValueSink addTimestamp(Timestamp value) throws Exception;

  public DataValueSink addTime(Time value) throws Exception;

  public DataValueSink addDate(Date value) throws Exception;

  public DataValueSink addNull() throws Exception;

  public void next() throws Exception;

  public void close() throws Exception;
}
