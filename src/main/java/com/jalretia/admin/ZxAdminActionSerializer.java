/*
 * Writes a ZxAdminAction as one flat JSON object, using the same keys its @JsonCreator constructor
 * reads back.
 */
package com.jalretia.admin;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ZxAdminActionSerializer extends JsonSerializer<ZxAdminAction> {

  @Override
  public void serialize(
      ZxAdminAction zxAdminAction,
      JsonGenerator jsonGenerator,
      SerializerProvider serializerProvider
  ) throws IOException, JsonProcessingException {
    // Fields are written in a fixed order between the start and end of the object, and none are
    // skipped, even when they are null.
    jsonGenerator.writeStartObject();
    jsonGenerator.writeStringField("admin", zxAdminAction.mAdmin);
    jsonGenerator.writeStringField("action", zxAdminAction.mAction);
    // Unboxes mOutcome; both constructors set it from a primitive, so it holds a value.
    jsonGenerator.writeBooleanField("outcome", zxAdminAction.mOutcome);
    jsonGenerator.writeStringField("clientip", zxAdminAction.clientIP);
    jsonGenerator.writeNumberField("timestamp", zxAdminAction.mTimeStamp);
    // Jackson picks the serializer for the map at run time, so the result is a nested object of
    // string pairs, or JSON null if the map is null.
    jsonGenerator.writeObjectField("info", zxAdminAction.mActionInfo);
    jsonGenerator.writeEndObject();
  }

  /**
   * Names ZxAdminAction as the type this serializer handles, for use when it is registered without
   * a type argument.
   */
  @Override
  public Class<ZxAdminAction> handledType() {
    return ZxAdminAction.class;
  }
}
