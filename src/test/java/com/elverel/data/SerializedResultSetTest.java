/*
 * Runs one three-row H2 query through ProtobufJDBCResultSet and reads what an in-process caller
 * gets back: size-prefixed binary blocks, printed text blocks, and column metadata as JSON and as
 * a protobuf blob. Each test opens its own in-memory connection before it runs and closes it
 * afterwards, and builds its result set from a fresh statement on that connection.
 */
package com.elverel.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.JsonValueType;
import com.elverel.jdbc.SerializedResultSet.Format;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ProtobufJDBCResultSet as an in-process caller reads it, over a real JDBC ResultSet.
 */
class SerializedResultSetTest {
    /**
     * SYSTEM_RANGE(1, 3) yields X = 1, 2, 3, so with a capacity of 2 rows the binary test sees one
     * block of two rows and then one block of a single row.
     */
    private static final String QUERY = "SELECT X, CAST(X AS VARCHAR) AS S, CAST(X AS DECIMAL(5,1)) AS D FROM SYSTEM_RANGE(1, 3)";
    private Connection m_connection;

    @BeforeEach
    void connect() throws Exception {
        m_connection = DriverManager.getConnection("jdbc:h2:mem:");
    }

    @AfterEach
    void disconnect() throws Exception {
        m_connection.close();
    }

    /**
     * Only the format and the row capacity of a block vary between tests; the other two
     * constructor arguments stay at empty and false.
     */
    private ProtobufJDBCResultSet open(Format format, int blockCapacity) throws Exception {
        return new ProtobufJDBCResultSet(m_connection.createStatement().executeQuery(QUERY), format, Optional.empty(),
                blockCapacity, false);
    }

    /**
     * Reads the long field of each row's first value, so it only suits blocks whose first column
     * is X.
     */
    private static List<Long> firstColumn(DataStream.Block block) {
        return block.getRowsList().stream().map(row -> row.getValues(0).getI()).collect(Collectors.toList());
    }

    @Test
    void binaryBlocksAreLengthPrefixedAndBoundedByCapacity() throws Exception {
        ProtobufJDBCResultSet resultSet = open(Format.Binary, 2);
        ByteBuffer small = ByteBuffer.allocate(4);
        // A 4-byte buffer is too small, so nextBlock answers with the byte count it needs rather
        // than a status, and the next call still delivers that same first block.
        int required = resultSet.nextBlock(small);
        assertTrue(required > 4);

        ByteBuffer buffer = ByteBuffer.allocate(required);
        assertEquals(ProtobufJDBCResultSet.SUCCESS, resultSet.nextBlock(buffer));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The count covers a 4-byte little-endian length prefix plus the block, so the prefix
        // reads back as required minus 4; getInt reads from the buffer's start without a flip.
        assertEquals(required - 4, buffer.getInt());
        DataStream.Block first = DataStream.Block.parseFrom(buffer);
        assertEquals(List.of(1L, 2L), firstColumn(first));
        assertEquals("1", first.getRows(0).getValues(1).getStr());
        // The DECIMAL(5,1) column arrives in the double field.
        assertEquals(1.0, first.getRows(0).getValues(2).getD());

        buffer = ByteBuffer.allocate(1024);
        assertEquals(ProtobufJDBCResultSet.SUCCESS, resultSet.nextBlock(buffer));
        buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(List.of(3L), firstColumn(DataStream.Block.parseFrom(buffer)));
        // With all three rows sent, a further call reports NO_MORE_BLOCKS.
        assertEquals(ProtobufJDBCResultSet.NO_MORE_BLOCKS, resultSet.nextBlock(buffer));
    }

    @Test
    void textBlocksArePrintedProtobuf() throws Exception {
        // With a capacity of 10, all three rows fit in one block.
        ProtobufJDBCResultSet resultSet = open(Format.Text, 10);
        // The size asked for is that of the printed text, which is larger than the binary block.
        ByteBuffer buffer = ByteBuffer.allocate(resultSet.nextBlock(ByteBuffer.allocate(4)));
        assertEquals(ProtobufJDBCResultSet.SUCCESS, resultSet.nextBlock(buffer));
        String text = StandardCharsets.UTF_8.decode(buffer).toString();
        // Text blocks use the protobuf text layout with two-space indents and close with an
        // endblock line.
        assertTrue(text.startsWith("rows {\n  values {\n    i: 1\n  }\n  values {\n    str: \"1\"\n"), text);
        assertTrue(text.endsWith("}\nendblock\n"), text);
    }

    @Test
    void metadataAsJsonAndAsProtobufBlob() throws Exception {
        ProtobufJDBCResultSet resultSet = open(Format.Binary, 10);
        JsonArray columns = Json.createReader(new StringReader(resultSet.getJsonMetadata())).readObject()
                .getJsonArray("metadata");
        assertEquals(3, columns.size());
        JsonObject x = columns.getJsonObject(0);
        assertEquals("X", x.getString("remote-name"));
        assertEquals(JsonValueType.LONG.ordinal(), x.getInt("wire-type"));
        assertEquals(JsonValueType.STRING.ordinal(), columns.getJsonObject(1).getInt("wire-type"));
        // wire-type holds a JsonValueType ordinal; the decimal column goes over the wire as
        // DOUBLE, while the protobuf metadata below still gives its remote type as RDT_NUMERIC.
        assertEquals(JsonValueType.DOUBLE.ordinal(), columns.getJsonObject(2).getInt("wire-type"));

        ProtobufMetadata.MetadataMessage metadata = ProtobufMetadata.MetadataMessage.parseFrom(
                resultSet.getProtobufMetadataBlob());
        // Remote aliases are the select-list names X, S and D.
        assertEquals(List.of("X", "S", "D"), metadata.getColumnMetadataList().stream()
                .map(ProtobufMetadata.ColumnMetadata::getRemoteAlias).collect(Collectors.toList()));
        assertEquals(ProtobufMetadata.RemoteDataType.RDT_NUMERIC, metadata.getColumnMetadata(2).getRemoteType());
    }
}
