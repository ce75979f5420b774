/*
 * Builds the message from the user and the server; for user u on server s it reads "Remote
 * authentication of u on s failed".
 */
package com.jalretia.mobile.v2.as.exceptions.authentication;

/**
 * The server hosting the account could not be asked, or gave no reason for refusing.
 */
public class FailedRemoteAuthenticationException extends InvalidAuthenticationException
{
  public FailedRemoteAuthenticationException(String user, String server)
  {
    super("Remote authentication of " + user + " on " + server + " failed");
  }
}
