/*
 * Answers a request by writing a fixed error message under the "error" key of the given SOAP
 * response.
 */
package com.jalretia.newchat.soap;

import org.openzal.zal.soap.SoapResponse;

public class NullAccountHandlerSoap implements ChatSoapRequestHandler {

  private final SoapResponse mResponse;

  public NullAccountHandlerSoap(SoapResponse response) {
    this.mResponse = response;
  }

  @Override
  public void handleRequest() {
    mResponse.setValue("error", "Auth user and claimed user are different.");
  }
}
