package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.util.ODataJavaClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetIteratorRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataServiceDocumentRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientServiceDocument;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNamed;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the OData protocol, built on the Olingo client library.
 *
 * This implementation consists of the following classes:
 *    - ODataProtocolImpl which is the entry point from the Native Java Library.
 *    - ODataResultSet, a simple wrapper which extends the ProtobufResultSet base class.
 *    - ODataEnumerateTablesResultSet, a similarly simple wrapper.
 *    - ODataException, custom exception handler.
 *
 * Supports OData Version 4.0+.
 * */

public class ODataProtocolImpl extends Protocol {
  private static final Logger LOGGER = LoggerFactory.getLogger(ODataProtocolImpl.class);
  private final boolean m_isODataV4;
  private final ODataJavaClient m_client;

  // Response header carrying the service's OData version.
  private static final String ODATA_VERSION = "OData-Version";
  // HTTP Constants
  private static final String HTTP_HEADER_ACCEPT = "Accept";
  private static final String HTTP_HEADER_AUTH = "Authorization";
  private static final String HTTP_METHOD_GET = "GET";
  private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
  private static final String MIME_TYPE_APPLICATION_JSON = "application/json";
  private static final String MIME_TYPE_APPLICATION_XML = "application/xml";

  // Connection details
  private String m_serviceUrl; // the m_serviceUrl may change on a redirect.
  private final String m_authHeader; // supports basic authentication only
  private String m_odataVersion;

  /**
   * Order matters here. m_authHeader must be set before isODataVersion4 sends its request, and
   * m_isODataV4 and m_odataVersion must be set before initializeClient reads them.
   */
  public ODataProtocolImpl(String url, long protocolId, Map<String, String> properties) throws Exception {
    super(protocolId);
    m_serviceUrl = url;
    // Missing credentials default to empty strings, so an Authorization header is always built.
    String username = properties.getOrDefault("username", "");
    String password = properties.getOrDefault("password", "");
    m_authHeader = getAuthenticationHeader(username, password);

    // We currently only support OData 4
    m_isODataV4 = isODataVersion4();

    // And we use the Olingo V4 library client class.
    m_client = initializeClient();
  }

  // At the moment we only support OData 4+.
  private boolean isODataVersion4() throws Exception {
    URL url = new URL(m_serviceUrl);
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();

    // GET request to the service root without any parameters.
    connection.setRequestMethod(HTTP_METHOD_GET);
    connection.addRequestProperty(HTTP_HEADER_AUTH, m_authHeader);
    connection.setRequestProperty(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_JSON);
    connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE_APPLICATION_JSON);
    try {
      connection.connect();
    } catch(Exception e) {
      throw new Exception(String.format("Unable to access OData URL %s ", m_serviceUrl), e);
    }

    int responseCode = connection.getResponseCode();
    // HttpURLConnection follows same-scheme redirects on its own by default. The redirect branch
    // below mostly sees the ones it does not follow, such as a switch between http and https.
    if (responseCode == HttpURLConnection.HTTP_OK) {
      final Map<String, List<String>> headers = connection.getHeaderFields();
      connection.disconnect();
      final List<String> versionList = headers.getOrDefault(ODATA_VERSION,
          headers.getOrDefault(ODATA_VERSION.toLowerCase(), null));
      if (null != versionList) {
        for(String version : versionList) {
          // Any version value starting with "4" is accepted, for example "4.0" or "4.01". The
          // first such value is kept and later passed to the Olingo client.
          if (version.startsWith("4")) {
            m_odataVersion = version;
            return true;
          }
        }
      }
      // No OData 4 version header so the service is not supported.
      return false;
    } else if (isRedirect(responseCode)) {
      // Retry with the URL given by the Location response header of the redirect,
      // as long as it stays on the same host and does not leave HTTPS.
      URL location = new URL(url, connection.getHeaderField("Location"));
      connection.disconnect();
      if (!isFollowableRedirect(url, location)) {
        final String msg = String.format("Redirect from OData URL %s to %s is not followed ",
            m_serviceUrl, location);
        throw new ODataException(msg, responseCode);
      }
      // The new URL is stored before recursing, so the Olingo requests made later and the error
      // messages all use the redirected root. The recursive call sends the same Authorization
      // header to the new location.
      m_serviceUrl = location.toString();
      return isODataVersion4();
    } else {
      final String msg = String.format("Unable to access OData URL %s with server response %s %s ",
          m_serviceUrl, connection.getResponseCode(), connection.getResponseMessage());
      connection.disconnect();
      throw new ODataException(msg, responseCode);
    }
  }

  @Override
  public String getDriverVersionString() {
    // The value is "4" whatever the exact version string accepted, such as "4.01".
    return m_isODataV4 ? "4" : "None";
  }

  /**
   * Holds the whole table list in one block. nextBlockImpl hands it out once, and after that
   * hasMoreData is false. An empty list still yields one block with no rows.
   */
  private static class ODataEnumerateTablesResultSet  extends ProtobufResultSet {
    DataStream.Block block;
    ProtobufMetadata.MetadataMessage metadataMessage;

    ODataEnumerateTablesResultSet(List<String> entities) throws Exception {
      BlockBuilder builder = new BlockBuilder();
      for (String entity : entities) {
        // Each row supplies three values in the same order as the three columns declared below;
        // next() closes the row.
        builder.addNull(); // TABLE_CAT
        builder.addNull(); // TABLE_SCHEMA
        builder.addString(entity);
        builder.next();
      }
      block = builder.getBlock();

      ProtobufMetadata.MetadataMessage.Builder metadataBuilder =
          ProtobufMetadata.MetadataMessage.newBuilder();
      metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
          .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR).setRemoteAlias("TABLE_CAT")
          .setRemoteName("TABLE_CAT").setNullable(true).setCharacterLength(1024).build());

      metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
          .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR).setRemoteAlias("TABLE_SCHEMA")
          .setRemoteName("TABLE_SCHEMA").setNullable(true).setCharacterLength(1024).build());

      metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
          .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR).setRemoteAlias("TABLE_NAME")
          .setRemoteName("TABLE_NAME").setNullable(true).setCharacterLength(1024).build());
      metadataMessage = metadataBuilder.build();
    }

    @Override
    public DataStream.Block nextBlockImpl() throws Exception {
      DataStream.Block next = block;
      block = null;
      return next;
    }

    @Override
    public boolean hasMoreData() {
      return block != null;
    }

    @Override
    public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception {
      return metadataMessage;
    }
  }

  /**
  * Lists all entity sets of the service as tables.
  *
  * Catalog: ignored
  * Schema: ignored
  * Table: ignored
  */
  @Override
  public ProtobufResultSet enumerateTables(String catalog,
                                           String schema,
                                           String table,
                                           boolean bIncludeSystemTables,
                                           boolean enableEscapeUnderscoreInNames)
      throws Exception {
    return new ODataEnumerateTablesResultSet(enumerateEntitySets());
  }

  public List<String> enumerateEntitySets() throws Exception {
   List<String> entitySets = new ArrayList<>();
    // When the flag is false an empty list is returned and no request is made.
    if (m_isODataV4) {
      ODataServiceDocumentRequest req =
          m_client.getRetrieveRequestFactory().getServiceDocumentRequest(m_serviceUrl);
      ODataRetrieveResponse<ClientServiceDocument> res;
      req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_JSON);
      ClientServiceDocument serviceDocument;
      try {
        res = req.execute();
        handleODataResponse(res, m_serviceUrl);
        serviceDocument = res.getBody();
      } catch(Exception e) {
        LOGGER.error(
            String.format("Error retrieving service document data for OData URL %s ", m_serviceUrl),
            e.getMessage());
        throw e;
      }
      // get all entity sets
      Collection<String> entitySetNames = serviceDocument.getEntitySetNames();
      entitySets = new ArrayList<>(entitySetNames);
    }
    return entitySets;
  }

  private ProtobufMetadata.MetadataMessage metadataMessageFromColumns(
      List<ProtobufMetadata.ColumnMetadata> columnMetadata) {
    ProtobufMetadata.MetadataMessage.Builder builder =
        ProtobufMetadata.MetadataMessage.newBuilder();
    columnMetadata.stream().forEach(builder::addColumnMetadata);
    return builder.build();
  }

  public List<ProtobufMetadata.ColumnMetadata> readMetadataImpl(String table) throws Exception {
    if (m_isODataV4) {
      return readMetadataForEntitySet(m_client, m_serviceUrl, table);
    } else {
      // if Odata version is < OData 4,  we want to return an empty metadata ResultSet.
      return new ArrayList<>();
    }
  }

  @Override
  public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table,
      boolean enableEscapeUnderscoreInNames) throws Exception {
    return metadataMessageFromColumns(readMetadataImpl(table));
  }

  private ODataJavaClient initializeClient() throws Exception {
    // This throws for a non-4 service, so the constructor fails and any instance that gets built
    // has m_isODataV4 true.
    if (!m_isODataV4) {
      throw new Exception("Unsupported OData service version: Only services with OData Version 4.0+ supported");
    }
    ODataJavaClient client = new ODataJavaClient(m_odataVersion);
    client.addCustomHeader(HTTP_HEADER_AUTH, m_authHeader);
    return client;
  }

  private String getAuthenticationHeader(String username, String password) {
    // Sends the credentials as HTTP Basic, base64 of "user:password" in UTF-8. For example, "u"
    // and "p" give "Basic dTpw".
    return "Basic " + Base64.encodeBase64String(String.format("%s:%s", username, password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Return a list of column metadata for the named entitySet
   *
   * @param client
   * @param serviceUrl
   * @param entitySetName
   * @throws Exception
   */
  private List<ProtobufMetadata.ColumnMetadata> readMetadataForEntitySet(
      ODataClient client, final String serviceUrl, final String entitySetName) throws Exception {

    // set up the EDM (entity data model) metadata request
    Edm edmRoot;
    EdmMetadataRequest req = client.getRetrieveRequestFactory().getMetadataRequest(serviceUrl);
    ODataRetrieveResponse<Edm> response;
    // The EDM is requested as XML (CSDL), while the service document and data requests ask for
    // JSON.
    req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_XML);

    try {
      response = req.execute();
      handleODataResponse(response, serviceUrl);
      edmRoot = response.getBody();
    } catch (Exception e) {
      LOGGER.error(String.format("Error retrieving metadata for OData URL %s ", serviceUrl),
          e.getMessage());
      throw e;
    }

    // find the entity we're looking for
    List<EdmSchema> schemas = edmRoot.getSchemas();
    // Each schema's entity container is searched and the first hit wins. A schema whose container
    // is missing, or whose lookup throws, yields null and is filtered out rather than failing the
    // search.
    Optional<EdmEntitySet> edmEntitySet =
        schemas.stream().map(EdmSchema::getEntityContainer).map(edmEntityContainer -> {
          try {
            return edmEntityContainer.getEntitySet(entitySetName);
          } catch (Exception e) {
            return null;
          }
        }).filter(Objects::nonNull).findFirst();

    if (!edmEntitySet.isPresent()) {
      throw new Exception(
          String.format("Requested entity %s not found for URL : %s", entitySetName, serviceUrl));
    }

    ArrayList<ProtobufMetadata.ColumnMetadata> metadata = new ArrayList<>();
    LinkedList<String> nameTokens = new LinkedList<>();
    EdmEntityType edmEntityType = edmEntitySet.get().getEntityType();

    exploreMetadata(edmEntityType, edmRoot, nameTokens, metadata);
    return metadata;
  }

  private boolean isComplexProperty(EdmProperty edmProperty) {
    return edmProperty.getType().getKind().toString().equals(EdmTypeKind.COMPLEX.toString());
  }

  /**
   * The EDM metadata is a tree structure which includes entity and complex types.
   * This code recursively gathers the metadata from these types and adds a column
   * metadata record for each leaf property. "nameTokens" is a list that is built
   * up as we traverse the tree then used to flatten the metadata.
   *
   * @param edmType
   * @param nameTokens
   * @param metadata
   */
  private void exploreMetadata(final EdmNamed edmType, final Edm edmRoot,
      LinkedList<String> nameTokens, List<ProtobufMetadata.ColumnMetadata> metadata) {
    // Walks the type depth-first and adds columns in getPropertyNames order. A null or
    // non-structured type adds no column, so a complex property whose type cannot be found in its
    // schema contributes nothing.
    if (edmType instanceof EdmEntityType || edmType instanceof EdmComplexType) {
      EdmStructuredType edmStructuredType = (EdmStructuredType)edmType;
      List<String> propertyNamesList = edmStructuredType.getPropertyNames();
      for (String propertyName : propertyNamesList) {
        nameTokens.add(propertyName);
        EdmProperty edmProperty = edmStructuredType.getStructuralProperty(propertyName);
        // A collection becomes a single column and its element type is not explored. On the data
        // side, addDataToBlock writes a single null for it.
        if (edmProperty.isCollection()) {
          //For arrays return the metadata but ignore the contained data.
          metadata.add(makeMetadataRecord(edmProperty, nameTokens));
        } else if (isComplexProperty(edmProperty)) {
          EdmSchema edmSchema = edmRoot.getSchema(edmProperty.getType().getNamespace());
          EdmComplexType matchingComplexType = edmSchema.getComplexTypes().stream()
              .filter(
                  edmComplexType -> edmComplexType.getName().equals(edmProperty.getType().getName()))
              .findFirst().orElse(null);
          exploreMetadata(matchingComplexType, edmRoot, nameTokens, metadata);
        } else {
          metadata.add(makeMetadataRecord(edmProperty, nameTokens));
        }
        // This pops the token pushed for this property, so siblings and later properties do not
        // inherit its path.
        nameTokens.removeLast();
      }
    }
  }

  /**
   * Only 301, 302 and 303 count as redirects. Any other non-200 code, 307 and 308 included, ends
   * in the error branch.
   */
  private boolean isRedirect(int responseCode) {
    return responseCode == HttpURLConnection.HTTP_MOVED_PERM
        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
        || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
  }

  /**
   * Only the host (compared case-insensitively) and the scheme are checked, so the port and path
   * may change. http to https is allowed; https to http is refused.
   */
  private boolean isFollowableRedirect(URL from, URL to) {
    boolean sameHost = from.getHost().equalsIgnoreCase(to.getHost());
    boolean leavesHttps = "https".equalsIgnoreCase(from.getProtocol())
        && !"https".equalsIgnoreCase(to.getProtocol());
    return sameHost && !leavesHttps;
  }

  private ProtobufMetadata.ColumnMetadata makeMetadataRecord(EdmProperty edmProperty,
      LinkedList<String> nameTokens) {
    ProtobufMetadata.ColumnMetadata.Builder builder = ProtobufMetadata.ColumnMetadata.newBuilder();

    // Nested names are flattened with "_". For example, property City inside complex property
    // Address gives the column "Address_City".
    String columnName = StringUtils.join(nameTokens, "_");

    builder.setRemoteName(columnName);

    // The string "null" is a key in getRemoteDataType and maps to RDT_NULL when the property has
    // no type.
    String typeFQN = "null";
    if (edmProperty.getType() != null) {
      typeFQN = edmProperty.getType().getFullQualifiedName().toString();
    }

    ProtobufMetadata.RemoteDataType dataType = getRemoteDataType(typeFQN);
    builder.setRemoteType(dataType);
    // Scale, precision and length are only copied for types that getRemoteDataType recognises.
    if (dataType != ProtobufMetadata.RemoteDataType.RDT_NULL) {
      if (edmProperty.getScale() != null) {
        builder.setScale(edmProperty.getScale());
      }
      if (edmProperty.getPrecision() != null) {
        builder.setPrecision(edmProperty.getPrecision());
      }
      if (edmProperty.getMaxLength() != null) {
        builder.setCharacterLength(edmProperty.getMaxLength());
      }
    }

    if (dataType == ProtobufMetadata.RemoteDataType.RDT_STR || dataType == ProtobufMetadata.RemoteDataType.RDT_WSTR) {
      builder.setVarChar(true);
    }

    if (edmProperty.isNullable()) {
      builder.setNullable(true);
    }

    // More than one token means the column came from inside a complex property.
    if (nameTokens.size() > 1) {
      builder.setComplexType(true);
    }

    return builder.build();
  }

  /**
   * Maps an OData Edm type name to the ProtobufMetadata.RemoteDataType used in
   * the column metadata. Guid and Binary are mapped to a string type; unknown
   * types map to RDT_NULL.
   *
   * @param  odataType The OData Edm type name from the OData service.
   * @return ProtobufMetadata.RemoteDataType  OData definition mapped to the native
   *         RemoteDataType.
   */
  private static ProtobufMetadata.RemoteDataType getRemoteDataType(String odataType) {
    // Matching is case-insensitive. "edm" and "null" are the sentinel names produced for missing
    // types. Guid and Binary values are carried as strings.
    switch(odataType.toLowerCase()) {
      case "edm":
      case "null":
        return ProtobufMetadata.RemoteDataType.RDT_NULL;

      case "edm.string":
      case "edm.guid":
      case "edm.binary":
        return ProtobufMetadata.RemoteDataType.RDT_STR;

      case "edm.byte":
      case "edm.sbyte":
        return ProtobufMetadata.RemoteDataType.RDT_I1;
      case "edm.int16":
        return ProtobufMetadata.RemoteDataType.RDT_I2;
      case "edm.int32":
        return ProtobufMetadata.RemoteDataType.RDT_I4;
      case "edm.int64":
        return ProtobufMetadata.RemoteDataType.RDT_I8;
      case "edm.boolean":
        return ProtobufMetadata.RemoteDataType.RDT_BOOL;
      case "edm.single":
        return ProtobufMetadata.RemoteDataType.RDT_R4;
      case "edm.double":
        return ProtobufMetadata.RemoteDataType.RDT_R8;

      case "edm.decimal":
        return ProtobufMetadata.RemoteDataType.RDT_DECIMAL;

      case "edm.date":
        return ProtobufMetadata.RemoteDataType.RDT_DBDATE;

      case "edm.datetime":
      case "edm.datetimeoffset":
        return ProtobufMetadata.RemoteDataType.RDT_DBTIMESTAMP;
      case "edm.time":
      case "edm.timeofday":
        return ProtobufMetadata.RemoteDataType.RDT_DBTIME;
    }
    return ProtobufMetadata.RemoteDataType.RDT_NULL;
  }

  // Local Data Type Enums used only for assisting in the conversion between OData types
  // and the protobuf types.
  public enum LocalDataType {
    NULL,
    STRING,
    INTEGER,
    BOOLEAN,
    REAL,
    DATE,
    TIME,
    DATETIME
  };

  /**
   * These are coarse groupings of the same names getRemoteDataType handles, so the two switches
   * need to stay in step. Edm.Decimal falls under REAL and is therefore carried as a double.
   */
  static LocalDataType getLocalDataType(String odataType) {
    switch(odataType.toLowerCase()) {
      case "edm":
      case "null":
        return LocalDataType.NULL;

      case "edm.string":
      case "edm.guid":
      case "edm.binary":
        return LocalDataType.STRING;

      case "edm.byte":
      case "edm.sbyte":
      case "edm.int16":
      case "edm.int32":
      case "edm.int64":
        return LocalDataType.INTEGER;

      case "edm.boolean":
        return LocalDataType.BOOLEAN;

      case "edm.single":
      case "edm.double":
      case "edm.decimal":
        return LocalDataType.REAL;

      case "edm.date":
        return LocalDataType.DATE;

      case "edm.datetime":
      case "edm.datetimeoffset":
        return LocalDataType.DATETIME;
      case "edm.time":
      case "edm.timeofday":
        return LocalDataType.TIME;
    }
    return LocalDataType.NULL;
  }

  /**
   * Retrieve metadata for query. The entity/table name is the last segment of the URL's path,
   * before the query options, which may hold a slash of their own (such as $select=Address/City).
   *
   * @param  url Valid OData 4 request
   * @return metadata for the returned data.
   * @throws Exception
   */
  private ProtobufMetadata.MetadataMessage readQueryMetadata(String url) throws Exception {
    String path = StringUtils.substringBefore(url, "?");
    String tableName = StringUtils.substringAfterLast(path, "/");
    return metadataMessageFromColumns(readMetadataImpl(tableName));
  }

  /**
   * Structure to return the results and additional metadata.
   */
  static class ODataResults  {
    final ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator;
    final ProtobufMetadata.MetadataMessage metadata;
    public ODataResults(ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator,
        ProtobufMetadata.MetadataMessage metadata) {
      this.iterator = iterator;
      this.metadata = metadata;
    }
  }

  /**
   * Fetch the Iterator to get to the data along with additional metadata
   * Users of the result should call the hasNext() method to determine if there
   * is any more data to come.
   *
   * @param   uri holds the valid OData 4 request
   * @return ODataResults main result set iterator and metadata for the returned data.
   * @throws Exception
   */
  ODataResults fetch(URI uri, boolean firstFetch) throws Exception {
    ODataRetrieveResponse<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> res;

    ODataEntitySetIteratorRequest<ClientEntitySet, ClientEntity> req =
        m_client.getRetrieveRequestFactory().getEntitySetIteratorRequest(uri);
    req.setAccept(MIME_TYPE_APPLICATION_JSON);
    ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator;

    try {
      res = req.execute();
      handleODataResponse(res, uri.toString());
      iterator = res.getBody();
    } catch (Exception e) {
        LOGGER.error(String.format("Error retrieving data for OData URL %s ", uri), e.getMessage());
        throw e;
    }
    // Only the first fetch pays for the extra $metadata request. Later pages get the empty default
    // metadata.
    ProtobufMetadata.MetadataMessage metadata = ProtobufMetadata.MetadataMessage.getDefaultInstance();
    if (firstFetch) {
      metadata = readQueryMetadata(uri.toString());
    }
    return new ODataResults(iterator, metadata);
  }

  /**
   * Fetch the results for the incoming query.
   *
   * @param  query Valid OData 4 request
   * @return  ProtobufResultSet results of the query
   * @throws Exception
   */
  @Override
  public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception {
    // The parameters are not used. The query string is handed to ODataResultSet as it stands.
    return new ODataResultSet(this, query);
  }

  ProtobufResultSet runQuery(String query) throws Exception {
    return runQuery(query, new ArrayList<Object>());
  }

  /**
   * Any status other than 200 is treated as an error and raised with its status code.
   */
  private void handleODataResponse(ODataRetrieveResponse response, String url) throws Exception {
    if (response == null) {
      throw new Exception(String.format("Null response received for URL : %s. ", url));
    }
    if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
      final String msg =
          String.format("Error retrieving data for URL : %s. %s", url, response.getStatusMessage());
      throw new ODataException(msg, response.getStatusCode());
    }
  }

  /**
   * Adds data from an individual ClientProperty to a row. Note we do not handle
   * Collection Values.
   *
   * @param blockBuilder Used to add individual values.
   * @param property Property that contains the value being added.
   * @param column The property's column name, or the prefix of its leaves' column names.
   * @param columns The names of the row's columns.
   */
  void addDataToBlock(BlockBuilder blockBuilder, ClientProperty property, String column,
      Set<String> columns) throws Exception {
    // Each call appends one value per leaf. A complex value is flattened recursively. An empty
    // complex value or a null value appends a null for each column it stands for; a collection or
    // a null enum appends a single null.
    if (property.hasEnumValue()) {
      if (property.getEnumValue() != null) {
        ClientValue value = property.getEnumValue();
        addValueToRow(blockBuilder, value, LocalDataType.STRING);
      } else {
        addUnknownValueToRow(blockBuilder);
      }
    } else if (property.hasComplexValue()){
      ClientComplexValue cv = property.getComplexValue();
      Iterator<ClientProperty> innerIterator = cv.iterator();
      if (innerIterator.hasNext()) {
        do {
          ClientProperty innerProperty = innerIterator.next();
          addDataToBlock(blockBuilder, innerProperty, column + "_" + innerProperty.getName(), columns);
        } while(innerIterator.hasNext());
      } else {
        addUnknownValuesToRow(blockBuilder, column, columns);
      }
    } else if(property.hasCollectionValue()) {
        // Return null for Array datatype from OData.
        addUnknownValueToRow(blockBuilder);
    } else {
      ClientValue value = property.getValue();
      if (value == null || property.hasNullValue()) {
        addUnknownValuesToRow(blockBuilder, column, columns);
      } else {
        // The conversion follows the value's own type name. An unrecognised name maps to NULL, so
        // a null is appended.
        addValueToRow(blockBuilder, value, getLocalDataType(value.getTypeName()));
      }
    }
  }

  /**
   * Add an unknown/unset value to a record.
   */
  private void addUnknownValueToRow(BlockBuilder blockBuilder) throws Exception {
    blockBuilder.addNull();
  }

  /**
   * Add an unknown/unset value for each column that column stands for: itself, or the leaves
   * flattened under it ("Address" stands for "Address_Street" and "Address_City"); one if none.
   */
  private void addUnknownValuesToRow(BlockBuilder blockBuilder, String column, Set<String> columns)
      throws Exception {
    long count = columns.contains(column) ? 1
        : columns.stream().filter(name -> name.startsWith(column + "_")).count();
    for (long i = 0; i < Math.max(1, count); i++) {
      addUnknownValueToRow(blockBuilder);
    }
  }

  /**
   * Every LocalDataType case appends exactly one value, which keeps the row aligned with its
   * columns.
   */
  void addValueToRow(BlockBuilder blockBuilder, ClientValue value, LocalDataType valueType) throws Exception {
    switch (valueType) {
      case INTEGER:
        blockBuilder.addLong(value.asPrimitive().toCastValue(Long.class));
        break;
      case REAL:
        blockBuilder.addDouble(value.asPrimitive().toCastValue(Double.class));
        break;
      case DATE:
        blockBuilder.addDate(value.asPrimitive().toCastValue(Date.class));
        break;
      case TIME:
        blockBuilder.addTime(value.asPrimitive().toCastValue(Time.class));
        break;
      case DATETIME:
        blockBuilder.addTimestamp(value.asPrimitive().toCastValue(Timestamp.class));
        break;
      case BOOLEAN:
        blockBuilder.addBoolean(value.asPrimitive().toCastValue(Boolean.class));
        break;
      case STRING:
        if (value.isEnum()) {
          blockBuilder.addString(value.asEnum().getValue());
        } else {
          blockBuilder.addString(value.toString());
        }
        break;
      case NULL:
        blockBuilder.addNull();
        break;
    }
  }

  /**
    * Adds a value to the block, converting it from its own type to the column's type.
    * Empty strings are added as null for non-string columns.
    *
    * @param blockBuilder Used to add individual values.
    * @param value May also be cast based upon the instructional value type.
    * @throws Exception may get thrown if the data cannot be cast or parsed.
    */
  void bindDataValue(BlockBuilder blockBuilder, ClientValue value, LocalDataType valueType, LocalDataType columnType) throws Exception {
    // Combinations not listed here fall back to addValueToRow with the column's type, which casts
    // the value through Olingo and may throw if it cannot be converted.
    switch(columnType) {
      case INTEGER: {
        switch(valueType) {
          case REAL:
            double num = value.asPrimitive().toCastValue(Double.class);
            // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            blockBuilder.addLong((long) num);
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              // Long.parseLong accepts only an optional sign and digits. Input such as "12.5" or "
              // 7" throws NumberFormatException.
              blockBuilder.addLong(Long.parseLong(value.toString()));
            }
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
        }
      }
      break;
      case REAL: {
        switch(valueType) {
          case INTEGER:
            blockBuilder.addDouble(Double.parseDouble(value.toString()));
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              blockBuilder.addDouble(Double.parseDouble(value.toString()));
            }
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
        }
      }
      break;
      case DATE: {
        switch(valueType) {
          case INTEGER: {
            // The integer is read as seconds since the epoch. For example, 86400 becomes
            // 1970-01-02 00:00 UTC as milliseconds for java.sql.Date.
            Long epochSecond = value.asPrimitive().toCastValue(Long.class);
            blockBuilder.addDate(new Date(epochSecond * 1000));
            break;
          }
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              bindStringToDate(blockBuilder, value.toString());
            }
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
        }
      }
      break;
      case TIME: {
        switch(valueType) {
          case INTEGER:
            Long epochSecond = value.asPrimitive().toCastValue(Long.class);
            blockBuilder.addTime(new Time(epochSecond * 1000));
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              bindStringToTime(blockBuilder, value.toString());
            }
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
        }
      }
      break;
      case DATETIME: {
        switch(valueType) {
          case INTEGER: {
            // As above, the integer is read as epoch seconds, so 0 gives 1970-01-01T00:00:00Z.
            Instant instant = Instant.ofEpochSecond(value.asPrimitive().toCastValue(Long.class));
            blockBuilder.addTimestamp(Timestamp.from(instant));
          }
          break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              bindStringToDateTime(blockBuilder, value.toString());
            }
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
        }
      }
      break;
      case BOOLEAN: {
        switch (valueType) {
          case INTEGER:
            // Any nonzero value is true.
            blockBuilder.addBoolean(value.asPrimitive().toCastValue(Integer.class) != 0);
            break;
          case REAL:
            double num = value.asPrimitive().toCastValue(Double.class);
            blockBuilder.addBoolean(num != 0);
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
            } else {
              // Boolean.parseBoolean returns true only for "true" in any letter case. "1", "yes"
              // and "T" all become false.
              blockBuilder.addBoolean(Boolean.parseBoolean(value.toString()));
            }
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
        }
      }
      break;
      case STRING: {
        switch(valueType) {
          case INTEGER:
            blockBuilder.addString(value.toString());
            break;
          case REAL:
            blockBuilder.addString(value.toString());
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
        }
      }
      break;
      default:
        addValueToRow(blockBuilder, value, columnType);
    }
  }

  private void bindStringToDateTime(BlockBuilder blockBuilder, String value) throws Exception {
    EdmDateTimeOffset type = new EdmDateTimeOffset();
    // The value is parsed with Olingo's Edm.DateTimeOffset rules and no facets beyond the default
    // precision and scale.
    Timestamp ts = type.valueOfString(value, null, null, Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, null, Timestamp.class);
    blockBuilder.addTimestamp(ts);
  }

  private void bindStringToDate(BlockBuilder blockBuilder, String value) throws Exception {
    EdmDate type = new EdmDate();
    Date date = type.valueOfString(value, null, null, Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, null, Date.class);
    blockBuilder.addDate(date);
  }

  private void bindStringToTime(BlockBuilder blockBuilder, String value) throws Exception {
    // Fractional seconds are dropped before parsing.
    String val = StringUtils.substringBefore(value, ".");
    EdmTimeOfDay type = new EdmTimeOfDay();
    Time time = type.valueOfString(val, null, null, Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, null, Time.class);
    blockBuilder.addTime(time);
  }
}
