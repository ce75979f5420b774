/*
 * Turns an event's JSON text back into an Event, either directly or from the "event" string of a
 * stream's JSON, through one reader built at class load.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.mobile.v2.as.events.Event;

import java.io.IOException;

public class RemoteEventDecoder {

  private static final ObjectReader sJsonReader;

  public Event decode(ZELinkStream stream) throws IOException {
    return decode(stream.getJSON().getString("event"));
  }

  public Event decode(String jsonEvent) throws IOException {
    return sJsonReader.readValue(jsonEvent);
  }

  static {
    ObjectMapper om = new ObjectMapper();
    // Embedded class names are accepted only when they start with one of these two prefixes.
    om.activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
        .allowIfSubType("com.jalretia.")
        .allowIfSubType("java.util.")
        .build());

    sJsonReader = om.reader(Event.class);
  }
}
