package com.vallalor.connect.service;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

/**
 * A whole result: its column metadata and all of its rows.
 */
public class QueryResults {
    public final ProtobufMetadata.MetadataMessage metadata;
    public final DataStream.Block data;

    public QueryResults(ProtobufMetadata.MetadataMessage metadata, DataStream.Block data) {
        this.metadata = metadata;
        this.data = data;
    }
}
