package com.elverel.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.olingo.client.api.communication.header.ODataHeaders;
import org.apache.olingo.client.core.ODataClientImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Olingo OData client, with headers of our own added to every request it sends.
 */
public class ODataJavaClient extends ODataClientImpl {
  private static final Logger LOGGER = LoggerFactory.getLogger(ODataJavaClient.class);
  private final Map<String, String> m_customHeaders = new LinkedHashMap<>();

  /**
   * The version is the one the service announced; requests keep the client's own version headers.
   */
  public ODataJavaClient(String odataVersion) {
    super();
    LOGGER.debug("OData client created for a service of version {}.", odataVersion);
  }

  public void addCustomHeader(String name, String value) {
    m_customHeaders.put(name, value);
  }

  /**
   * Every request starts from these headers, so the custom ones reach each request.
   */
  @Override
  public ODataHeaders newVersionHeaders() {
    ODataHeaders headers = super.newVersionHeaders();
    m_customHeaders.forEach(headers::setHeader);
    return headers;
  }
}
