/*
 * Lets Jackson turn a JSON string into an EasVersion by passing the text straight to the
 * EasVersion constructor, with no checks of its own.
 */
package com.jalretia.mobile.v2.engine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.jalretia.mobile.easfilter.EasVersion;

import java.io.IOException;

public class EasVersionDeserializer extends FromStringDeserializer<EasVersion>
{
  /**
   * A shared instance that can be registered wherever a deserializer for EasVersion is needed.
   */
  public static JsonDeserializer<? extends EasVersion> instance = new EasVersionDeserializer();

  protected EasVersionDeserializer()
  {
    super(EasVersion.class);
  }

  @Override
  protected EasVersion _deserialize(String value, DeserializationContext ctxt)
      throws IOException, JsonProcessingException
  {
    return new EasVersion(value);
  }
}
