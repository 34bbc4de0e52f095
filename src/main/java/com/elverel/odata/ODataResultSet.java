package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.odata.ODataProtocolImpl.LocalDataType;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;

/**
 * The rows of one OData query URL. Each block is one page of the service's answer; the page after
 * it is requested through the next link when the next block is asked for.
 */
public class ODataResultSet extends ProtobufResultSet {
  private final ODataProtocolImpl m_protocol;
  private final ProtobufMetadata.MetadataMessage m_metadata;
  // The type of each column, by column name.
  private final Map<String, LocalDataType> m_columnTypes = new HashMap<>();
  private ClientEntitySetIterator<ClientEntitySet, ClientEntity> m_iterator;
  private URI m_nextLink;
  private boolean m_hasMoreData = true;

  public ODataResultSet(ODataProtocolImpl protocol, String query) throws Exception {
    m_protocol = protocol;
    ODataProtocolImpl.ODataResults results = protocol.fetch(new URI(query), true);
    m_iterator = results.iterator;
    m_metadata = results.metadata;
    for (ProtobufMetadata.ColumnMetadata column : m_metadata.getColumnMetadataList()) {
      m_columnTypes.put(column.getRemoteName(), getLocalDataType(column.getRemoteType()));
    }
  }

  /**
   * Reads a column's RemoteDataType back as the LocalDataType that getLocalDataType gives for the
   * same OData type.
   */
  static LocalDataType getLocalDataType(ProtobufMetadata.RemoteDataType remoteType) {
    switch (remoteType) {
      case RDT_STR:
      case RDT_WSTR:
        return LocalDataType.STRING;
      case RDT_I1:
      case RDT_I2:
      case RDT_I4:
      case RDT_I8:
        return LocalDataType.INTEGER;
      case RDT_BOOL:
        return LocalDataType.BOOLEAN;
      case RDT_R4:
      case RDT_R8:
      case RDT_DECIMAL:
        return LocalDataType.REAL;
      case RDT_DBDATE:
        return LocalDataType.DATE;
      case RDT_DBTIME:
        return LocalDataType.TIME;
      case RDT_DBTIMESTAMP:
        return LocalDataType.DATETIME;
      default:
        return LocalDataType.NULL;
    }
  }

  @Override
  public DataStream.Block nextBlockImpl() throws Exception {
    BlockBuilder builder = new BlockBuilder();
    if (!m_hasMoreData) {
      return builder.getBlock();
    }
    if (m_iterator == null) {
      m_iterator = m_protocol.fetch(m_nextLink, false).iterator;
    }
    while (m_iterator.hasNext()) {
      for (ClientProperty property : m_iterator.next().getProperties()) {
        if (property.hasPrimitiveValue() && !property.hasNullValue()) {
          ClientValue value = property.getValue();
          LocalDataType valueType = ODataProtocolImpl.getLocalDataType(value.getTypeName());
          LocalDataType columnType = m_columnTypes.getOrDefault(property.getName(), valueType);
          m_protocol.bindDataValue(builder, value, valueType, columnType);
        } else {
          // Null, enum, complex and collection values.
          m_protocol.addDataToBlock(builder, property, property.getName(), m_columnTypes.keySet());
        }
      }
      builder.next();
    }
    // The next link is known once the page has been read to its end.
    m_nextLink = m_iterator.getNext();
    m_iterator.close();
    m_iterator = null;
    m_hasMoreData = m_nextLink != null;
    return builder.getBlock();
  }

  @Override
  public boolean hasMoreData() {
    return m_hasMoreData;
  }

  @Override
  public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception {
    return m_metadata;
  }

  @Override
  public void close() throws Exception {
    if (m_iterator != null) {
      m_iterator.close();
    }
  }
}
