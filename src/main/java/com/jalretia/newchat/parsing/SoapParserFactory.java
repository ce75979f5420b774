/*
 * Creates a SOAP parser bound to a specific address, a Zimbra request context and a SOAP response.
 */
package com.jalretia.newchat.parsing;

import com.jalretia.newchat.address.SpecificAddress;

import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

public interface SoapParserFactory {

  public SoapParser create( SpecificAddress specificAddress,
                            final ZimbraContext context, SoapResponse response );
}
