package com.elverel.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Runs one INSERT statement, prepared once, for batches of rows given column by column.
 */
public class DataInserter implements AutoCloseable {
    private final PreparedStatement statement;

    public DataInserter(Connection connection, String query) throws SQLException {
        this.statement = connection.prepareStatement(query);
    }

    /**
     * Each column holds numRows values; row r takes value r of every column. Returns false when
     * the driver reports that a row failed.
     */
    public boolean insert(List<List<Object>> columns, int numRows) throws SQLException {
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < columns.size(); col++) {
                JDBCProtocolImpl.setParameter(this.statement, col + 1, columns.get(col).get(row));
            }
            this.statement.addBatch();
        }
        for (int count : this.statement.executeBatch()) {
            if (count == Statement.EXECUTE_FAILED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() throws SQLException {
        this.statement.close();
    }
}
