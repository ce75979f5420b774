/*
 * Decides from an account and a user agent whether a rule matches; Jackson writes the concrete
 * class name to a "class" property and uses it to pick the subtype when reading.
 */
package com.jalretia.mobile.easfilter.rules;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jalretia.lib.ZxPair;

import org.openzal.zal.Account;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "class")
public interface FilterRule
{
  boolean match( Account account, String userAgent );

  String getRule();

  public ZxPair<Boolean, String> isRuleSyntacticallyValid();
}
