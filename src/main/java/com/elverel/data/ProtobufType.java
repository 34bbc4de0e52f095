/*
 * Maps java.sql.Types codes to the value kinds that the protobuf stream carries.
 */
package com.elverel.data;

import java.sql.Types;

public enum ProtobufType {
  UNKNOWN,
  BOOL,
  LONG,
  DOUBLE,
  STRING,
  TIMESTAMP,
  DATE,
  TIME,
  DECIMAL,
  CHAR;

  /**
   * Several JDBC codes share one kind: TINYINT through BIGINT all become LONG, and binary types
   * and OTHER become STRING. Any code not listed returns UNKNOWN.
   */
  public static ProtobufType fromSQLType(int sqltype) {
    switch (sqltype) {
      case Types.BOOLEAN:
      case Types.BIT:
        return BOOL;
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
        return LONG;
      case Types.DECIMAL:
      case Types.NUMERIC:
        return DECIMAL;
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        return DOUBLE;
      case Types.CHAR:
      case Types.NCHAR:
        return CHAR;
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.NVARCHAR:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.OTHER:
        return STRING;
      case Types.TIME:
        return TIME;
      case Types.DATE:
        return DATE;
      case Types.TIMESTAMP:
        return TIMESTAMP;
      // Zoned times and timestamps are carried as text, not as TIME or TIMESTAMP.
      case Types.TIME_WITH_TIMEZONE:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return STRING;
      default:
        return UNKNOWN;
    }
  }
}
