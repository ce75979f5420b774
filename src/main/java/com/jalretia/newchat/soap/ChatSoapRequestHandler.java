/*
 * Contract for a handler that carries out one chat SOAP request.
 */
package com.jalretia.newchat.soap;

public interface ChatSoapRequestHandler {
    void handleRequest();
}
