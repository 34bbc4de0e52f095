package com.elverel.jdbc;

import com.elverel.data.ProtobufType;

/**
 * The form a column's values travel in, one constant per field of DataStream.Value.
 */
public enum JsonValueType {
    LONG,
    DOUBLE,
    BOOL,
    STRING,
    TIMESTAMP,
    DATE,
    TIME;

    /**
     * Follows ProtobufType.fromSQLType: DECIMAL travels as a double, CHAR and unmapped types as
     * strings.
     */
    public static JsonValueType getWireType(Integer sqlType) {
        if (sqlType == null) {
            return null;
        }
        switch (ProtobufType.fromSQLType(sqlType)) {
            case BOOL:
                return BOOL;
            case LONG:
                return LONG;
            case DOUBLE:
            case DECIMAL:
                return DOUBLE;
            case TIMESTAMP:
                return TIMESTAMP;
            case DATE:
                return DATE;
            case TIME:
                return TIME;
            default:
                return STRING;
        }
    }
}
