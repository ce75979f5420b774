/*
 * Case-insensitive substring rule on the user agent: the stored text and the user agent are both
 * lowercased before the check.
 */
package com.jalretia.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZxPair;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;

public class FilterRuleContains implements FilterRule
{
  /**
   * Stored lowercased, so "ABC" and "abc" make equal rules with the same hash.
   */
  private String mStringToBeContained;

  @JsonCreator
  public FilterRuleContains( @JsonProperty("rule") @NotNull String stringToBeContained )
  {
    mStringToBeContained = stringToBeContained.toLowerCase();
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof FilterRuleContains) )
    {
      return false;
    }

    FilterRuleContains other = (FilterRuleContains) obj;
    return mStringToBeContained.equals( other.mStringToBeContained );
  }

  @Override
  public int hashCode()
  {
    return mStringToBeContained.hashCode();
  }

  @Override
  public boolean match( @NotNull Account account, @NotNull String userAgent )
  {
    // E.g. rule "abc" matches the agent "xxABCyy"; an empty rule would match every agent, and
    // validation reports it as invalid.
    return userAgent.toLowerCase().contains( mStringToBeContained );
  }

  @Override
  public String getRule()
  {
    return mStringToBeContained;
  }

  @Override
  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    // Only emptiness is checked; a null value already fails in the constructor.
    if( mStringToBeContained.isEmpty() )
    {
      return new ZxPair<Boolean, String>( false, "String to be contained must not be null or empty" );
    }
    return new ZxPair<Boolean, String>( true, "" );
  }

  @Override
  public String toString()
  {
    return "[type = contains; rule = " + mStringToBeContained + "]";
  }
}
