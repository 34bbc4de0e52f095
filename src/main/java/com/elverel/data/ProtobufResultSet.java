package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

/**
 * A query result handed out as protobuf Blocks, one block per call to nextBlockImpl, while
 * hasMoreData is true.
 */
public abstract class ProtobufResultSet {

  /** Maximum number of rows per block unless the caller chooses another. */
  static final int DEFAULT_BLOCK_CAPACITY = 10000;

  public static int getDefaultBlockCapacity() {
    return DEFAULT_BLOCK_CAPACITY;
  }

  public abstract DataStream.Block nextBlockImpl() throws Exception;

  public abstract boolean hasMoreData();

  public abstract ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception;

  /**
   * Holds nothing to release by default.
   */
  public void close() throws Exception {}
}
