/*
 * Turns contact command data into a JSON string and back, with the same single reader and writer
 * per class. The type check here allows only HashMap where the JSON names a class. Errors from
 * either direction are rethrown unchecked.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;

import java.io.IOException;

public class ContactDataEncoderDecoder implements EncoderDecoder<ContactCommandData> {

  private static final ObjectReader sJsonReader;
  private static final ObjectWriter sJsonWriter;

  public ContactDataEncoderDecoder() {
  }

  static {
    final ObjectMapper om = new ObjectMapper();
    // The JSON names the class of the field map; only the map a contact holds is read.
    om.activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
        .allowIfSubType("java.util.HashMap")
        .build());
    // Bound to ContactCommandData, so readValue returns that type without a cast; Jackson readers
    // and writers are immutable and can be shared across threads.
    sJsonReader = om.reader(ContactCommandData.class);
    sJsonWriter = om.writer();
  }

  @Override
  public ContactCommandData decode(String data) {
    try {
      return sJsonReader.readValue(data);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String encode(ContactCommandData contactCommandData) {
    try {
      return sJsonWriter.writeValueAsString(contactCommandData);
    } catch (JsonProcessingException e) {
      // A value Jackson cannot serialize ends here instead of returning a partial string.
      throw new RuntimeException(e);
    }
  }
}
