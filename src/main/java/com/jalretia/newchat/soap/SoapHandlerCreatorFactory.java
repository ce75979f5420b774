/*
 * Factory contract that builds a SOAP handler creator from the account, the response and the SOAP
 * context.
 */
package com.jalretia.newchat.soap;

import org.openzal.zal.Account;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

public interface SoapHandlerCreatorFactory {
  public SoapHandlerCreator create(
          final Account account,
          final SoapResponse response,
          final ZimbraContext soapContext
  );
}
