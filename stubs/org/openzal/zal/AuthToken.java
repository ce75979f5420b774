// Stand-in for the host mail server's API (org.openzal.zal): auth tokens the stand-in host issues and checks.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.AuthTokenException;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tokens are random strings known only to this process, valid for 12 hours.
 * An admin token is one issued through the admin AuthRequest to an admin or delegated admin account.
 */
public class AuthToken
{
  public static final long sLifetime = 12L * 60L * 60L * 1000L;

  private static final Map<String, AuthToken> sTokens = new ConcurrentHashMap<String, AuthToken>();
  private static final SecureRandom sRandom = new SecureRandom();

  private final String  mValue;
  private final String  mAccountId;
  private final boolean mAdmin;
  private final boolean mDelegatedAdmin;
  private final long    mExpires;

  private AuthToken(String value, String accountId, boolean admin, boolean delegatedAdmin, long expires)
  {
    mValue = value;
    mAccountId = accountId;
    mAdmin = admin;
    mDelegatedAdmin = delegatedAdmin;
    mExpires = expires;
  }

  /**
   * Issues a new token for the account id.
   */
  @NotNull
  public static AuthToken issue(@NotNull String accountId, boolean admin, boolean delegatedAdmin)
  {
    byte[] bytes = new byte[24];
    sRandom.nextBytes(bytes);
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    AuthToken token = new AuthToken(sb.toString(), accountId, admin, delegatedAdmin, System.currentTimeMillis() + sLifetime);
    removeExpired();
    sTokens.put(token.mValue, token);
    return token;
  }

  /**
   * The token with that value; AuthTokenException when unknown or expired.
   */
  @NotNull
  public static AuthToken getAuthToken(String value)
  {
    AuthToken token = value == null ? null : sTokens.get(value);
    if (token == null) {
      throw new AuthTokenException("Unknown auth token");
    }
    if (token.isExpired()) {
      sTokens.remove(value);
      throw new AuthTokenException("Auth token expired");
    }
    return token;
  }

  private static void removeExpired()
  {
    Iterator<AuthToken> iterator = sTokens.values().iterator();
    while (iterator.hasNext())
    {
      if (iterator.next().isExpired()) {
        iterator.remove();
      }
    }
  }

  public boolean isExpired()
  {
    return System.currentTimeMillis() > mExpires;
  }

  @NotNull
  public String getValue()
  {
    return mValue;
  }

  @NotNull
  public String getAccountId()
  {
    return mAccountId;
  }

  public boolean isAdmin()
  {
    return mAdmin;
  }

  public boolean isDelegatedAdmin()
  {
    return mDelegatedAdmin;
  }

  public long getExpires()
  {
    return mExpires;
  }
}
