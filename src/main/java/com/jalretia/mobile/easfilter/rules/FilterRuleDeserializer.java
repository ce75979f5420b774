/*
 * Turns one JSON rule string into a FilterRule through Jackson, first rewriting class names from
 * the older package to the rules package.
 */
package com.jalretia.mobile.easfilter.rules;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.jalretia.lib.json.JSONException;

import java.io.IOException;

public class FilterRuleDeserializer
{
  private final String mFilterJsonString;

  public FilterRuleDeserializer( String filterJsonString )
  {
    mFilterJsonString = filterJsonString;
  }

  /**
   * ObjectReader is immutable, so one static instance serves all calls; the "class" property in
   * the JSON picks the concrete rule type.
   */
  private static final ObjectReader sJsonReader = new ObjectMapper().reader( FilterRule.class );

  public FilterRule fromJSONString() throws JSONException
  {
    try
    {
      // Conversion runs before parsing so old class names resolve to the classes in this package.
      String converted = convertLegacyClasses( mFilterJsonString );

      FilterRule filterRule = sJsonReader.readValue( converted );

      return filterRule;
    }
    catch( IOException e )
    {
      // Jackson parse and mapping errors are IOExceptions and surface as IllegalArgumentException,
      // not as the declared JSONException.
      throw new IllegalArgumentException( "Corrupted rule json string: " + e.getMessage() );
    }
  }

  private String convertLegacyClasses( String jsonFilter )
  {
    // Only strings with no class in the rules package are rewritten, e.g.
    // "com.jalretia.mobile.easfilter.FilterRuleRegex" becomes
    // "com.jalretia.mobile.easfilter.rules.FilterRuleRegex".
    if( !jsonFilter.contains("com.jalretia.mobile.easfilter.rules") )
    {
      return jsonFilter.replace( "com.jalretia.mobile.easfilter.", "com.jalretia.mobile.easfilter.rules." );
    }
    return jsonFilter;
  }
}
