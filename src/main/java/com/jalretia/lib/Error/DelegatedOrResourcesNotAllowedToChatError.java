/*
 * Raised when a delegated or resource account tries to use chat.
 */
package com.jalretia.lib.Error;

public class DelegatedOrResourcesNotAllowedToChatError extends ZxError {
  public DelegatedOrResourcesNotAllowedToChatError() {
    super(ErrorCode.DELEGATED_OR_RESOURCES_NOT_ALLOWED_TO_CHAT);
  }
}
