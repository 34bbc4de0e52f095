/*
 * Exercises the JDBC protocol end to end through a TestServer's blocking gRPC stub, against a
 * named H2 in-memory database that start fills once. Most tests construct their own protocol id,
 * so per-id state such as a running query, an open insert or a set capability stays within that
 * test, while the tables are shared. Helpers build requests, run a query and fetch its first
 * block, read gRPC status trailers, and read string columns by name.
 */
package com.vallalor.connect;

import static com.vallalor.connect.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos.*;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The JDBC jobs through the real server, on an H2 database in memory.
 */
class JdbcProtocolTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the tables made by the setup connection still exist when the server connects to the same
     * URL.
     */
    private static final String URL = "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1";
    private static TestServer s_server;
    private static ProtocolServiceGrpc.ProtocolServiceBlockingStub s_stub;

    @BeforeAll
    static void start() throws Exception {
        // The setup connection is closed as soon as the tables are made and the rows inserted.
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE DEPT (ID INTEGER PRIMARY KEY, NAME VARCHAR(40))");
            // EMP has one column for each type the query tests check, plus a foreign key to DEPT
            // for the key test.
            statement.execute("CREATE TABLE EMP (ID INTEGER NOT NULL PRIMARY KEY, DEPT_ID INTEGER REFERENCES DEPT(ID),"
                    + " SALARY NUMERIC(10,2), SCORE REAL, WEIGHT FLOAT, RATIO DOUBLE PRECISION, ACTIVE BOOLEAN,"
                    + " CODE CHAR(6), NOTE VARCHAR(20), HIRED DATE, START_TIME TIME, UPDATED TIMESTAMP)");
            statement.execute("INSERT INTO DEPT VALUES (1, 'Sales')");
            // CODE is CHAR(6), so 'ab' is stored padded to six characters.
            statement.execute("INSERT INTO EMP VALUES (1, 1, 10.25, 0.5, 1.5, 0.25, TRUE, 'ab', 'note',"
                    + " DATE '2020-01-02', TIME '08:01:00', TIMESTAMP '2024-05-01 11:00:00.123456')");
            // MY_T and MYXT differ only where an unescaped underscore matches any single
            // character, and the pattern tests rely on this.
            statement.execute("CREATE TABLE MY_T (ID INT)");
            statement.execute("CREATE TABLE MYXT (ID INT)");
            // INS starts empty and receives the rows of the insert test.
            statement.execute("CREATE TABLE INS (ID INT, NAME VARCHAR(10), AT TIMESTAMP)");
        }
        s_server = new TestServer();
        s_stub = s_server.stub;
    }

    @AfterAll
    static void stop() {
        s_server.close();
    }

    private static ConstructProtocolRequest request(String password) {
        return ConstructProtocolRequest.newBuilder().setType("jdbc").setUrl(URL)
                .putProperties("user", "sa").putProperties("password", password).build();
    }

    private static long construct() {
        return s_stub.constructProtocol(request("")).getProtocolId();
    }

    private static ProtocolRequest protocol(long id) {
        return ProtocolRequest.newBuilder().setProtocolId(id).build();
    }

    private static DataStream.Value timestamp(long micros) {
        return DataStream.Value.newBuilder().setTs(DataStream.Timestamp.newBuilder().setValue(micros)).build();
    }

    /**
     * Runs the SQL with the parameters as one positional row, then fetches only the first block of
     * results.
     */
    private static TuplesMessage query(long id, String sql, DataStream.Value... parameters) {
        s_stub.runQuery(QueryRequest.newBuilder().setProtocolId(id).setQuery(sql)
                .setParameters(DataStream.Row.newBuilder().addAllValues(List.of(parameters))).build());
        return s_stub.fetchResults(protocol(id));
    }

    /**
     * Asserts that the call fails with the given gRPC code, shows the whole status on a mismatch,
     * and returns the exception for trailer checks.
     */
    static StatusRuntimeException fails(Status.Code code, Executable call) {
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, call);
        assertEquals(code, e.getStatus().getCode(), e.getStatus().toString());
        return e;
    }

    private static String trailer(StatusRuntimeException e, String key) {
        // Returns null when the trailer is absent.
        return e.getTrailers().get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER));
    }

    /**
     * Finds the column by remote name and reads each row's string field; a missing name gives
     * index -1, and getValues then throws.
     */
    private static List<String> column(TuplesMessage tuples, String name) {
        int index = names(tuples.getMetadata()).indexOf(name);
        return tuples.getData().getRowsList().stream().map(row -> row.getValues(index).getStr()).collect(Collectors.toList());
    }

    private static List<String> names(MetadataMessage metadata) {
        return metadata.getColumnMetadataList().stream().map(ColumnMetadata::getRemoteName).collect(Collectors.toList());
    }

    @Test
    void constructGivesVersionDetailsAndAuthErrorsCarrySqlState() {
        ConstructProtocolResponse response = s_stub.constructProtocol(request(""));
        assertTrue(response.getProtocolId() > 0);
        assertEquals("H2 JDBC Driver", response.getVersionDetails().getDriverName());
        // Version details come from the H2 driver and database; only the driver name and the JDBC
        // version are fixed here.
        assertEquals("4.3", response.getVersionDetails().getDriverJDBCVersionString());
        assertFalse(response.getVersionDetails().getDbmsVersionString().isEmpty());
        assertFalse(response.getVersionDetails().getDriverInternalVersionString().isEmpty());

        // A failed login comes back as UNKNOWN, with the SQLState and the vendor code in trailers;
        // for this login both read 28000.
        StatusRuntimeException e = fails(Status.Code.UNKNOWN, () -> s_stub.constructProtocol(request("wrong")));
        assertEquals("28000", trailer(e, "sqlstate"));
        assertEquals("28000", trailer(e, "vendorcode"));
    }

    @Test
    void listCheckAndCloseProtocols() {
        long id = construct();
        // Each open protocol is listed with its id and URL.
        assertTrue(s_stub.listProtocols(EmptyMessage.getDefaultInstance()).getProtocolsList()
                .contains(ProtocolDescription.newBuilder().setProtocolId(id).setUrl(URL).build()));
        assertTrue(s_stub.isConnected(ConnectionCheckRequest.newBuilder().setProtocolId(id).build()).getConnected());

        s_stub.closeProtocol(CloseProtocolRequest.newBuilder().setProtocolId(id).build());
        assertTrue(s_stub.listProtocols(EmptyMessage.getDefaultInstance()).getProtocolsList().stream()
                .noneMatch(description -> description.getProtocolId() == id));
        // Once closed, the id is gone from the list, and a call on it fails as INTERNAL with a
        // message naming the id.
        StatusRuntimeException e = fails(Status.Code.INTERNAL,
                () -> s_stub.isConnected(ConnectionCheckRequest.newBuilder().setProtocolId(id).build()));
        assertEquals("Unknown protocol id " + id + ".", e.getStatus().getDescription());
    }

    @Test
    void queryBindsParametersAndReturnsEveryType() {
        // Parameters bind in order to the two placeholders, and the single matching row comes back
        // in one block.
        TuplesMessage tuples = query(construct(), "SELECT * FROM EMP WHERE ID = ? AND NOTE = ?", value(1), value("note"));
        assertFalse(tuples.getHasMoreData());
        assertEquals(12, tuples.getMetadata().getColumnMetadataCount());
        // INTEGER comes as value(1) and NUMERIC(10,2) as the double 10.25, and CODE keeps its
        // padding; the date is in seconds, the time in seconds of the day (8 * 3600 + 60 = 28860),
        // and the timestamp in microseconds with all six fractional digits kept.
        assertEquals(DataStream.Block.newBuilder().addRows(DataStream.Row.newBuilder()
                .addValues(value(1)).addValues(value(1)).addValues(value(10.25)).addValues(value(0.5))
                .addValues(value(1.5)).addValues(value(0.25)).addValues(value(true)).addValues(value("ab    "))
                .addValues(value("note"))
                .addValues(DataStream.Value.newBuilder().setDt(DataStream.Date.newBuilder().setValue(1577923200L)))
                .addValues(DataStream.Value.newBuilder().setT(DataStream.Time.newBuilder().setValue(8 * 3600 + 60)))
                .addValues(timestamp(1714561200123456L))).build(), tuples.getData());
    }

    @Test
    void parametersComeBackAsTheyWereSent() {
        // Values sent as parameters and cast back must come back equal: a timestamp before zero
        // with a fraction of a second, a date one day before zero, a time of 13 * 3600 + 5 * 60 +
        // 30 = 47130 seconds, and a null.
        List<DataStream.Value> values = List.of(timestamp(-1499750L),
                DataStream.Value.newBuilder().setDt(DataStream.Date.newBuilder().setValue(-86400L)).build(),
                DataStream.Value.newBuilder().setT(DataStream.Time.newBuilder().setValue(13 * 3600 + 5 * 60 + 30)).build(),
                value(2.5), value(false), value(7), value(null));
        TuplesMessage tuples = query(construct(), "SELECT CAST(? AS TIMESTAMP), CAST(? AS DATE), CAST(? AS TIME),"
                + " CAST(? AS DOUBLE), CAST(? AS BOOLEAN), CAST(? AS BIGINT), CAST(? AS VARCHAR)",
                values.toArray(new DataStream.Value[0]));
        assertEquals(values, tuples.getData().getRows(0).getValuesList());
    }

    @Test
    void rowsComeInBlocksUntilHasMoreDataIsFalse() {
        long id = construct();
        // The 10001 rows arrive as a full block of 10000 with hasMoreData set, then as a block
        // holding only row 10001 with hasMoreData cleared.
        TuplesMessage first = query(id, "SELECT X FROM SYSTEM_RANGE(1, 10001)");
        assertEquals(10000, first.getData().getRowsCount());
        assertTrue(first.getHasMoreData());
        TuplesMessage second = s_stub.fetchResults(protocol(id));
        assertEquals(1, second.getData().getRowsCount());
        assertEquals(10001, second.getData().getRows(0).getValues(0).getI());
        assertFalse(second.getHasMoreData());
        // Fetching past the end gives an empty block, not an error.
        assertEquals(0, s_stub.fetchResults(protocol(id)).getData().getRowsCount());

        // closeQuery drops the result, so a further fetch on the id fails as INTERNAL.
        s_stub.closeQuery(protocol(id));
        StatusRuntimeException e = fails(Status.Code.INTERNAL, () -> s_stub.fetchResults(protocol(id)));
        assertEquals("No query has been run on protocol " + id + ".", e.getStatus().getDescription());
    }

    @Test
    void statementWithoutResultSetGivesEmptyBlockAndBadSqlItsSqlState() {
        long id = construct();
        // An UPDATE that matches no row has no result set, so the fetch returns an empty block
        // with hasMoreData false.
        TuplesMessage tuples = query(id, "UPDATE DEPT SET NAME = NAME WHERE ID = 99");
        assertEquals(0, tuples.getData().getRowsCount());
        assertFalse(tuples.getHasMoreData());

        // SQL errors come back as UNKNOWN, with the driver's SQLState and vendor code in trailers.
        StatusRuntimeException e = fails(Status.Code.UNKNOWN, () -> query(id, "SELECT * FROM NO_SUCH_TABLE"));
        assertEquals("42S02", trailer(e, "sqlstate"));
        assertEquals("42102", trailer(e, "vendorcode"));
    }

    @Test
    void charPaddingIsTrimmedOnlyWithTheCapability() {
        long id = construct();
        // Padding stays by default; setting CAP_TRIM_CHAR_PADDING to true on this id makes later
        // queries on the same id return 'ab'.
        assertEquals("ab    ", query(id, "SELECT CODE FROM EMP").getData().getRows(0).getValues(0).getStr());
        s_stub.setCapabilities(SetCapabilitiesRequest.newBuilder().setProtocolId(id)
                .putCapabilities("CAP_TRIM_CHAR_PADDING", "true").build());
        assertEquals("ab", query(id, "SELECT CODE FROM EMP").getData().getRows(0).getValues(0).getStr());
    }

    @Test
    void tableMetadataDescribesEachColumn() {
        long id = construct();
        MetadataMessage metadata = s_stub.readTableMetadata(ReadTableMetadataRequest.newBuilder().setProtocolId(id)
                .setSchema("PUBLIC").setTable("EMP").build());
        assertEquals(List.of("ID", "DEPT_ID", "SALARY", "SCORE", "WEIGHT", "RATIO", "ACTIVE", "CODE", "NOTE", "HIRED",
                "START_TIME", "UPDATED"), names(metadata));
        // ID is an INTEGER with a radix of 2, while NUMERIC(10,2) reports radix 10 along with its
        // precision and scale; the NOT NULL on ID makes it non-nullable.
        ColumnMetadata idColumn = metadata.getColumnMetadata(0);
        assertEquals(RemoteDataType.RDT_I4, idColumn.getRemoteType());
        assertFalse(idColumn.getNullable());
        assertEquals(2, idColumn.getNumPrecisionRadix());
        ColumnMetadata salary = metadata.getColumnMetadata(2);
        assertEquals(RemoteDataType.RDT_NUMERIC, salary.getRemoteType());
        assertEquals(10, salary.getPrecision());
        assertEquals(2, salary.getScale());
        assertEquals(10, salary.getNumPrecisionRadix());
        assertTrue(salary.getNullable());
        // REAL maps to RDT_R4, while FLOAT and DOUBLE PRECISION both map to RDT_R8.
        assertEquals(RemoteDataType.RDT_R4, metadata.getColumnMetadata(3).getRemoteType());
        assertEquals(RemoteDataType.RDT_R8, metadata.getColumnMetadata(4).getRemoteType());
        assertEquals(RemoteDataType.RDT_R8, metadata.getColumnMetadata(5).getRemoteType());
        ColumnMetadata note = metadata.getColumnMetadata(8);
        assertEquals(RemoteDataType.RDT_STR, note.getRemoteType());
        assertTrue(note.getVarChar());
        assertEquals(20, note.getCharacterLength());

        // With no schema given, the table name acts as a pattern: MY_T matches both MY_T and MYXT,
        // one ID column each, so 2 columns; escaping the underscore leaves only MY_T's single
        // column.
        ReadTableMetadataRequest.Builder pattern = ReadTableMetadataRequest.newBuilder().setProtocolId(id).setTable("MY_T");
        assertEquals(2, s_stub.readTableMetadata(pattern.build()).getColumnMetadataCount());
        assertEquals(1, s_stub.readTableMetadata(pattern.setEscapeUnderscore(true).build()).getColumnMetadataCount());
    }

    @Test
    void queryMetadataPreparedAndExecuted() {
        long id = construct();
        // The query's metadata is read once by preparing the query and once by executing it;
        // either way the remote name is the table column and the alias is the select-list name.
        for (boolean prepared : new boolean[] {true, false}) {
            MetadataMessage metadata = s_stub.readQueryMetadata(ReadQueryMetadataRequest.newBuilder().setProtocolId(id)
                    .setQuery("SELECT ID, SCORE AS S FROM EMP").setUsePreparedQuery(prepared).build());
            assertEquals(List.of("ID", "SCORE"), names(metadata));
            assertEquals("S", metadata.getColumnMetadata(1).getRemoteAlias());
            assertEquals(RemoteDataType.RDT_R4, metadata.getColumnMetadata(1).getRemoteType());
        }
    }

    @Test
    void enumerateCatalogsSchemasAndTables() {
        long id = construct();
        EnumerateNamesRequest.Builder request = EnumerateNamesRequest.newBuilder().setProtocolId(id);
        // The catalog is the database named in the URL, upper-cased to JOBS.
        TuplesMessage catalogs = s_stub.enumerateNames(request.setNameType(EnumerateNamesRequest.NameType.CATALOGS).build());
        assertEquals(List.of("JOBS"), column(catalogs, "TABLE_CAT"));
        TuplesMessage schemas = s_stub.enumerateNames(request.setNameType(EnumerateNamesRequest.NameType.SCHEMAS).build());
        assertTrue(column(schemas, "TABLE_SCHEM").containsAll(List.of("INFORMATION_SCHEMA", "PUBLIC")));

        // The builder is reused and changed in place, so each call keeps the settings of the
        // earlier calls unless they are cleared.
        request.setNameType(EnumerateNamesRequest.NameType.TABLES);
        // Unescaped, MY_T matches both tables, listed with MYXT first; escaped, it matches only
        // MY_T.
        assertEquals(List.of("MYXT", "MY_T"), column(s_stub.enumerateNames(request.setTable("MY_T").build()), "TABLE_NAME"));
        assertEquals(List.of("MY_T"), column(s_stub.enumerateNames(request.setEscapeUnderscore(true).build()), "TABLE_NAME"));
        // Clearing the table drops the name filter, and includeSystemTables adds the
        // INFORMATION_SCHEMA tables.
        TuplesMessage all = s_stub.enumerateNames(request.clearTable().setIncludeSystemTables(true).build());
        assertTrue(column(all, "TABLE_SCHEM").contains("INFORMATION_SCHEMA"));
        assertTrue(column(all, "TABLE_NAME").contains("EMP"));
    }

    @Test
    void readPrimaryAndForeignKeys() {
        ReadKeysRequest.Builder request = ReadKeysRequest.newBuilder().setProtocolId(construct()).setTable("EMP");
        // With no key type set, the call returns the primary key.
        TuplesMessage primary = s_stub.readKeys(request.build());
        assertEquals(List.of("ID"), column(primary, "COLUMN_NAME"));
        // FOREIGN returns EMP's foreign keys, each naming the referenced table and the local
        // column.
        TuplesMessage foreign = s_stub.readKeys(request.setKeyType(ReadKeysRequest.KeyType.FOREIGN).build());
        assertEquals(List.of("DEPT"), column(foreign, "PKTABLE_NAME"));
        assertEquals(List.of("DEPT_ID"), column(foreign, "FKCOLUMN_NAME"));
    }

    @Test
    void insertRowsFromColumnMajorValues() {
        long id = construct();
        // startInsertData takes the parameterized INSERT, and insertData then sends the values
        // column by column.
        s_stub.startInsertData(StartInsertDataRequest.newBuilder().setProtocolId(id)
                .setQuery("INSERT INTO INS VALUES (?, ?, ?)").build());
        // Each ColumnData holds one column's values for all rows, so value k of every column makes
        // up row k: (1, "one", 1000001) and (2, null, -2000000).
        List<ColumnData> columns = List.of(
                ColumnData.newBuilder().addValues(value(1)).addValues(value(2)).build(),
                ColumnData.newBuilder().addValues(value("one")).addValues(value(null)).build(),
                ColumnData.newBuilder().addValues(timestamp(1000001L)).addValues(timestamp(-2000000L)).build());
        assertTrue(s_stub.insertData(InsertDataRequest.newBuilder().setProtocolId(id).setNumRows(2)
                .addAllColumnData(columns).build()).getSuccess());
        // Ends the insert on this id before the rows are read back.
        s_stub.endInsertData(EndInsertDataRequest.newBuilder().setProtocolId(id).build());

        List<DataStream.Value> read = new ArrayList<>();
        query(id, "SELECT * FROM INS ORDER BY ID").getData().getRowsList().forEach(row -> read.addAll(row.getValuesList()));
        assertEquals(List.of(value(1), value("one"), timestamp(1000001L), value(2), value(null), timestamp(-2000000L)), read);

        // After endInsertData no insert is open on the id, so sending the same rows again fails as
        // INTERNAL.
        StatusRuntimeException e = fails(Status.Code.INTERNAL, () -> s_stub.insertData(InsertDataRequest.newBuilder()
                .setProtocolId(id).setNumRows(2).addAllColumnData(columns).build()));
        assertEquals("No insert has been started on protocol " + id + ".", e.getStatus().getDescription());
    }

    @Test
    void dialectPropertiesAreAJsonObject() {
        // Dialect properties arrive as one JSON string; H2 reports a double quote for quoting
        // identifiers and a dot as the catalog separator.
        String properties = s_stub.getDialectProperties(protocol(construct())).getDialectProperties();
        JsonObject json = Json.createReader(new StringReader(properties)).readObject();
        assertEquals("\"", json.getString("identifierQuoteString"));
        assertEquals(".", json.getString("catalogSeparator"));
    }

    @Test
    void otherErrorsAreInternalWithAShortAsciiMessage() {
        // The type name runs to 2000 characters, so the 'Unknown protocol type' message is cut to
        // 1024 characters, and each é becomes '?', which leaves only ASCII.
        StatusRuntimeException e = fails(Status.Code.INTERNAL, () -> s_stub.constructProtocol(
                ConstructProtocolRequest.newBuilder().setType("caf\u00e9".repeat(500)).setUrl(URL).build()));
        String description = e.getStatus().getDescription();
        assertEquals(1024, description.length());
        assertTrue(description.startsWith("Unknown protocol type caf?caf?"));
        assertTrue(description.chars().allMatch(c -> c < 0x80));
    }
}
