/*
 * Produces one SOAP command for each parse call, or throws ParserException.
 */
package com.jalretia.newchat.parsing;

import com.jalretia.newchat.exceptions.ParserException;
import com.jalretia.newchat.soap.command.SoapCommand;

public interface Parser {

  public SoapCommand parse()throws ParserException;
}
