/*
 * Common contract for all events: encode hands the event to an Encoder together with an AsWriter.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.io.Serializable;

/**
 * Jackson writes the fully qualified class name into a "class" property, so reading JSON as Event
 * restores the concrete subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "class")
public interface Event extends Serializable {
  public void encode(AsWriter asWriter, Encoder encoder) throws IOException;
}
