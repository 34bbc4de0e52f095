/*
 * Opens one JDBC connection through DriverManager and serves every protocol operation on it.
 * Queries are prepared, bound through setParameter and executed, and their result sets wrapped by
 * toProtobuf into ProtobufJDBCResultSets in binary format with the default block capacity.
 * Catalog, schema, table and key listings are wrapped the same way from DatabaseMetaData. Column
 * descriptions are built as JDBCMetadataRecords and turned into a MetadataMessage. The capability
 * map is read when a result set is wrapped, so setCapabilities affects only result sets created
 * after it.
 */
package com.elverel.jdbc;

import com.elverel.data.ProtobufJDBCResultSet;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.SerializedResultSet.Format;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

/**
 * Implementation of the JDBC protocol: one connection opened through DriverManager, with the
 * queries, metadata, name listings and inserts run on it.
 */
public class JDBCProtocolImpl extends Protocol {
    /** The capability that turns on trimming of CHAR(n) padding when its value is "true". */
    public static final String CAP_TRIM_CHAR_PADDING = "CAP_TRIM_CHAR_PADDING";

    /**
     * Timestamps and dates are bound as UTC, the zone ProtobufJDBCResultSet reads them in.
     */
    private static final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Owned by this object and closed by close; the DataInserter from makeDataInserter prepares
     * its statement on this same connection.
     */
    private final Connection connection;
    /**
     * Starts empty, so trimCharPadding is false until setCapabilities supplies
     * CAP_TRIM_CHAR_PADDING; setCapabilities replaces the whole map and never merges into it.
     */
    private Map<String, String> capabilities = new HashMap<>();

    /**
     * The connection opens eagerly, so a driver error surfaces as an SQLException from this
     * constructor and no object is created.
     */
    public JDBCProtocolImpl(String url, long protocolId, Map<String, String> properties) throws SQLException {
        super(protocolId);
        Properties info = new Properties();
        // Every caller property is copied into the Properties object the driver receives,
        // credentials included if given.
        info.putAll(properties);
        this.connection = DriverManager.getConnection(url, info);
    }

    /**
     * Timestamp and java.sql.Date values are bound with the shared UTC calendar so the driver
     * interprets them in UTC; every other value, java.sql.Time included, goes to setObject
     * unchanged. DataInserter binds its rows through this too.
     */
    static void setParameter(PreparedStatement statement, int index, Object value) throws SQLException {
        if (value instanceof Timestamp) {
            statement.setTimestamp(index, (Timestamp) value, utc);
        } else if (value instanceof Date) {
            statement.setDate(index, (Date) value, utc);
        } else {
            statement.setObject(index, value);
        }
    }

    private boolean trimCharPadding() {
        // Boolean.parseBoolean gives false for a missing key and for anything but a
        // case-insensitive "true", so "TRUE" turns trimming on but "yes" does not.
        return Boolean.parseBoolean(this.capabilities.get(CAP_TRIM_CHAR_PADDING));
    }

    /**
     * The owning statement is passed along with the result set when there is one; metadata
     * listings pass empty because their result sets come from DatabaseMetaData, not from a
     * statement made here.
     */
    private ProtobufJDBCResultSet toProtobuf(ResultSet resultSet, Optional<Statement> statement) throws SQLException {
        return new ProtobufJDBCResultSet(resultSet, Format.Binary, statement,
                ProtobufResultSet.getDefaultBlockCapacity(), trimCharPadding());
    }

    /**
     * A statement without a result set gives an empty result set.
     */
    @Override
    public ProtobufResultSet runQuery(String queryToRun, List<Object> parameters) throws Exception {
        // Not in try-with-resources: on success the statement must outlive this method, and it is
        // handed over together with its result set.
        PreparedStatement statement = this.connection.prepareStatement(queryToRun);
        try {
            for (int i = 0; i < parameters.size(); i++) {
                setParameter(statement, i + 1, parameters.get(i));
            }
            // execute returns false for an update count or no result, so the statement is closed
            // at once and nothing holds it.
            if (!statement.execute()) {
                statement.close();
                return new ProtobufJDBCResultSet();
            }
            return toProtobuf(statement.getResultSet(), Optional.of(statement));
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery) throws Exception {
        if (usePreparedQuery) {
            // Describes the result columns from the prepared statement without running the query.
            try (PreparedStatement statement = this.connection.prepareStatement(query)) {
                return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(statement.getMetaData()));
            }
        }
        // Otherwise the query is executed, and its result set is read only for its metadata;
        // try-with-resources closes both without reading a row.
        try (Statement statement = this.connection.createStatement();
                ResultSet resultSet = statement.executeQuery(query)) {
            return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(resultSet.getMetaData()));
        }
    }

    /**
     * One record per row of DatabaseMetaData.getColumns, in column order.
     */
    @Override
    public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table,
            boolean enableEscapeUnderscoreInNames) throws Exception {
        List<JDBCMetadataRecord> records = new ArrayList<>();
        // A null column name pattern matches every column of the matched tables.
        try (ResultSet columns = this.connection.getMetaData().getColumns(catalog,
                escape(schema, enableEscapeUnderscoreInNames), escape(table, enableEscapeUnderscoreInNames), null)) {
            while (columns.next()) {
                JDBCMetadataRecord m = new JDBCMetadataRecord();
                m.setOrdinal(columns.getInt("ORDINAL_POSITION"));
                m.setRemoteName(columns.getString("COLUMN_NAME"));
                m.setRemoteAlias(columns.getString("COLUMN_NAME"));
                m.setRemoteType(columns.getInt("DATA_TYPE"));
                // Precision and character length both come from COLUMN_SIZE; getInteger keeps a
                // SQL NULL as null rather than 0.
                m.setPrecision(getInteger(columns, "COLUMN_SIZE"));
                m.setScale(getInteger(columns, "DECIMAL_DIGITS"));
                // columnNullable and columnNullableUnknown both count as nullable; only
                // columnNoNulls gives false.
                m.setNullable(columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                m.setCharacterLength(getInteger(columns, "COLUMN_SIZE"));
                m.setNumPrecRadix(getInteger(columns, "NUM_PREC_RADIX"));
                records.add(m);
            }
        }
        return JDBCMetadataRecord.toProtobuf(records);
    }

    private static Integer getInteger(ResultSet resultSet, String column) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull tells the two apart; DECIMAL_DIGITS NULL for a
        // text column gives null, not scale 0.
        int value = resultSet.getInt(column);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Escapes '_' in a name pattern with the driver's search string escape, so it matches only
     * itself.
     */
    private String escape(String pattern, boolean enableEscapeUnderscoreInNames) throws SQLException {
        // A null pattern stays null so it matches everything; with escaping off, '_' keeps its
        // single-character wildcard meaning.
        if (pattern == null || !enableEscapeUnderscoreInNames) {
            return pattern;
        }
        // With the escape string "\", "MY_TABLE" becomes "MY\_TABLE"; '%' is left as a wildcard.
        return pattern.replace("_", this.connection.getMetaData().getSearchStringEscape() + "_");
    }

    @Override
    public ProtobufResultSet enumerateCatalogs() throws SQLException {
        // Catalog names are not patterns in getCatalogs, so nothing is escaped.
        return toProtobuf(this.connection.getMetaData().getCatalogs(), Optional.empty());
    }

    @Override
    public ProtobufResultSet enumerateSchemas(String catalog, String schema, boolean enableEscapeUnderscoreInNames) throws SQLException {
        // Only the schema pattern is escaped; the catalog is an exact name.
        return toProtobuf(this.connection.getMetaData().getSchemas(catalog, escape(schema, enableEscapeUnderscoreInNames)), Optional.empty());
    }

    /**
     * Lists the driver's table and view types; those named SYSTEM only when asked.
     */
    @Override
    public ProtobufResultSet enumerateTables(String catalog, String schema, String table, boolean bIncludeSystemTables,
            boolean enableEscapeUnderscoreInNames) throws Exception {
        DatabaseMetaData metaData = this.connection.getMetaData();
        List<String> types = new ArrayList<>();
        try (ResultSet tableTypes = metaData.getTableTypes()) {
            while (tableTypes.next()) {
                String type = tableTypes.getString("TABLE_TYPE");
                // The match is case-sensitive and by substring: for types TABLE, VIEW, SYSTEM
                // TABLE and LOCAL TEMPORARY, the result is TABLE and VIEW, plus SYSTEM TABLE when
                // system tables are asked for; LOCAL TEMPORARY contains neither word and is always
                // left out.
                if ((type.contains("TABLE") || type.contains("VIEW")) && (bIncludeSystemTables || !type.contains("SYSTEM"))) {
                    types.add(type);
                }
            }
        }
        // Both the schema and table patterns pass through escape with the same flag.
        return toProtobuf(metaData.getTables(catalog, escape(schema, enableEscapeUnderscoreInNames),
                escape(table, enableEscapeUnderscoreInNames), types.toArray(new String[0])), Optional.empty());
    }

    @Override
    public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // getPrimaryKeys takes exact names, not patterns, so these are not escaped.
        return toProtobuf(this.connection.getMetaData().getPrimaryKeys(catalog, schema, table), Optional.empty());
    }

    @Override
    public ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws SQLException {
        // getImportedKeys lists the foreign keys of this table, the ones that point at other
        // tables' primary keys.
        return toProtobuf(this.connection.getMetaData().getImportedKeys(catalog, schema, table), Optional.empty());
    }

    @Override
    public DataInserter makeDataInserter(String metadata) throws Exception {
        // The string is the INSERT statement text, prepared once by DataInserter.
        return new DataInserter(this.connection, metadata);
    }

    @Override
    public boolean isConnected(int timeout) throws SQLException {
        // Connection.isValid takes the timeout in seconds; 0 means no limit.
        return this.connection.isValid(timeout);
    }

    @Override
    public void close() throws Exception {
        this.connection.close();
    }

    @Override
    public String getDriverVersionString() throws SQLException {
        return this.connection.getMetaData().getDriverVersion();
    }

    @Override
    public String getServerVersionString() throws SQLException {
        return this.connection.getMetaData().getDatabaseProductVersion();
    }

    @Override
    public String getDriverName() throws SQLException {
        return this.connection.getMetaData().getDriverName();
    }

    @Override
    public String getJDBCVersionString() throws SQLException {
        DatabaseMetaData metaData = this.connection.getMetaData();
        // A driver reporting 4 and 2 gives "4.2".
        return metaData.getJDBCMajorVersion() + "." + metaData.getJDBCMinorVersion();
    }

    @Override
    public void setCapabilities(Map<String, String> capabilities) {
        // Copied so later changes to the caller's map cannot reach this protocol.
        this.capabilities = new HashMap<>(capabilities);
    }

    @Override
    public boolean mustSetClientInfo() {
        // Always true, so ProtocolService passes the client attributes to setClientInfo when
        // constructing a JDBC protocol.
        return true;
    }

    @Override
    public void setClientInfo(Map<String, String> infos) throws SQLException {
        for (Map.Entry<String, String> info : infos.entrySet()) {
            // Entries are set one at a time, so a failure partway leaves the earlier ones applied.
            this.connection.setClientInfo(info.getKey(), info.getValue());
        }
    }

    /**
     * The SQL dialect facts a client needs to write queries for this connection.
     */
    @Override
    public String getDialectProperties() throws Exception {
        DatabaseMetaData metaData = this.connection.getMetaData();
        // Six string properties from DatabaseMetaData, returned as one JSON object.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("identifierQuoteString", metaData.getIdentifierQuoteString());
        builder.add("catalogSeparator", metaData.getCatalogSeparator());
        builder.add("catalogTerm", metaData.getCatalogTerm());
        builder.add("schemaTerm", metaData.getSchemaTerm());
        // The same escape string that escape() inserts before '_' in name patterns.
        builder.add("searchStringEscape", metaData.getSearchStringEscape());
        builder.add("databaseProductName", metaData.getDatabaseProductName());
        return builder.build().toString();
    }
}
