// Stand-in for the host mail server's API (org.openzal.zal): a handler that takes the place of one of the host's own.
package org.openzal.zal.soap;

public interface OverridenSoapHandler extends SoapHandler
{
  /**
   * Set by the host when the override is installed, before any request reaches the handler.
   */
  void setOriginalHandler(SoapHandler originalHandler);
}
