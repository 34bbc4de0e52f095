/*
 * Keeps a registry of open protocols keyed by ids from an increasing counter, each entry holding
 * the protocol, its URL, at most one current result set and at most one DataInserter.
 * constructProtocol opens a JDBC or OData protocol, sets client info, reads its version details
 * and only then registers it. Every other operation looks the entry up and throws
 * IllegalArgumentException for an unknown id. Queries go runQuery, then fetchResults until no more
 * data, then closeQuery. Inserts go startInsertData, insertData, endInsertData, and starting
 * either again closes the previous one. Key and name listings are read whole and closed at once,
 * never stored.
 */
package com.vallalor.connect.service;

import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.odata.ODataProtocolImpl;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the open protocols by id, each with its current result set and data inserter, and runs
 * the operations of the gRPC service on them.
 */
public class ProtocolService {
    /**
     * Passed to isConnected, which for JDBC is Connection.isValid and counts seconds.
     */
    private static final int CONNECTION_CHECK_TIMEOUT_SECONDS = 10;
    // Ids start at 1; 0 stands for no protocol in the logging context.
    private final AtomicLong m_nextProtocolId = new AtomicLong(1);
    /**
     * Sorted by id, so listProtocols reports protocols in ascending id order.
     */
    private final Map<Long, OpenProtocol> m_protocols = new ConcurrentSkipListMap<>();

    /**
     * Per-protocol state; m_resultSet and m_dataInserter are null when no query or insert is open.
     */
    private static class OpenProtocol {
        final Protocol m_protocol;
        final String m_url;
        ProtobufResultSet m_resultSet;
        DataInserter m_dataInserter;

        OpenProtocol(Protocol protocol, String url) {
            m_protocol = protocol;
            m_url = url;
        }
    }

    public void registerMeters(MeterRegistry registry, Tags tags) {
        // The gauge reads the map size at each read, so the count follows opens and closes without
        // updates here.
        Gauge.builder("protocols.open", m_protocols, Map::size)
                .description("The number of open protocols.")
                .tags(tags)
                .register(registry);
    }

    private OpenProtocol get(long protocolId) {
        OpenProtocol open = m_protocols.get(protocolId);
        if (open == null) {
            throw new IllegalArgumentException(String.format("Unknown protocol id %d.", protocolId));
        }
        return open;
    }

    /**
     * Empty strings from the wire mean "not given", which JDBC takes as null.
     */
    private static String nullIfEmpty(String value) {
        // Protobuf strings default to "" and are never null here; a schema of "" becomes null,
        // which JDBC takes as no schema filter.
        return value.isEmpty() ? null : value;
    }

    /**
     * The inverse of BlockBuilder's encodings. A value with nothing set is null.
     */
    static Object toJavaValue(DataStream.Value value) {
        // Each value case maps to one Java type that setParameter binds: I, D, B and STR directly,
        // and TS, DT and T to java.sql types.
        switch (value.getValueCase()) {
            case I:
                return value.getI();
            case D:
                return value.getD();
            case B:
                return value.getB();
            case STR:
                return value.getStr();
            case TS: {
                // Microseconds since the epoch: 1500000 gives 1000 ms and nanos 500000000.
                // floorDiv and floorMod keep nanos non-negative, as setNanos requires: -1 gives
                // -1000 ms and nanos 999999000, one microsecond before the epoch.
                long micros = value.getTs().getValue();
                Timestamp timestamp = new Timestamp(Math.floorDiv(micros, 1000000L) * 1000);
                timestamp.setNanos((int) Math.floorMod(micros, 1000000L) * 1000);
                return timestamp;
            }
            case DT:
                // Seconds since the epoch become milliseconds: 86400 gives 86400000, one day after
                // the epoch.
                return new Date(value.getDt().getValue() * 1000);
            case T:
                // Seconds of the day: 3661 gives 01:01:01; LocalTime.ofSecondOfDay throws for
                // values outside 0 to 86399.
                return Time.valueOf(LocalTime.ofSecondOfDay(value.getT().getValue()));
            default:
                // VALUE_NOT_SET gives null, which setParameter hands to setObject.
                return null;
        }
    }

    private static List<Object> toJavaValues(List<DataStream.Value> values) {
        List<Object> result = new ArrayList<>(values.size());
        for (DataStream.Value value : values) {
            result.add(toJavaValue(value));
        }
        return result;
    }

    public ConstructProtocolResult constructProtocol(String type, String url, Map<String, String> properties,
            Map<String, String> attr) throws Exception {
        // The id is taken before the protocol opens, so a failed open still uses up an id; ids
        // only increase and are not reused.
        long protocolId = m_nextProtocolId.getAndIncrement();
        Protocol protocol;
        // Exact, case-sensitive match: "JDBC" is rejected.
        switch (type) {
            case "jdbc":
                protocol = new JDBCProtocolImpl(url, protocolId, properties);
                break;
            case "odata":
                protocol = new ODataProtocolImpl(url, protocolId, properties);
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown protocol type %s.", type));
        }
        // Anything failing after the open closes the protocol before rethrowing; registration
        // comes only after every version call succeeds, so a failed construction leaves no entry.
        try {
            if (protocol.mustSetClientInfo()) {
                protocol.setClientInfo(attr);
            }
            ConstructProtocolResult result = new ConstructProtocolResult(protocolId,
                    protocol.getServerVersionString(),
                    protocol.getDriverVersionString(),
                    protocol.getJDBCVersionString(),
                    protocol.getDriverName());
            m_protocols.put(protocolId, new OpenProtocol(protocol, url));
            return result;
        } catch (Exception e) {
            protocol.close();
            throw e;
        }
    }

    public void setCapabilities(long protocolId, Map<String, String> capabilities) {
        get(protocolId).m_protocol.setCapabilities(capabilities);
    }

    public void closeProtocol(long protocolId) throws Exception {
        OpenProtocol open = get(protocolId);
        // Removed from the map first, so new lookups fail; then the result set, the inserter and
        // the protocol are closed in that order.
        m_protocols.remove(protocolId);
        closeResultSet(open);
        closeDataInserter(open);
        open.m_protocol.close();
    }

    private static void closeResultSet(OpenProtocol open) throws Exception {
        if (open.m_resultSet != null) {
            ProtobufResultSet resultSet = open.m_resultSet;
            // The field is cleared before close, so even a close that throws leaves the entry
            // without this result set.
            open.m_resultSet = null;
            resultSet.close();
        }
    }

    private static void closeDataInserter(OpenProtocol open) throws Exception {
        if (open.m_dataInserter != null) {
            DataInserter dataInserter = open.m_dataInserter;
            // Cleared before close for the same reason as in closeResultSet.
            open.m_dataInserter = null;
            dataInserter.close();
        }
    }

    public void runQuery(long protocolId, String query, DataStream.Row parameters) throws Exception {
        OpenProtocol open = get(protocolId);
        // The previous query's result set is closed before the new query runs; if runQuery throws,
        // the entry is left with no result set.
        closeResultSet(open);
        // Parameters are positional: value i is bound to placeholder i+1.
        open.m_resultSet = open.m_protocol.runQuery(query, toJavaValues(parameters.getValuesList()));
    }

    /**
     * One block of the current query's rows, or an empty block once there are no more.
     */
    public ProtocolServiceProtos.TuplesMessage fetchResults(long protocolId) throws Exception {
        ProtobufResultSet resultSet = get(protocolId).m_resultSet;
        if (resultSet == null) {
            throw new IllegalStateException(String.format("No query has been run on protocol %d.", protocolId));
        }
        // When the data is used up, nextBlockImpl is not called and an empty block is sent
        // instead.
        DataStream.Block block = resultSet.hasMoreData() ? resultSet.nextBlockImpl() : DataStream.Block.getDefaultInstance();
        // hasMoreData is read again after the block is taken, so the last block of a query carries
        // false; the metadata goes with every block.
        return ProtocolServiceProtos.TuplesMessage.newBuilder()
                .setMetadata(resultSet.getProtobufMetadata())
                .setData(block)
                .setHasMoreData(resultSet.hasMoreData())
                .build();
    }

    public void closeQuery(long protocolId) throws Exception {
        // Does nothing when no query is open; afterwards fetchResults throws IllegalStateException
        // until the next runQuery.
        closeResultSet(get(protocolId));
    }

    public ProtobufMetadata.MetadataMessage readTableMetadata(long protocolId, String catalog, String schema,
            String table, boolean escapeUnderscore) throws Exception {
        // Empty names become null, which getColumns takes as no filter.
        return get(protocolId).m_protocol.readMetadata(nullIfEmpty(catalog), nullIfEmpty(schema), nullIfEmpty(table),
                escapeUnderscore);
    }

    public ProtobufMetadata.MetadataMessage readQueryMetadata(long protocolId, String query, boolean usePreparedQuery)
            throws Exception {
        // The query is passed as given; an empty query is not turned into null.
        return get(protocolId).m_protocol.readMetadata(query, usePreparedQuery);
    }

    /**
     * Reads a result set to its end into one QueryResults, and closes it.
     */
    private static QueryResults readAll(ProtobufResultSet resultSet) throws Exception {
        try {
            // The metadata is read first, then every block's rows are appended in order to one
            // Block.
            ProtobufMetadata.MetadataMessage metadata = resultSet.getProtobufMetadata();
            DataStream.Block.Builder data = DataStream.Block.newBuilder();
            while (resultSet.hasMoreData()) {
                data.addAllRows(resultSet.nextBlockImpl().getRowsList());
            }
            return new QueryResults(metadata, data.build());
        } finally {
            resultSet.close();
        }
    }

    public QueryResults readKeys(ProtocolServiceProtos.ReadKeysRequest request) throws Exception {
        Protocol protocol = get(request.getProtocolId()).m_protocol;
        String catalog = nullIfEmpty(request.getCatalog());
        String schema = nullIfEmpty(request.getSchema());
        String table = nullIfEmpty(request.getTable());
        // A key type the enum does not know, UNRECOGNIZED included, falls to the default and
        // throws.
        switch (request.getKeyType()) {
            case PRIMARY:
                return readAll(protocol.readPrimaryKeys(catalog, schema, table));
            case FOREIGN:
                return readAll(protocol.readForeignKeys(catalog, schema, table));
            default:
                throw new IllegalArgumentException(String.format("Unknown key type %s.", request.getKeyType()));
        }
    }

    public QueryResults enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request) throws Exception {
        Protocol protocol = get(request.getProtocolId()).m_protocol;
        String catalog = nullIfEmpty(request.getCatalog());
        String schema = nullIfEmpty(request.getSchema());
        String table = nullIfEmpty(request.getTable());
        // CATALOGS uses none of the names or flags; SCHEMAS ignores the table name.
        switch (request.getNameType()) {
            case CATALOGS:
                return readAll(protocol.enumerateCatalogs());
            case SCHEMAS:
                return readAll(protocol.enumerateSchemas(catalog, schema, request.getEscapeUnderscore()));
            case TABLES:
                return readAll(protocol.enumerateTables(catalog, schema, table, request.getIncludeSystemTables(),
                        request.getEscapeUnderscore()));
            default:
                throw new IllegalArgumentException(String.format("Unknown name type %s.", request.getNameType()));
        }
    }

    public boolean checkConnectionState(long protocolId) throws Exception {
        return get(protocolId).m_protocol.isConnected(CONNECTION_CHECK_TIMEOUT_SECONDS);
    }

    public List<ProtocolDescription> listProtocols() {
        List<ProtocolDescription> descriptions = new ArrayList<>();
        // A snapshot: later opens and closes do not change the returned list.
        m_protocols.forEach((id, open) -> descriptions.add(new ProtocolDescription(id, open.m_url)));
        return descriptions;
    }

    public void startInsertData(long protocolId, String query) throws Exception {
        OpenProtocol open = get(protocolId);
        // An earlier inserter is closed before the new statement is prepared.
        closeDataInserter(open);
        open.m_dataInserter = open.m_protocol.makeDataInserter(query);
    }

    /**
     * Each ColumnData holds one column's values for numRows rows.
     */
    public boolean insertData(long protocolId, List<ProtocolServiceProtos.ColumnData> columnData, int numRows)
            throws Exception {
        DataInserter dataInserter = get(protocolId).m_dataInserter;
        if (dataInserter == null) {
            // insertData needs a startInsertData first on the same protocol.
            throw new IllegalStateException(String.format("No insert has been started on protocol %d.", protocolId));
        }
        List<List<Object>> columns = new ArrayList<>(columnData.size());
        for (ProtocolServiceProtos.ColumnData column : columnData) {
            // Each column needs at least numRows values, or DataInserter's list lookup throws; the
            // result is false if the driver reports any batched row as failed.
            columns.add(toJavaValues(column.getValuesList()));
        }
        return dataInserter.insert(columns, numRows);
    }

    public void endInsertData(long protocolId) throws Exception {
        // Closes and clears the inserter; does nothing when none is open.
        closeDataInserter(get(protocolId));
    }

    public String getDialectProperties(long protocolId) throws Exception {
        return get(protocolId).m_protocol.getDialectProperties();
    }
}
