/*
 * Reads a JSON object into a JSONObject by putting every value straight into its private map. A
 * nested object recurses, and an array goes to JSONArrayDeserializer.instance. A scalar is stored
 * as the plain Java value the parser reports. The walk ends on END_OBJECT and fails on any other
 * stopping token.
 */
package com.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;

/**
 * Builds a JSONObject from a JSON object. The parser may be on START_OBJECT or on the first
 * FIELD_NAME; the method returns after the matching END_OBJECT.
 */
public class JSONObjectDeserializer extends StdDeserializer<JSONObject>
{
   /**
    * Stateless, so the module and every recursive call share this one object.
    */
   public final static JSONObjectDeserializer instance = new JSONObjectDeserializer();

   public JSONObjectDeserializer()
   {
      super(JSONObject.class);
   }

   @Override
   public JSONObject deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
   {
      JSONObject object = new JSONObject();
      JsonToken t = jp.getCurrentToken();
      // Skipping the opening token lets callers start either on START_OBJECT or on the first field
      // name; {} gives an empty JSONObject.
      if (t == JsonToken.START_OBJECT)
      {
         t = jp.nextToken();
      }
      for (; t == JsonToken.FIELD_NAME; t = jp.nextToken())
      {
         String name = jp.getCurrentName();
         // Steps onto the value; each case consumes it fully, so the loop's nextToken reaches the
         // next name or END_OBJECT.
         t = jp.nextToken();
         switch (t)
         {
            case START_ARRAY:
               object.getPrivateMap().put(name, JSONArrayDeserializer.instance.deserialize(jp, ctxt));
               break;
            case START_OBJECT:
               object.getPrivateMap().put(name, deserialize(jp, ctxt));
               break;
            case VALUE_STRING:
               object.getPrivateMap().put(name, jp.getText());
               break;
            case VALUE_NULL:
               object.getPrivateMap().put(name, null);
               break;
            case VALUE_TRUE:
               object.getPrivateMap().put(name, Boolean.TRUE);
               break;
            case VALUE_FALSE:
               object.getPrivateMap().put(name, Boolean.FALSE);
               break;
            case VALUE_NUMBER_INT:
            // Both number kinds share one case: the map holds the parser's Number unchanged, so 5
            // is stored as an Integer and a value too large for long is stored as a BigInteger,
            // unlike ContainerDeserializer, which narrows to Long.
            case VALUE_NUMBER_FLOAT:
               object.getPrivateMap().put(name, jp.getNumberValue());
               break;
            case VALUE_EMBEDDED_OBJECT:
               // Embedded objects, which only token sources carrying Java objects produce, are
               // stored as they are, where ContainerDeserializer rejects them.
               object.getPrivateMap().put(name, jp.getEmbeddedObject());
               break;
            default:
               throw ctxt.mappingException("Urecognized or unsupported JsonToken type: " + t);
         }
      }
      // Any stop other than END_OBJECT, such as a start on a token that was neither START_OBJECT
      // nor FIELD_NAME, fails the read.
      if (t != JsonToken.END_OBJECT)
      {
         throw ctxt.mappingException("Expected END_OBJECT, found " + t);
      }
      return object;
   }
}
