/*
 * Regular expression rule on the user agent; the account is not used.
 */
package com.jalretia.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.ZxPair;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;

/**
 * The whole user agent, lowercased, must match the pattern, ignoring case.
 */
public class FilterRuleRegex implements FilterRule
{
  private String mRegex;

  @JsonCreator
  public FilterRuleRegex( @JsonProperty("rule") @NotNull String regex )
  {
    mRegex = regex;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof FilterRuleRegex) )
    {
      return false;
    }
    FilterRuleRegex other = (FilterRuleRegex)obj;
    return mRegex.equals( other.mRegex );
  }

  @Override
  public int hashCode()
  {
    return mRegex.hashCode();
  }

  @Override
  public boolean match( @NotNull Account account, @NotNull String userAgent )
  {
    // The pattern is compiled on each call, and matches() needs the whole string to fit, so
    // "abc.*" matches "ABCdef" but "bc" does not match "abc"; an invalid pattern throws
    // PatternSyntaxException here, which isRuleSyntacticallyValid reports ahead of time.
    return Pattern.compile( mRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE ).matcher( userAgent.toLowerCase() ).matches();
  }

  @Override
  public String getRule()
  {
    return  mRegex;
  }

  @Override
  public ZxPair<Boolean, String> isRuleSyntacticallyValid()
  {
    try
    {
      // Compiled without flags only to check syntax; the flags used in match do not change which
      // patterns compile.
      Pattern.compile( mRegex );
    }
    catch( PatternSyntaxException e )
    {
      return new ZxPair<Boolean, String>( false, e.getMessage() );
    }
    return new ZxPair<Boolean, String>( true, "" );
  }

  @Override
  public String toString()
  {
    return "[type = regex; rule = " + mRegex + "]";
  }
}
