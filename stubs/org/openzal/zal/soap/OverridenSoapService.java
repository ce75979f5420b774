// Stand-in for the host mail server's API (org.openzal.zal): a set of handlers replacing the host's own.
package org.openzal.zal.soap;

import java.util.Map;

public interface OverridenSoapService extends SoapService
{
  @Override
  Map<QName, ? extends OverridenSoapHandler> getServices();
}
