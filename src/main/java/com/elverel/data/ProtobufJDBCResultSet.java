/*
 * Streams a JDBC ResultSet out as protobuf blocks. The constructor maps each column's SQL type to
 * a ProtobufType once. fetchRows then pulls rows through addRow and addValue into one shared
 * BlockBuilder until a row limit, a 2 MiB size estimate or the end of data is hit. nextBlock or
 * nextBlockImpl turns the builder's contents into a DataStream.Block. nextBlock keeps a built
 * block in the block field until the caller's buffer is big enough, then writes it as
 * length-prefixed binary or as text. The hasMoreData flag, taken from ResultSet.next, stops
 * further fetching.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.JDBCMetadataRecord;
import com.elverel.jdbc.SerializedResultSet;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufJDBCResultSet extends ProtobufResultSet implements SerializedResultSet {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProtobufJDBCResultSet.class);
    /**
     * One UTC calendar is shared by every instance. Passing it to getTimestamp and getDate makes
     * the driver build those values in UTC rather than in the JVM's default zone.
     */
    private static final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Indicates the next protobuf block is not available because the end of the result set was
     * reached.
     */
    public static final int NO_MORE_BLOCKS = -1;

    /** Indicates that the next protobuf block was successfully extracted from the JDBC ResultSet. */
    public static final int SUCCESS = 0;

    ResultSet resultset;
    ResultSetMetaData metadata;
    Statement statement;
    /**
     * Holds one protobuf type per column, with index 0 holding column 1. bindColumns fills it and
     * addValue reads it.
     */
    List<ProtobufType> pbtypes;
    Format format;
    /**
     * Holds a block that is built but not yet written. A non-null value means it is still waiting
     * for a large enough buffer.
     */
    DataStream.Block block;
    /**
     * Rows build up here across fetchRows calls. Its size estimate resets only when getBlock is
     * called.
     */
    BlockBuilder builder = new BlockBuilder();

    boolean trimCharPadding; // if true then CHAR(N) padding is trimmed

    /** Maximum number of rows per block. */
    int blockCapacity;

    /**
     * True if the underlying JDBC ResultSet has more data. Used to communicate when the client can
     * make another fetch call.
     *
     * <p>Starts out as true.
     */
    boolean hasMoreData;

    /**
     * Column types are bound eagerly, so metadata errors surface here. An absent statement leaves
     * the field null, and close then closes the result set itself.
     */
    public ProtobufJDBCResultSet(
            ResultSet resultset,
            Format format,
            Optional<Statement> statement,
            int blockCapacity,
            boolean trimCharPadding)
            throws SQLException {
        this.resultset = resultset;
        this.format = format;
        this.trimCharPadding = trimCharPadding;
        if (statement.isPresent()) {
            this.statement = statement.get();
        }
        this.pbtypes = new ArrayList<>();
        this.blockCapacity = blockCapacity;
        // fetchRows returns 0 without reading once this flag is false, so it must start true.
        this.hasMoreData = true;
        try {
            this.metadata = resultset.getMetaData();
            this.bindColumns();
        } catch (SQLException e) {
            // On a metadata failure the resources are released and the original SQLException is
            // rethrown from finally. Any exception from close is discarded.
            try {
                this.close();
            } catch (Exception e1) {
            } finally {
                throw e;
            }
        }
    }

    /**
     * Every field keeps its default, and resultset is null. fetchRows therefore returns 0, and
     * nextBlock reports NO_MORE_BLOCKS.
     */
    public ProtobufJDBCResultSet() {
        super();
    }

    /**
     * Walks columns 1 to getColumnCount in order and appends exactly one type for each, so list
     * positions equal column index minus one. A code that fromSQLType maps to UNKNOWN is stored as
     * STRING after a warning, and addValue then reads that column with getString.
     */
    void bindColumns() throws SQLException {
        for (int i = 1; i <= this.metadata.getColumnCount(); i++) {
            ProtobufType pbtype = ProtobufType.fromSQLType(this.metadata.getColumnType(i));
            if (pbtype.equals(ProtobufType.UNKNOWN)) {
                LOGGER.warn(MessageFormat.format(
                        "Protobuf-java-binding: Unexpected JDBC type {0} "
                                + "''{1}'' for column ''{2}''. "
                                + "Binding to protobuf type STRING.",
                        this.metadata.getColumnType(i),
                        this.metadata.getColumnTypeName(i),
                        this.metadata.getColumnLabel(i)));
                this.pbtypes.add(ProtobufType.STRING);
            } else {
                LOGGER.debug(MessageFormat.format(
                        "Protobuf-java-binding: Binding JDBC type {0}"
                                + " ''{1}'' for column ''{2}'' "
                                + "to protobuf type {3}",
                        this.metadata.getColumnType(i),
                        this.metadata.getColumnTypeName(i),
                        this.metadata.getColumnLabel(i),
                        pbtype.toString()));
                this.pbtypes.add(pbtype);
            }
        }
    }

    /**
     * Creates a protobuf ResultSet using the default block capacity.
     *
     * @param resultset The SQL ResultSet.
     * @param format The format to send the protobuf ResultSet in.
     */
    ProtobufJDBCResultSet(
            ResultSet resultset,
            Format format,
            boolean trimCharPadding)
            throws SQLException {
        this(
                resultset,
                format,
                Optional.empty(),
                getDefaultBlockCapacity(),
                trimCharPadding);
    }

    /**
     * Convenience constructor for generating binary protobuf ResultSets from a JDBC ResultSet.
     *
     * @param resultset JDBC ResultSet that data is read from.
     */
    ProtobufJDBCResultSet(ResultSet resultset, boolean trimCharPadding)
            throws SQLException {
        this(resultset, Format.Binary, trimCharPadding);
    }

    /**
     * Requires a non-null block that fits the buffer's capacity. The buffer is cleared, filled
     * from position zero and flipped, so it holds exactly the block's bytes, ready to read. The
     * block is then dropped so that the next nextBlock call fetches fresh rows.
     */
    private void writeBlock(ByteBuffer buffer) throws Exception {
        buffer.clear();
        if (this.format.equals(Format.Text)) {
            ProtobufJDBCResultSet.writeTextBlock(this.block, buffer);
        } else {
            ProtobufJDBCResultSet.writeBinaryBlock(this.block, buffer);
        }
        buffer.flip();
        this.block = null; // clear out the block once written
    }

    /**
     * Text form is the protobuf text output followed by an "endblock" line. getBytes uses the
     * platform default charset, the same call nextBlock uses to size it.
     */
    static void writeTextBlock(DataStream.Block block, ByteBuffer buffer) {
        String blockstring = TextFormat.printToString(block) + "endblock\n";
        buffer.put(blockstring.getBytes());
    }

    /**
     * Writes a 4-byte length prefix and then the serialized message, so a 120-byte block takes 124
     * bytes. flush pushes the coded output into the buffer.
     */
    static void writeBinaryBlock(DataStream.Block block, ByteBuffer buffer) throws Exception {
        /* Fixed32 length prefix is little endian! */
        CodedOutputStream output = CodedOutputStream.newInstance(buffer);
        output.writeFixed32NoTag(block.getSerializedSize());
        block.writeTo(output);
        output.flush();
    }

    /**
     * Returns the number of rows added in this call. It returns 0 when there is no result set or
     * the end was already reached. Both limits are checked before each row, so a block can pass 2
     * MiB by at most one row's estimate.
     */
    private int fetchRows() throws Exception {
        if (this.resultset == null || !this.hasMoreData) {
            return 0;
        }

        int rowCount = 0;
        // stop once the estimated block size reaches 2 MiB
        while (rowCount < this.blockCapacity && this.builder.getEstimatedSize() < 2097152 && this.hasMoreData) {
            // next is called only while the other limits still allow a row, so no row is read and
            // then left out. A false result ends this loop and every later fetch.
            this.hasMoreData = this.resultset.next();
            if (this.hasMoreData) {
                this.addRow(this.builder);
                rowCount++;
            }
        }
        return rowCount;
    }

    /**
     * Adds rows directly to the BlockBuilder and returns the resulting block.
     */
    @Override
    public DataStream.Block nextBlockImpl() throws Exception {
        // Unlike nextBlock, this returns a block even when no rows were fetched; that block is
        // empty.
        this.fetchRows();
        // This is read before getBlock because getBlock resets the estimate to zero.
        int estimatedSize = this.builder.getEstimatedSize();
        DataStream.Block block = this.builder.getBlock();
        int serializedSize = block.getSerializedSize();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(
                    "Created tuples block of size {}, estimated size {}.", serializedSize, estimatedSize);
        }
        return block;
    }

    /**
     * Returns SUCCESS after writing one block, NO_MORE_BLOCKS when no rows remain, or a positive
     * byte count when the buffer is too small. In the last case the block stays pending, and the
     * next call retries it without fetching. The caller should then pass a buffer with at least
     * that capacity.
     */
    public int nextBlock(ByteBuffer buffer) throws Exception {
        /* If the block isn't available then try getting the next one from the resultset */
        if (this.block == null) {
            int rowCount = this.fetchRows();
            if (rowCount == 0) {
                /* Nothing left to send */
                return NO_MORE_BLOCKS;
            } else {
                // getBlock also empties the builder and its estimate, so the next fetch starts a
                // new block.
                this.block = this.builder.getBlock();
            }
        }

        /* Attempt to write the block */
        int len = this.block.getSerializedSize();
        int required = len + 4;
        if (this.format.equals(Format.Text)) {
            required = (TextFormat.printToString(this.block) + "endblock\n").getBytes().length;
        }
        // Capacity, not remaining, is checked because writeBlock clears the buffer first. The
        // positive return value is the size needed, distinct from SUCCESS (0) and NO_MORE_BLOCKS
        // (-1); a 5000-byte binary block needs 5004, a text block the length of its printed text.
        if (buffer.capacity() < required) {
            LOGGER.debug(MessageFormat.format(
                    "ProtobufColumnResultSet: Not enough space in buffer. " + "Space required: {0}. "
                            + "Remaining: {1}.",
                    required, buffer.capacity()));
            return required;
        } else {
            this.writeBlock(buffer);
            return SUCCESS;
        }
    }

    @Override
    public boolean hasMoreData() {
        return this.hasMoreData;
    }

    /**
     * Adds one value per column in column order, then next closes the row. The result set must
     * already be positioned on a row.
     */
    private void addRow(DataValueSink sink) throws Exception {
        for (int i = 1; i <= this.metadata.getColumnCount(); i++) {
            this.addValue(sink, i);
        }
        sink.next();
    }

    /**
     * Each getter is followed by wasNull because JDBC primitive getters return 0 or false for SQL
     * NULL. Only wasNull can tell a NULL from a real zero.
     */
    private void addValue(DataValueSink sink, int colIndex) throws Exception {
        ProtobufType type = this.pbtypes.get(colIndex - 1);

        switch (type) {
            case BOOL: {
                boolean b = this.resultset.getBoolean(colIndex);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addBoolean(b);
                }
                break;
            }
            case LONG: {
                long l = this.resultset.getLong(colIndex);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addLong(l);
                }
                break;
            }
            case DOUBLE: {
                double d = this.resultset.getDouble(colIndex);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addDouble(d);
                }
                break;
            }
            // Strings are sent as UTF-8 bytes through addByteString. The size estimate then counts
            // real bytes rather than the four per char that addString assumes.
            case STRING: {
                String s = this.resultset.getString(colIndex);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addByteString(ByteString.copyFrom(s, "UTF-8"));
                }
                break;
            }
            case CHAR: {
                String charOfN = this.resultset.getString(colIndex);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    // With trimming on, a CHAR(4) value "ab  " is sent as "ab".
                    if (this.trimCharPadding) {
                        charOfN = this.stripTrailing(charOfN);
                    }
                    sink.addByteString(ByteString.copyFrom(charOfN, "UTF-8"));
                }
                break;
            }
            case TIMESTAMP: {
                Timestamp ts = this.resultset.getTimestamp(colIndex, utc);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addTimestamp(ts);
                }
                break;
            }
            case DATE: {
                Date date = this.resultset.getDate(colIndex, utc);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addDate(date);
                }
                break;
            }
            case TIME: {
                // Unlike TIMESTAMP and DATE, TIME is read without the UTC calendar, so the driver
                // uses the JVM's default zone.
                Time t = this.resultset.getTime(colIndex);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addTime(t);
                }
                break;
            }
            case DECIMAL: {
                BigDecimal bd = this.resultset.getBigDecimal(colIndex);
                if (this.resultset.wasNull()) {
                    sink.addNull();
                } else {
                    // DECIMAL and NUMERIC values are sent as doubles, so digits beyond double
                    // precision are rounded.
                    sink.addDouble(bd.doubleValue());
                }
                break;
            }
            default:
                // Every stored type except UNKNOWN has a case above, and bindColumns stores STRING
                // in place of UNKNOWN.
                throw new RuntimeException("Unexpected type.");
        }
    }

    /**
     * Removes trailing space characters from a CHAR(N) value.
     * @param str string of char(n) to strip trailing spaces from.
     * @return string that has had trailing spaces removed.
     */
    String stripTrailing(String str) {
        // Only U+0020 is removed, and only from the end. "a b  " becomes "a b", an all-space
        // string becomes empty, and tabs and leading spaces stay.
        int len = str.length();

        while (len > 0 && str.charAt(len - 1) == 0x0020) len--;

        return str.substring(0, len);
    }

    /* Get the JSON metadata for this resultset */
    public String getJsonMetadata() throws Exception {
        return JDBCMetadataRecord.toString(JDBCMetadataRecord.makeJDBCMetadataRecords(this.metadata));
    }

    @Override
    public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception {
        return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(this.metadata));
    }

    public ByteBuffer getProtobufMetadataBlob() throws Exception {
        return JDBCMetadataRecord.serializeMetadataByteBuffer(this.getProtobufMetadata());
    }

    @Override
    public void close() throws Exception {
        // Under JDBC, closing a statement also closes its current result set. The result set is
        // closed directly only when no statement was given.
        if (this.statement != null) {
            this.statement.close();
        } else if (this.resultset != null) {
            this.resultset.close();
        }
    }
}
