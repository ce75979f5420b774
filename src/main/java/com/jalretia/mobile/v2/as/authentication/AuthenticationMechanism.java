/*
 * The contract for authenticating a request. authenticate returns the context or throws, and a
 * mechanism can hold another one to ask when it cannot decide by itself.
 */
package com.jalretia.mobile.v2.as.authentication;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;

/**
 * Checks the credentials of a request and gives the authenticated context. A mechanism that
 * cannot decide by itself asks its fallback.
 */
public interface AuthenticationMechanism
{
  Context authenticate() throws InvalidAuthenticationException;

  /**
   * Replaces any fallback set before; null is accepted as stored.
   */
  void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism);

  AuthenticationMechanism getFallback();
}
