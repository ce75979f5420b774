/*
 * Converts TaskCommandData to and from JSON with one Jackson reader and writer, built once in the
 * static block and shared by every instance; both methods rethrow checked failures as
 * RuntimeException.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;

import java.io.IOException;

public class TaskDataEncoderDecoder implements EncoderDecoder<TaskCommandData>
{
  /**
   * Jackson readers and writers are immutable, so these shared statics may be used from several
   * threads.
   */
  private static final ObjectReader sJsonReader;
  private static final ObjectWriter sJsonWriter;

  static
  {
    ObjectMapper om = new ObjectMapper();
    // The JSON names the class of the categories list; only the lists a task holds are read.
    om.activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
      .allowIfSubType("java.util.ArrayList")
      .allowIfSubType("java.util.Collections$EmptyList")
      .build());
    // Binding the reader to TaskCommandData lets decode parse without naming a target type.
    sJsonReader = om.reader(TaskCommandData.class);
    sJsonWriter = om.writer();
  }

  @Override
  public TaskCommandData decode(final String message)
  {
    try
    {
      return sJsonReader.readValue(message);
    }
    catch(IOException e)
    {
      // The cause is kept, so the original parse error stays visible to callers.
      throw new RuntimeException(e);
    }
  }

  @Override
  public String encode(final TaskCommandData commandData)
  {
    try
    {
      return sJsonWriter.writeValueAsString(commandData);
    }
    catch(JsonProcessingException e)
    {
      throw new RuntimeException(e);
    }
  }
}
