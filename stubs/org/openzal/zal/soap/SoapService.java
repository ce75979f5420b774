// Stand-in for the host mail server's API (org.openzal.zal): a set of SOAP handlers registered together.
package org.openzal.zal.soap;

import java.util.Map;

public interface SoapService
{
  Map<QName, ? extends SoapHandler> getServices();

  /**
   * "AdminServlet" (admin port) or "SoapServlet" (user port).
   */
  String getServiceName();

  boolean isAdminService();
}
