/*
 * Turns one account attribute into a PolicyValue: value reads the raw string through
 * attributeValue, which trims it, maps a missing or blank value to null and, in Boolean format,
 * folds it to 1 or 0. Subclasses can override value and reuse attributeValue, since it is
 * protected.
 */
package com.jalretia.mobile.v2.engine.actions.provision;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;

/**
 * One policy of the provisioning document and the account attribute it is read from. Boolean
 * attributes (TRUE/FALSE) are sent as 1/0; numbers and the 1/0 attributes are sent as stored. An
 * attribute the account does not have gives a value-less policy.
 */
public class PolicyDescription
{
  public enum Format
  {
    Boolean,
    Number
  }

  private final PolicyType mPolicyType;
  private final String     mAttribute;
  private final Format     mFormat;

  public PolicyDescription(@NotNull PolicyType policyType, @NotNull String attribute, @NotNull Format format)
  {
    mPolicyType = policyType;
    mAttribute = attribute;
    mFormat = format;
  }

  public PolicyType getPolicyType()
  {
    return mPolicyType;
  }

  protected String attributeValue(Account account)
  {
    String value = account.getAttr(mAttribute);
    if( value == null || value.trim().isEmpty() )
    {
      return null;
    }
    value = value.trim();
    if( mFormat == Format.Boolean )
    {
      // Examples: "  true " trims to "true" and gives "1", and "yes" gives "0"; in Number format "
      // 15 " gives "15", with no check that the text is numeric.
      return value.equalsIgnoreCase("TRUE") || value.equals("1") ? "1" : "0";
    }
    return value;
  }

  public PolicyValue value(Account account)
  {
    return new PolicyValue(mPolicyType, attributeValue(account));
  }
}
