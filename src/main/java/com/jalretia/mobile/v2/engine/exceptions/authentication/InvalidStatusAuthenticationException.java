/*
 * Authentication failure whose message carries the account's status string and user name as given,
 * for example status "closed" on user "u".
 */
package com.jalretia.mobile.v2.engine.exceptions.authentication;

import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;

public class InvalidStatusAuthenticationException extends InvalidAuthenticationException  {

  public InvalidStatusAuthenticationException(String user,String accountStatus) {
    super("Invalid account status " + accountStatus + " for account  "+ user );
  }
}
