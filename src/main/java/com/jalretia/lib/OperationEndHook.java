/*
 * Callback that receives a ZEOperation when the operation ends.
 */
package com.jalretia.lib;

import com.jalretia.op.ZEOperation;

public interface OperationEndHook {
  void onOperationEnd(ZEOperation op);
}
