/*
 * Turns calendar command data into a JSON string and back. It uses one reader and one writer,
 * built once when the class loads and shared by every instance. Both come from the same mapper
 * settings, so text from encode reads back through decode. Any Jackson failure is rethrown
 * unchecked.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;

import java.io.IOException;

public class CalendarDataEncoderDecode implements EncoderDecoder<CalendarCommandData> {

  private static final ObjectReader sJsonReader;
  private static final ObjectWriter sJsonWriter;

  public CalendarDataEncoderDecode() {}

  static {
    final ObjectMapper om = new ObjectMapper();
    // The JSON names the class of each list; only the lists the calendar parsers build are read.
    om.activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
        .allowIfSubType("java.util.ArrayList")
        .allowIfSubType("java.util.LinkedList")
        .allowIfSubType("java.util.Collections$EmptyList")
        .allowIfSubType("java.util.Collections$SingletonList")
        .build());
    // The reader and writer fix the mapper's settings when they are made, so typing must be turned
    // on before these two calls.
    sJsonReader = om.reader(CalendarCommandData.class);
    sJsonWriter = om.writer();
  }

  @Override
  public CalendarCommandData decode(String data) {
    try {
      return sJsonReader.readValue(data);
    } catch (IOException e) {
      // Malformed JSON, or a list class the validator does not allow, fails here and reaches the
      // caller as a RuntimeException wrapping the IOException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public String encode(CalendarCommandData calendarCommandData) {
    try {
      return sJsonWriter.writeValueAsString(calendarCommandData);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
