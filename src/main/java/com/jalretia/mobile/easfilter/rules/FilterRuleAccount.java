/*
 * Account rule: matching is handed to ZEUtils.emailMatchAccount with the stored account string,
 * and the user agent is not used.
 */
package com.jalretia.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;

public class FilterRuleAccount implements FilterRule
{
  /**
   * Lowercased once in the constructor, so equals and hashCode treat "A@x" and "a@x" as the same
   * rule.
   */
  private final String mAccountString;

  @JsonCreator
  public FilterRuleAccount( @JsonProperty("rule") @NotNull String accountString )
  {
    mAccountString = accountString.toLowerCase();
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof FilterRuleAccount) )
    {
      return false;
    }

    FilterRuleAccount other = (FilterRuleAccount )obj;

    return mAccountString.equals( other.mAccountString );
  }

  @Override
  public boolean match( Account account, String userAgent )
  {
    return ZEUtils.emailMatchAccount( account, mAccountString );
  }

  @Override
  public String getRule()
  {
    return mAccountString;
  }

  @Override
  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    // An empty string fails validation; a null one already throws at toLowerCase in the
    // constructor.
    if( mAccountString.isEmpty() )
    {
      return new ZxPair<Boolean, String>( false, "String to be contained must not be null or empty" );
    }
    return new ZxPair<Boolean, String>( true, "" );
  }

  @Override
  public int hashCode()
  {
    return mAccountString.hashCode();
  }

  @Override
  public String toString()
  {
    return "[type = account; rule = " + mAccountString + "]";
  }
}
