/*
 * Tests the OData protocol in two ways: through a TestServer's blocking gRPC stub against a Python
 * OData service started as a child process, and by calling bindDataValue on an ODataProtocolImpl
 * built directly. The service, server and stub are shared static state, set up once in start and
 * torn down in stop, so tests construct their own protocol ids but share the service's data. One
 * test adds a local HTTP server and a raw HTTPS responder with a throwaway certificate to check
 * redirects between schemes and the OData-Version check.
 */
package com.elverel.odata;

import static com.elverel.odata.ODataProtocolImpl.LocalDataType.BOOLEAN;
import static com.elverel.odata.ODataProtocolImpl.LocalDataType.DATE;
import static com.elverel.odata.ODataProtocolImpl.LocalDataType.DATETIME;
import static com.elverel.odata.ODataProtocolImpl.LocalDataType.INTEGER;
import static com.elverel.odata.ODataProtocolImpl.LocalDataType.REAL;
import static com.elverel.odata.ODataProtocolImpl.LocalDataType.STRING;
import static com.elverel.odata.ODataProtocolImpl.LocalDataType.TIME;
import static com.vallalor.connect.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.connect.TestServer;
import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos.*;
import com.elverel.data.BlockBuilder;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.elverel.odata.ODataProtocolImpl.LocalDataType;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.core.ODataClientFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OData jobs through the real server against the stand-in service in stubs/, and the rules
 * their rows rest on.
 */
class ODataProtocolTest {
    /**
     * Child process whose first line of standard output gives its service URL; it is destroyed in
     * stop.
     */
    private static Process s_service;
    private static String s_url;
    private static TestServer s_server;
    private static ProtocolServiceGrpc.ProtocolServiceBlockingStub s_stub;
    private static ODataProtocolImpl s_protocol;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the service pick a free port; its error output is discarded, so only
        // standard output is read.
        s_service = new ProcessBuilder("python3", "stubs/odata_service.py", "--port", "0", "--user", "alice",
                "--password", "secret").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(s_service.getInputStream())).readLine();
        s_url = line.substring(line.indexOf("http://"));
        s_server = new TestServer();
        s_stub = s_server.stub;
        // Built with the same credentials the service was started with; the tests use it only to
        // call bindDataValue.
        s_protocol = new ODataProtocolImpl(s_url, 0, Map.of("username", "alice", "password", "secret"));
    }

    @AfterAll
    static void stop() {
        s_server.close();
        s_service.destroy();
    }

    private static ConstructProtocolRequest request(String url, String password) {
        return ConstructProtocolRequest.newBuilder().setType("odata").setUrl(url)
                .putProperties("username", "alice").putProperties("password", password).build();
    }

    private static long construct() {
        return s_stub.constructProtocol(request(s_url, "secret")).getProtocolId();
    }

    /**
     * Asserts that constructProtocol throws with the given gRPC code, shows the full status on a
     * mismatch, and returns the exception so callers can read its trailers.
     */
    private static StatusRuntimeException fails(Status.Code code, ConstructProtocolRequest request) {
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> s_stub.constructProtocol(request));
        assertEquals(code, e.getStatus().getCode(), e.getStatus().toString());
        return e;
    }

    private static String responseCode(StatusRuntimeException e) {
        // Returns the responsecode trailer, or null when the server set none.
        return e.getTrailers().get(Metadata.Key.of("responsecode", Metadata.ASCII_STRING_MARSHALLER));
    }

    @Test
    void constructGivesDriverVersion4AndAWrongPasswordResponseCode401() {
        ConstructProtocolResponse response = s_stub.constructProtocol(request(s_url, "secret"));
        assertTrue(response.getProtocolId() > 0);
        assertEquals("4", response.getVersionDetails().getDriverInternalVersionString());

        // A refused login comes back as UNKNOWN rather than INTERNAL, and the HTTP status travels
        // in the responsecode trailer.
        assertEquals("401", responseCode(fails(Status.Code.UNKNOWN, request(s_url, "wrong"))));
    }

    @Test
    void enumerateEntitySetsAsTables() {
        TuplesMessage tables = s_stub.enumerateNames(EnumerateNamesRequest.newBuilder().setProtocolId(construct())
                .setNameType(EnumerateNamesRequest.NameType.TABLES).build());
        // Entity sets come back as table rows, with the name in the third value.
        assertEquals(Set.of("People", "Products"), tables.getData().getRowsList().stream()
                .map(row -> row.getValues(2).getStr()).collect(Collectors.toSet()));
    }

    @Test
    void tableMetadataFlattensComplexProperties() {
        MetadataMessage metadata = s_stub.readTableMetadata(ReadTableMetadataRequest.newBuilder()
                .setProtocolId(construct()).setTable("People").build());
        // The complex Address property is flattened into one column per member, named Address_
        // plus the member name, and each of those columns has its own type; index 8, Address_City,
        // carries the complex flag.
        assertEquals(List.of("ID", "Name", "Height", "Active", "Born", "WakesAt", "Updated", "Address_Street",
                "Address_City", "Address_Zip"), metadata.getColumnMetadataList().stream()
                .map(ColumnMetadata::getRemoteName).collect(Collectors.toList()));
        assertEquals(List.of(RemoteDataType.RDT_I4, RemoteDataType.RDT_STR, RemoteDataType.RDT_R8,
                RemoteDataType.RDT_BOOL, RemoteDataType.RDT_DBDATE, RemoteDataType.RDT_DBTIME,
                RemoteDataType.RDT_DBTIMESTAMP, RemoteDataType.RDT_STR, RemoteDataType.RDT_STR, RemoteDataType.RDT_I4),
                metadata.getColumnMetadataList().stream().map(ColumnMetadata::getRemoteType).collect(Collectors.toList()));
        assertEquals(40, metadata.getColumnMetadata(1).getCharacterLength());
        assertTrue(metadata.getColumnMetadata(8).getComplexType());
    }

    @Test
    void queryFetchesEveryPageWithValuesInTheirColumnsTypes() {
        long id = construct();
        // fetchResults carries only the protocol id, so this same request fetches each page of
        // whichever query last ran on that id.
        ProtocolRequest fetch = ProtocolRequest.newBuilder().setProtocolId(id).build();
        s_stub.runQuery(QueryRequest.newBuilder().setProtocolId(id).setQuery(s_url + "/Products").build());
        List<DataStream.Row> rows = new ArrayList<>();
        List<Boolean> hasMoreData = new ArrayList<>();
        TuplesMessage tuples;
        // Fetches until hasMoreData is false; the service splits Products into three pages holding
        // seven rows, and each page repeats the four-column metadata.
        do {
            tuples = s_stub.fetchResults(fetch);
            assertEquals(4, tuples.getMetadata().getColumnMetadataCount());
            rows.addAll(tuples.getData().getRowsList());
            hasMoreData.add(tuples.getHasMoreData());
        } while (tuples.getHasMoreData());
        assertEquals(List.of(true, true, false), hasMoreData);
        assertEquals(7, rows.size());
        // An integer in a decimal column comes as a double.
        assertEquals(List.of(value(3L), value("Eggs"), value(3.0), value(false)), rows.get(2).getValuesList());

        // The slash in the query options leaves the metadata read for People.
        s_stub.runQuery(QueryRequest.newBuilder().setProtocolId(id)
                .setQuery(s_url + "/People?$filter=Address/City%20ne%20'Nowhere'").build());
        // This first page holds three People rows, and its metadata lists all ten flattened
        // columns.
        tuples = s_stub.fetchResults(fetch);
        assertEquals(10, tuples.getMetadata().getColumnMetadataCount());
        // Dates, times and timestamps use their own Value fields: Born is a Date, WakesAt is
        // seconds of the day (6 * 3600 + 30 * 60 = 23400), and Updated is in microseconds.
        assertEquals(List.of(value(1L), value("Ada"), value(1.65), value(true),
                DataStream.Value.newBuilder().setDt(DataStream.Date.newBuilder().setValue(660787200L)).build(),
                DataStream.Value.newBuilder().setT(DataStream.Time.newBuilder().setValue(6 * 3600 + 30 * 60)).build(),
                DataStream.Value.newBuilder().setTs(DataStream.Timestamp.newBuilder().setValue(1714557600000000L)).build(),
                value("1 Main St"), value("Springfield"), value(12345L)), tuples.getData().getRows(0).getValuesList());
        // A null reaches the row as a Value with no field set.
        DataStream.Value none = DataStream.Value.getDefaultInstance();
        // An empty complex Address is a null in each of its three columns.
        assertEquals(List.of(none, none, none), tuples.getData().getRows(1).getValuesList().subList(7, 10));
        // A partly filled Address keeps only the members that are present, here City, and leaves
        // the other members null.
        assertEquals(List.of(value(3L), none, none, value(true), none, none, none, none,
                value("Capital City"), none), tuples.getData().getRows(2).getValuesList());
        // So is a null Address, on the next page.
        tuples = s_stub.fetchResults(fetch);
        assertEquals(List.of(value(4L), value("Alan"), none, none, none, none, none, none, none, none),
                tuples.getData().getRows(0).getValuesList());
        // The second page ends the People result.
        assertFalse(tuples.getHasMoreData());
    }

    @Test
    void operationsProtocolLeavesOutAreUnsupported() {
        // readKeys reaches the protocol's readPrimaryKeys, which OData does not provide, so the
        // server answers INTERNAL and names the operation.
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> s_stub.readKeys(
                ReadKeysRequest.newBuilder().setProtocolId(construct()).setTable("People").build()));
        assertEquals(Status.Code.INTERNAL, e.getStatus().getCode());
        assertEquals("Unsupported operation readPrimaryKeys", e.getStatus().getDescription());
    }

    /**
     * An HTTP server and an HTTPS responder on localhost: "/plain" answers without OData-Version,
     * "/up" moves from HTTP to the HTTPS service root on the same host, and "/down" from HTTPS to the
     * stand-in's HTTP root.
     */
    @Test
    void servicesWithoutVersion4AndRedirectsLeavingHttpsAreRefused(@TempDir Path dir) throws Exception {
        Path keystore = dir.resolve("localhost.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process generate = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keystore.toString(), "-storetype",
                "PKCS12", "-storepass", "changeit", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2").redirectErrorStream(true).start();
        assertEquals(0, generate.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as key material and as trust store, so this context trusts its
        // own self-signed certificate on both ends.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // A raw responder keeps the header names as written (HttpServer would rewrite OData-Version).
        SSLServerSocket https = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 0,
                InetAddress.getLoopbackAddress());
        Thread responder = new Thread(() -> {
            // Loops until https is closed in the finally block; closing makes accept throw, the
            // IOException is swallowed, and isClosed then ends the loop.
            while (!https.isClosed()) {
                try (Socket socket = https.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                            StandardCharsets.ISO_8859_1));
                    String requestLine = in.readLine();
                    // Headers end at the first empty line; none of them is used, and only the
                    // request line decides the answer.
                    while (!in.readLine().isEmpty()) {
                        // skip the request headers
                    }
                    // A request for /down is redirected to the OData service's plain HTTP URL;
                    // anything else gets an empty 200 with OData-Version 4.0.
                    String head = requestLine.contains(" /down ") ? "302 Found\r\nLocation: " + s_url
                            : "200 OK\r\nOData-Version: 4.0";
                    // Content-Length 0 and Connection: close let the client finish reading with no
                    // body, and try-with-resources closes the socket after each answer.
                    socket.getOutputStream().write(("HTTP/1.1 " + head + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // As a daemon thread, the responder cannot keep the JVM alive if the loop does not end.
        responder.setDaemon(true);
        responder.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String httpsRoot = "https://localhost:" + https.getLocalPort();
        String httpRoot = "http://localhost:" + http.getAddress().getPort();
        // /up redirects from this HTTP server to the HTTPS responder on the same localhost host;
        // /plain answers 200 with no OData-Version header.
        http.createContext("/up", exchange -> answer(exchange, 302, Map.of("Location", httpsRoot + "/odata")));
        http.createContext("/plain", exchange -> answer(exchange, 200, Map.of()));
        http.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // While this block runs, HTTPS connections opened through HttpsURLConnection use the
        // test's TLS context, so the self-signed responder is accepted; the old factory is put
        // back in finally because the setting applies to the whole JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            // An HTTP to HTTPS redirect is followed, and the responder's OData-Version header lets
            // construction succeed.
            assertEquals("4", s_stub.constructProtocol(request(httpRoot + "/up", "secret"))
                    .getVersionDetails().getDriverInternalVersionString());

            // An HTTPS to HTTP redirect is not followed: the call fails as UNKNOWN, the 302
            // travels in the responsecode trailer, and the description names both URLs.
            StatusRuntimeException e = fails(Status.Code.UNKNOWN, request(httpsRoot + "/down", "secret"));
            assertEquals("302", responseCode(e));
            assertTrue(e.getStatus().getDescription().startsWith("Redirect from OData URL " + httpsRoot + "/down to "
                    + s_url + " is not followed"), e.getStatus().getDescription());

            // A service that answers without an OData-Version header is refused as INTERNAL, not
            // UNKNOWN.
            e = fails(Status.Code.INTERNAL, request(httpRoot + "/plain", "secret"));
            assertEquals("Unsupported OData service version: Only services with OData Version 4.0+ supported",
                    e.getStatus().getDescription());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            http.stop(0);
            https.close();
        }
    }

    /**
     * Headers must be added before sendResponseHeaders sends them; a length of -1 means no body,
     * and after that the exchange is closed.
     */
    private static void answer(HttpExchange exchange, int status, Map<String, String> headers) throws IOException {
        headers.forEach(exchange.getResponseHeaders()::add);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * One Olingo primitive value builder is shared by the conversion tests, and each build call
     * returns a new value.
     */
    private static final ClientPrimitiveValue.Builder s_values = ODataClientFactory.getClient().getObjectFactory()
            .newPrimitiveValueBuilder();

    /**
     * Binds one value into a fresh BlockBuilder, ends the row with next, and returns the first
     * value of the first row, which is the first value bindDataValue appended to the open row.
     */
    private static DataStream.Value bind(ClientValue value, LocalDataType valueType, LocalDataType columnType)
            throws Exception {
        BlockBuilder builder = new BlockBuilder();
        s_protocol.bindDataValue(builder, value, valueType, columnType);
        builder.next();
        return builder.getBlock().getRows(0).getValues(0);
    }

    @Test
    void bindDataValueConvertsToTheColumnType() throws Exception {
        // Converting to INTEGER drops the fraction toward zero, so -2.9 becomes -2; a string must
        // hold a whole number, and "12.5" throws NumberFormatException rather than being
        // truncated.
        assertEquals(value(-2L), bind(s_values.buildDouble(-2.9), REAL, INTEGER));
        assertEquals(value(12L), bind(s_values.buildString("12"), STRING, INTEGER));
        assertThrows(NumberFormatException.class, () -> bind(s_values.buildString("12.5"), STRING, INTEGER));
        assertEquals(value(3.0), bind(s_values.buildInt64(3L), INTEGER, REAL));
        assertEquals(value(1.5), bind(s_values.buildString("1.5"), STRING, REAL));
        // An integer bound to DATE is taken as seconds and kept as it is, while DATETIME scales it
        // to microseconds, so 86400 becomes 86400000000.
        assertEquals(DataStream.Value.newBuilder().setDt(DataStream.Date.newBuilder().setValue(86400L)).build(),
                bind(s_values.buildInt64(86400L), INTEGER, DATE));
        assertEquals(DataStream.Value.newBuilder().setDt(DataStream.Date.newBuilder().setValue(1577923200L)).build(),
                bind(s_values.buildString("2020-01-02"), STRING, DATE));
        assertEquals(DataStream.Value.newBuilder().setT(DataStream.Time.newBuilder().setValue(3600)).build(),
                bind(s_values.buildInt64(3600L), INTEGER, TIME));
        // A time string keeps only whole seconds: 06:30:00.75 gives 6 * 3600 + 30 * 60 = 23400,
        // and the .75 is dropped.
        assertEquals(DataStream.Value.newBuilder().setT(DataStream.Time.newBuilder().setValue(23400)).build(),
                bind(s_values.buildString("06:30:00.75"), STRING, TIME));
        assertEquals(DataStream.Value.newBuilder().setTs(DataStream.Timestamp.newBuilder().setValue(86400000000L)).build(),
                bind(s_values.buildInt64(86400L), INTEGER, DATETIME));
        assertEquals(DataStream.Value.newBuilder().setTs(DataStream.Timestamp.newBuilder().setValue(1714557600000000L)).build(),
                bind(s_values.buildString("2024-05-01T10:00:00Z"), STRING, DATETIME));
        // Numbers become BOOLEAN by being nonzero, so 5 gives true and 0.0 gives false, while the
        // string "1" binds as false.
        assertEquals(value(true), bind(s_values.buildInt64(5L), INTEGER, BOOLEAN));
        assertEquals(value(false), bind(s_values.buildDouble(0.0), REAL, BOOLEAN));
        assertEquals(value(false), bind(s_values.buildString("1"), STRING, BOOLEAN));
        assertEquals(value("7"), bind(s_values.buildInt64(7L), INTEGER, STRING));
        assertEquals(value("1.5"), bind(s_values.buildDouble(1.5), REAL, STRING));
    }

    @Test
    void emptyStringsAreNullInColumnsThatAreNotStrings() throws Exception {
        // Each column type other than STRING turns an empty string into a value with no field set,
        // while a STRING column keeps the empty string.
        for (LocalDataType column : List.of(INTEGER, REAL, DATE, TIME, DATETIME, BOOLEAN)) {
            assertEquals(DataStream.Value.getDefaultInstance(), bind(s_values.buildString(""), STRING, column), column.name());
        }
        assertEquals(value(""), bind(s_values.buildString(""), STRING, STRING));
    }
}
