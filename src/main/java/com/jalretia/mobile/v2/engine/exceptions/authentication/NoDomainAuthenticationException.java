/*
 * Authentication failure raised with the user name, used when the credentials carry no domain
 * part.
 */
package com.jalretia.mobile.v2.engine.exceptions.authentication;

import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;

public class NoDomainAuthenticationException extends InvalidAuthenticationException {

  public NoDomainAuthenticationException(String userName)  {
     super("no domain was provided, username: " + userName);
  }
}
