/*
 * Disjunction of child rules: a match needs any one child to match, with children taken from a
 * varargs array or from the JSON array string in the "rule" property.
 */
package com.jalretia.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;

public class OrFilterRule extends CompositeFilterRule
{
  private static final String OR_STRING = " OR ";

  private List<FilterRule> mFilterRules = new ArrayList<FilterRule>( 16 );

  public OrFilterRule( @NotNull FilterRule... filterRules )
  {
    // Arrays.asList keeps a fixed-size view over the caller's array, replacing the initial list.
    mFilterRules = Arrays.asList( filterRules );
  }

  /**
   * Jackson calls this with the bracketed JSON that getRule in CompositeFilterRule writes.
   */
  @JsonCreator
  protected OrFilterRule( @JsonProperty("rule") @NotNull String rules )
  {
    mFilterRules = super.filterRuleListFromString( rules );
  }

  @Override
  public boolean match( Account account, String userAgent )
  {
    // Returns true at the first matching child; with no children the result is false.
    for( FilterRule filterRule : this )
    {
      if( filterRule.match( account, userAgent ) )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    OrFilterRule that = (OrFilterRule) o;

    // Order matters: the same children in another order make unequal rules.
    if( !mFilterRules.equals( that.mFilterRules ) )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    return mFilterRules.hashCode();
  }

  @Override
  @JsonIgnore
  public String getCompositionType()
  {
    // Also the separator in toString; @JsonIgnore keeps it out of the serialized JSON.
    return OR_STRING;
  }

  @Override
  public Iterator<FilterRule> iterator()
  {
    return mFilterRules.iterator();
  }
}
