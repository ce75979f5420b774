/*
 * Signals a core Zimlet version mismatch and carries only its error code.
 */
package com.jalretia.lib.Error;

public class CoreZimletVersionMismatchError extends ZxError {
  public CoreZimletVersionMismatchError() {
    super(ErrorCode.ZIMLET_CORE_VERISON_MISMATCH);
  }
}
