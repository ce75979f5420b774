/*
 * Signals a value that could not be written on a parent node, carrying the node name under "name".
 */
package com.jalretia.lib.Error;

public class UnableToWriteValueOnParenNodeError extends ZxError
{
  public UnableToWriteValueOnParenNodeError(String nodeName)
  {
    super(ErrorCode.UNABLE_TO_WRITE_VALUE_ON_PARENT_NODE);
    setDetail("name", nodeName);
  }
}
