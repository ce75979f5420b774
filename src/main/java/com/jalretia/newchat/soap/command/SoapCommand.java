/*
 * Base for web-client commands: it keeps the sender address and the raw parameter map, and
 * subclasses turn them into chat operations through createOperationList. getParameter treats a
 * null value and an empty value alike, and throws MissingParameterException naming both the
 * parameter and the concrete class. getTargetAddress builds an address from the target parameter
 * through getParameter.
 */
package com.jalretia.newchat.soap.command;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.exceptions.InvalidParameterException;
import com.jalretia.newchat.exceptions.MissingParameterException;
import com.jalretia.newchat.operations.ChatOperation;

import java.util.List;
import java.util.Map;

/**
 * One request of the web client: its sender and parameters, turned into chat operations.
 */
public abstract class SoapCommand
{
  private static final String TARGET = "target";

  private final SpecificAddress       mSenderAddress;
  /**
   * Protected and held as given, so subclasses can also read optional values directly, without the
   * missing-parameter check.
   */
  protected final Map<String, String> mParameterMap;

  public SoapCommand(SpecificAddress senderAddress, Map<String, String> parameters)
  {
    mSenderAddress = senderAddress;
    mParameterMap = parameters;
  }

  public SpecificAddress getSenderAddress()
  {
    return mSenderAddress;
  }

  public SpecificAddress getTargetAddress() throws MissingParameterException
  {
    return new SpecificAddress(getParameter(TARGET));
  }

  protected String getParameter(String name) throws MissingParameterException
  {
    String value = mParameterMap.get(name);
    // Example: a map with target set to "" throws exactly as a map with no target entry does.
    if (value == null || value.isEmpty())
    {
      throw new MissingParameterException("Missing " + name + " parameter to create " + getClass().getName());
    }
    return value;
  }

  public abstract List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException;
}
