/*
 * Looks up text by property key in the given Properties and returns "[...]" for any missing key.
 */
package com.jalretia.lib;

import java.util.Properties;

public class Localizer
{
  private final Properties mProperties;

  public Localizer( Properties properties )
  {
    this.mProperties = properties;
  }

  public String text( String property )
  {
    return mProperties.getProperty( property, "[...]" );
  }
}
