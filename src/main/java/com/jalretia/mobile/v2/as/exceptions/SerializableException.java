/*
 * Turns an exception into JSON tagged with its concrete class, so the same subclass can be rebuilt
 * from the text.
 */
package com.jalretia.mobile.v2.as.exceptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

/**
 * An exception that can be sent to another server as JSON naming its class and message
 * (remote authentication). The receiver reads it back as a SerializableException with default
 * typing, which works for subclasses with a single String constructor.
 */
@JsonIgnoreProperties(value = {"stackTrace", "cause", "localizedMessage", "suppressed"}, ignoreUnknown = true)
public abstract class SerializableException extends Exception
{
  private static final ObjectWriter sJsonWriter;

  // The validator lets type ids name only subtypes of SerializableException. Because this class is
  // abstract, OBJECT_AND_NON_CONCRETE adds the concrete class name to every write.
  static
  {
    ObjectMapper om = new ObjectMapper();
    om.activateDefaultTyping(
      BasicPolymorphicTypeValidator.builder().allowIfSubType(SerializableException.class).build(),
      ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE
    );
    // One writer shared by all calls; a Jackson ObjectWriter is immutable, so concurrent encode
    // calls can use it together.
    sJsonWriter = om.writerFor(SerializableException.class);
  }

  public SerializableException(String message)
  {
    super(message);
  }

  public String encode()
  {
    try
    {
      return sJsonWriter.writeValueAsString(this);
    }
    catch( Exception ex )
    {
      // Any serialization failure is rethrown as unchecked, so encode declares no exception.
      throw new RuntimeException("Unable to encode exception", ex);
    }
  }
}
