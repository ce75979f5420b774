/*
 * Mobile-not-enabled error for MOBILE_NOT_ALLOWED_FOR_ACCOUNT_TYPE, in which the AccountType enum
 * supplies the label stored as the 'type' detail.
 */
package com.jalretia.lib.Error;

public class MobileNotAllowedForAccountTypeError extends MobileNotEnabledError
{

  /**
   * Maps each rejected account kind to the short label written into the detail; for example,
   * SYSTEM_RESOURCE gives "Resource".
   */
  public static enum AccountType
  {
    SYSTEM_ACCOUNT("System"),
    SYSTEM_RESOURCE("Resource"),
    EXTERNAL_ACCOUNT("External");

    private final String mAccountType;

    AccountType(String type)
    {
      mAccountType = type;
    }

    public String getAccountType()
    {
      return mAccountType;
    }

  }

  /**
   * type must not be null, because its label is read immediately.
   */
  public MobileNotAllowedForAccountTypeError(AccountType type)
  {
    super(ErrorCode.MOBILE_NOT_ALLOWED_FOR_ACCOUNT_TYPE);
    setDetail("type", type.getAccountType());
  }
}
