/*
 * Operation-blocking error for ITEM_MAPPED_MULTIPLE_TIMES that keeps the operation and records the
 * duplicated key as detail 'key'.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class MiltipleItemMappingError extends OperationBlockingError
{
  public MiltipleItemMappingError(ZEOperation op, String key)
  {
    super(op, ErrorCode.ITEM_MAPPED_MULTIPLE_TIMES);
    setDetail("key", key);
  }
}
