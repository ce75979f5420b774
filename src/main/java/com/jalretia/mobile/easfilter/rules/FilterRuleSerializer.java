/*
 * Writes one FilterRule as JSON text through a shared Jackson writer, including the "class" type
 * property.
 */
package com.jalretia.mobile.easfilter.rules;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalretia.lib.log.ZELog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FilterRuleSerializer
{
  private final FilterRule mFilterRule;

  public FilterRuleSerializer( FilterRule filterRule )
  {
    mFilterRule = filterRule;
  }

  /**
   * ObjectWriter is immutable, so one static instance is shared by all calls.
   */
  private static final ObjectWriter sJsonWriter = new ObjectMapper().writer();

  public String toJSONString()
  {
    OutputStream out = new ByteArrayOutputStream();
    try
    {
      sJsonWriter.writeValue( out, mFilterRule );
    }
    catch( IOException e )
    {
      ZELog.chat.warn( "Cannot serialize FilterRule: " + mFilterRule.toString() );
    }
    // After an IOException a warning is logged and whatever bytes were written, possibly none, are
    // returned, decoded with the platform charset.
    return out.toString();
  }
}
