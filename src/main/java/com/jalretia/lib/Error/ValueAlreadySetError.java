/*
 * Signals a node whose value was already set, carrying its name under "name".
 */
package com.jalretia.lib.Error;

public class ValueAlreadySetError extends ZxError
{
  public ValueAlreadySetError(String nodeName)
  {
    super(ErrorCode.VALUE_ALREADY_SET_ON_NODE);
    setDetail("name", nodeName);
  }
}
