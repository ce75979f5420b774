/*
 * Converts MailCommandData to and from JSON text with Jackson, using a static reader and writer
 * built once and shared by all instances. Unlike the calendar and contact converters, it does not
 * implement EncoderDecoder, so it cannot be used where that interface is expected. Jackson
 * failures are rethrown wrapped in RuntimeException.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;

import java.io.IOException;

public class MailDataEncoderDecoder {

    private static final ObjectReader sJsonReader;
    private static final ObjectWriter sJsonWriter;

    static {
        final ObjectMapper om = new ObjectMapper();
        om.enableDefaultTyping();
        // The reader is bound to MailCommandData, so decode needs no cast.
        sJsonReader = om.reader(MailCommandData.class);
        sJsonWriter = om.writer();
    }

    public MailCommandData decode(String data) {
        try {
            return sJsonReader.readValue(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String encode(MailCommandData mailCommandData) {
        try {
            return sJsonWriter.writeValueAsString(mailCommandData);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
