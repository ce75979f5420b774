// Stand-in for the host mail server's API (org.openzal.zal): the handler of one SOAP request element.
package org.openzal.zal.soap;

public interface SoapHandler
{
  /**
   * Errors are reported through the container, not thrown.
   */
  void handleRequest(ZimbraContext context, SoapResponse soapResponse, ZimbraExceptionContainer exceptionContainer);

  boolean needsAuthentication(ZimbraContext context);

  boolean needsAdminAuthentication(ZimbraContext context);
}
