/*
 * The message names the account; for user u it reads "Invalid credentials for account u".
 */
package com.jalretia.mobile.v2.as.exceptions.authentication;

/**
 * Wrong user name or password.
 */
public class InvalidAuthenticationCredentialException extends InvalidAuthenticationException
{
  public InvalidAuthenticationCredentialException(String user)
  {
    super("Invalid credentials for account " + user);
  }
}
