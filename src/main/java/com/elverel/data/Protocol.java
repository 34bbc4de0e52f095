/*
 * Defines the base type for a data-source connection, identified by a numeric id fixed at
 * construction. Subclasses must implement runQuery and the catalog/schema/table form of
 * readMetadata. The other operations have defaults that subclasses override as needed: the
 * connection, cancellation and client-info queries return fixed values, close and cancelQuery do
 * nothing, the version and name getters return empty strings, and the remaining enumeration,
 * metadata, capability and inserter methods throw UnsupportedOperationException.
 */
package com.elverel.data;

import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public abstract class Protocol {
	
	/**
	 * Assigned only by the constructor and never changed in this class; protected so subclasses
	 * can read it directly.
	 */
	protected long protocolId;
	
	public Protocol(long protocolId) {
		this.protocolId = protocolId;
	}
	
	public long getProtocolId() {
		return protocolId;
	}
	
	public abstract ProtobufResultSet runQuery(String queryToRun, List<Object> parameters) throws Exception;	
	
	public abstract ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table, boolean enableEscapeUnderscoreInNames) throws Exception;				
		
	/**
	 * Reports connected for any timeout unless overridden, so a liveness check against a subclass
	 * that keeps this default always succeeds.
	 */
	public boolean isConnected(int timeout) throws SQLException {		// Should override to implement
		return true;
	}

	public void close() throws Exception {								// Should override to implement
		
	}
	
	/**
	 * Does nothing by default; pairs with canCancelQueries returning false, and a subclass that
	 * implements cancellation should override both.
	 */
	public void cancelQuery() throws Exception {						// Should override to implement
		
	}
	
	public boolean canCancelQueries() {
		return false;
	}
	
	/**
	 * Each of these version and name getters returns an empty string rather than null when not
	 * overridden.
	 */
	public String getDriverVersionString() throws SQLException {        // Should override to implement
		return "";
	}
	
	public String getServerVersionString() throws SQLException {        // Should override to implement
		return "";
	}
	
	public String getDriverName() throws SQLException {  			   // Should override to implement
		return "";
	}

	public String getJDBCVersionString() throws SQLException {          // Should override to implement
		return "";
	}

    /**
     * This query-based overload is not abstract, unlike the catalog/schema/table overload, so it
     * is only usable on subclasses that override it.
     */
    public ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery) throws Exception {
        throw new UnsupportedOperationException("Unsupported operation readMetadata");
    }

    public void setCapabilities(Map<String,String> capabilities) {
        throw new UnsupportedOperationException("Unsupported operation setCapabilities");
    }
    
    public DataInserter makeDataInserter(String metadata) throws Exception {
        throw new UnsupportedOperationException("Unsupported operation makeDataInserter");
    }

    public ProtobufResultSet enumerateCatalogs() throws SQLException {
        throw new UnsupportedOperationException("Unsupported operation enumerateCatalogs");
    }

    public ProtobufResultSet enumerateSchemas(String catalog, String schema, boolean enableEscapeUnderscoreInNames) throws SQLException {
        throw new UnsupportedOperationException("Unsupported operation enumerateSchemas");
    }

    public ProtobufResultSet enumerateTables(String catalog, String schema, String table, boolean bIncludeSystemTables, boolean enableEscapeUnderscoreInNames) throws Exception{
        throw new UnsupportedOperationException("Unsupported operation enumerateTables");
    }

    public ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws SQLException{
        throw new UnsupportedOperationException("Unsupported operation readForeignKeys");
    }

    public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws SQLException{
        throw new UnsupportedOperationException("Unsupported operation readPrimaryKeys");
    }

    public String getDialectProperties() throws Exception {
        throw new UnsupportedOperationException("Unsupported operation getDialectProperties");
    }

    /**
     * Returns false by default, while setClientInfo throws unless overridden; a subclass returning
     * true here also needs to override setClientInfo for that call to succeed.
     */
    public boolean mustSetClientInfo() {
        return false;
    }

    public void setClientInfo(Map<String, String> infos) throws SQLException {
        throw new UnsupportedOperationException("Unsupported operation setClientInfo");
    }

}
