/*
 * Factory contract that builds an initial SOAP request handler from the account, SOAP context,
 * zimlet and the response it writes to.
 */
package com.jalretia.newchat.soap;

import com.jalretia.chat.ZxChatZimlet;

import org.openzal.zal.Account;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

public interface InitialSoapRequestHandlerFactory {
  public InitialSoapRequestHandler create(
    Account account,
    ZimbraContext soapContext,
    ZxChatZimlet zimlet,
    SoapResponse soapResponse);
}
