package com.jalretia.lib;

import org.openzal.zal.redolog.RedoLogInput;
import org.openzal.zal.redolog.op.RedoableOp;

// Callback invoked for each redolog operation
public interface ZERedologHandler
{
  /**
   * Receives each operation together with the input it was read from.
   */
  void handleRedologOp(RedoableOp redoableOp, RedoLogInput redoLogInput);
}
