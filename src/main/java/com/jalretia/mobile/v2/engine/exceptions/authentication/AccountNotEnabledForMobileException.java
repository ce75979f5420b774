/*
 * Authentication failure whose message names the account that is not enabled for mobile access.
 */
package com.jalretia.mobile.v2.engine.exceptions.authentication;

import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;

public class AccountNotEnabledForMobileException extends InvalidAuthenticationException {
  public AccountNotEnabledForMobileException(String user) {
    super("Account " + user + " not enabled for Mobile access.");
  }
}
