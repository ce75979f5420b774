/*
 * Builds rules by reflection from a type name and a text value; "and" and "or" take a
 * comma-separated list of type=value pairs, each built by a recursive call.
 */
package com.jalretia.mobile.easfilter.rules;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class FilterRuleFactory
{
  private final Map<String, Class<? extends FilterRule>> mFilterRuleClassMap;

  /**
   * Keys are matched exactly, with no lowercasing.
   */
  private static final String AND = "and";
  private static final String OR = "or";
  private static final String REGEX = "regex";
  private static final String CONTAINS = "contains";
  private static final String ACCOUNT = "account";

  public FilterRuleFactory()
  {
    mFilterRuleClassMap = new HashMap<String, Class<? extends FilterRule>>();
    mFilterRuleClassMap.put(AND, AndFilterRule.class);
    mFilterRuleClassMap.put(OR, OrFilterRule.class);
    mFilterRuleClassMap.put(REGEX, FilterRuleRegex.class);
    mFilterRuleClassMap.put(CONTAINS, FilterRuleContains.class);
    mFilterRuleClassMap.put(ACCOUNT, FilterRuleAccount.class);
  }

  public FilterRule buildFilterRule(String stringRule, String type) throws Exception
  {
    if(mFilterRuleClassMap.containsKey(type))
    {
      Class<? extends FilterRule> modeClass = mFilterRuleClassMap.get(type);
      if ( type.equals(AND) || type.equals(OR)) {
        Constructor<? extends FilterRule> constructor = modeClass.getDeclaredConstructor(FilterRule[].class);
        // E.g. type "and" with "contains=abc,regex=x.*" splits into two parts, each built
        // recursively, giving an AndFilterRule of a contains rule and a regex rule.
        String filterStrings[] = stringRule.split(",");
        FilterRule filterRuleList[] = new FilterRule[filterStrings.length];
        for (int i = 0; i < filterStrings.length; ++i) {
          String filterParts[] = filterStrings[i].split("=");
          // Each part needs an "="; without one, filterParts[1] throws
          // ArrayIndexOutOfBoundsException.
          filterRuleList[i] = buildFilterRule(filterParts[1], filterParts[0]);
        }
        // The array is wrapped in an Object array so newInstance passes it as the single varargs
        // argument instead of spreading it into separate arguments.
        Object passed[] = { filterRuleList };
        return constructor.newInstance(passed);
      } else {
        Constructor<? extends FilterRule> constructor = modeClass.getDeclaredConstructor( String.class );
        return constructor.newInstance(stringRule);
      }
    }
    else
    {
      // Unknown types fail with the accepted keys listed in the message.
      throw new InvalidParameterException("Invalid type "+type+". Valid modes: "+mFilterRuleClassMap.keySet());
    }
  }
}
