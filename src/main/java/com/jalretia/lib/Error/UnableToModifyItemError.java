/*
 * Error for an item that could not be modified, recording its id and byte type.
 */
package com.jalretia.lib.Error;

public class UnableToModifyItemError extends ZxError
{
  public UnableToModifyItemError(int id, byte type)
  {
    super(ErrorCode.UNABLE_TO_MODIFY_ITEM);
    setDetail("id", id);
    setDetail("type", type);
  }
}
