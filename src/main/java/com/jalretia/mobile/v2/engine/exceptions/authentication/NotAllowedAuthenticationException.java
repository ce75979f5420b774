/*
 * Authentication failure for an account type that may not log in, with the type given as a nested
 * enum of display labels.
 */
package com.jalretia.mobile.v2.engine.exceptions.authentication;

import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;

public class NotAllowedAuthenticationException extends InvalidAuthenticationException {

  public static enum AccountType {
    SYSTEM_ACCOUNT("System"),
    SYSTEM_RESOURCE("Resource"),
    EXTERNAL_ACCOUNT("External");

    private final String mAccountType;

    AccountType(String type) {
      mAccountType = type;
    }

    public String getAccountType() {
      return mAccountType;
    }
  }

  public NotAllowedAuthenticationException(String user, AccountType accountType) {
    // The message uses the label, not the enum name: SYSTEM_RESOURCE gives "Invalid account type
    // Resource for account u". A null accountType throws NullPointerException here.
    super("Invalid account type " + accountType.getAccountType() + " for account " + user);
  }
}
