/*
 * Raised when an action needs beta update mode but that mode is off.
 */
package com.jalretia.lib.Error;

public class BetaUpdateModeNotEnabled extends ZxError {
  public BetaUpdateModeNotEnabled() {
    super(ErrorCode.BETA_UPDATE_MODE_NOT_ENABLED);
  }
}
