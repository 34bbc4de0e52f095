package com.elverel.odata;

/**
 * An OData request that failed with an HTTP response code.
 */
public class ODataException extends Exception {
  private final int m_responseCode;

  public ODataException(String message, int responseCode) {
    super(message);
    m_responseCode = responseCode;
  }

  public String getResponseCode() {
    return Integer.toString(m_responseCode);
  }
}
