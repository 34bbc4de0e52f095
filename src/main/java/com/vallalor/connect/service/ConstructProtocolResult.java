/*
 * Immutable value built by ProtocolService.constructProtocol after a protocol opens and before it
 * is registered: the new id plus the server version, driver version, JDBC version and driver name,
 * each read once from the protocol and returned unchanged by the getters.
 */
package com.vallalor.connect.service;

/**
 * The id of a new protocol and the version details it reports.
 */
public class ConstructProtocolResult {
    private final long m_protocolId;
    private final String m_dbmsVersionString;
    private final String m_driverInternalVersionString;
    /**
     * For a JDBC protocol this is major.minor, such as "4.2".
     */
    private final String m_jdbcVersionString;
    private final String m_driverName;

    public ConstructProtocolResult(long protocolId, String dbmsVersionString, String driverInternalVersionString,
            String jdbcVersionString, String driverName) {
        m_protocolId = protocolId;
        m_dbmsVersionString = dbmsVersionString;
        m_driverInternalVersionString = driverInternalVersionString;
        m_jdbcVersionString = jdbcVersionString;
        m_driverName = driverName;
    }

    public long getProtocolId() {
        return m_protocolId;
    }

    public String getDBMSVersionString() {
        return m_dbmsVersionString;
    }

    public String getDriverInternalVersionString() {
        return m_driverInternalVersionString;
    }

    public String getJDBCVersionString() {
        return m_jdbcVersionString;
    }

    public String getDriverName() {
        return m_driverName;
    }
}
