package com.elverel.jdbc;

import java.nio.ByteBuffer;

/**
 * A result set as an in-process caller reads it: blocks written into a caller's buffer, and the
 * column metadata as JSON or as a serialized MetadataMessage.
 */
public interface SerializedResultSet {
    /**
     * Binary writes each block as a little-endian length followed by the serialized block; Text
     * writes the protobuf text format.
     */
    enum Format {
        Binary,
        Text
    }

    int nextBlock(ByteBuffer buffer) throws Exception;

    String getJsonMetadata() throws Exception;

    ByteBuffer getProtobufMetadataBlob() throws Exception;
}
