/*
 * Immutable name/value pair read from JSON through its constructor.
 */
package com.jalretia.mobile.v2.as.events.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One property of a contact found in the global address list by a Search.
 */
public class SearchGalProperty
{
  /**
   * The tag names a property can carry; a JSON name must match one of these constants exactly,
   * because Jackson reads enums by name.
   */
  public enum GalContactTags
  {
    DisplayName,
    Phone,
    Office,
    Title,
    Company,
    Alias,
    FirstName,
    LastName,
    HomePhone,
    MobilePhone,
    EmailAddress,
    EmailAlias
  }

  private final GalContactTags mName;
  private final String         mValue;

  /**
   * Jackson maps the JSON keys name and value onto these parameters.
   */
  @JsonCreator
  public SearchGalProperty(@JsonProperty("name") GalContactTags name, @JsonProperty("value") String value)
  {
    mName = name;
    mValue = value;
  }

  public GalContactTags getName()
  {
    return mName;
  }

  public String getValue()
  {
    return mValue;
  }
}
