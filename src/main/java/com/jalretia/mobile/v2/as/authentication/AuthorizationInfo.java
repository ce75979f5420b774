/*
 * Holds the user name and password that AuthorizationInfoParser split from a Basic header. Both
 * are kept exactly as given; nothing here checks them.
 */
package com.jalretia.mobile.v2.as.authentication;

/**
 * User name and password of an HTTP Basic Authorization header.
 */
public class AuthorizationInfo
{
  private final String mUsername;
  private final String mPassword;

  public AuthorizationInfo(String username, String password)
  {
    mUsername = username;
    mPassword = password;
  }

  public String getUsername()
  {
    return mUsername;
  }

  public String getPassword()
  {
    return mPassword;
  }
}
