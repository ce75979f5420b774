/*
 * Turns a Basic Authorization header into an AuthorizationInfo. The scheme name is matched
 * ignoring case. The rest is Base64-decoded as UTF-8 and split at the first colon. Each kind of
 * bad input gives its own AuthenticationParsingException.
 */
package com.jalretia.mobile.v2.as.authentication;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads an HTTP Basic Authorization header: "Basic " and the Base64 of "user:password". The
 * password is what follows the first colon.
 */
@Singleton
public class AuthorizationInfoParser
{
  private static final String sBasicPrefix = "basic ";

  public AuthorizationInfo parse(String header) throws AuthenticationParsingException
  {
    String value = header.trim();
    // The check is done on a lower-cased copy, so "Basic", "BASIC" and "basic" all pass. The
    // original case is kept in value for decoding.
    if( !value.toLowerCase().startsWith(sBasicPrefix) )
    {
      throw new AuthenticationParsingException("No Basic authorization");
    }

    String credentials;
    try
    {
      // Spaces between the scheme and the token are trimmed away. The decoder throws
      // IllegalArgumentException on characters outside the Base64 alphabet.
      byte[] decoded = Base64.getDecoder().decode(value.substring(sBasicPrefix.length()).trim());
      credentials = new String(decoded, StandardCharsets.UTF_8);
    }
    catch( IllegalArgumentException ex )
    {
      throw new AuthenticationParsingException("Invalid Base64 in Basic authorization");
    }

    int separator = credentials.indexOf(':');
    // -1 (no colon) and 0 (empty user name) are both rejected. An empty password such as "alice:"
    // is accepted.
    if( separator <= 0 )
    {
      throw new AuthenticationParsingException("No user name in Basic authorization");
    }
    // Only the first colon splits the text, so "alice:pa:ss" gives user "alice" and password
    // "pa:ss".
    return new AuthorizationInfo(credentials.substring(0, separator), credentials.substring(separator + 1));
  }
}
