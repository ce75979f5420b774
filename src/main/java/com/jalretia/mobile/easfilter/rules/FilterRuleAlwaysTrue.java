/*
 * Rule that matches any account and user agent; it holds no state, so all instances are equal and
 * its rule text is empty.
 */
package com.jalretia.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalretia.lib.ZxPair;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;

public class FilterRuleAlwaysTrue implements FilterRule
{
  /**
   * Jackson builds it with this no-argument constructor; unlike the other leaf rules,
   * FilterRuleFactory has no key for it.
   */
  @JsonCreator
  public FilterRuleAlwaysTrue()
  {
  }

  @Override
  public boolean equals( Object obj )
  {
    return obj instanceof FilterRuleAlwaysTrue;
  }

  @Override
  public int hashCode()
  {
    return getClass().hashCode();
  }

  @Override
  public boolean match( @NotNull Account account, @NotNull String userAgent )
  {
    return true;
  }

  @Override
  public String getRule()
  {
    return "";
  }

  @Override
  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    return new ZxPair<Boolean, String>( true, "" );
  }

  @Override
  public String toString()
  {
    return "[type = always]";
  }
}
