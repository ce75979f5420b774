/*
 * Builds a JSONArray from a JSON array in the token stream, starting with the token after
 * START_ARRAY and stopping at its matching END_ARRAY. Nested arrays recurse into this method, and
 * nested objects go to JSONObjectDeserializer.instance. Each nested call consumes its own tokens
 * on the shared parser, so the loop resumes at the next element of this array.
 */
package com.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;

public class JSONArrayDeserializer extends StdDeserializer<JSONArray>
{
   public final static JSONArrayDeserializer instance = new JSONArrayDeserializer();

   public JSONArrayDeserializer()
   {
      super(JSONArray.class);
   }

   @Override
   public JSONArray deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
   {
      JSONArray array = new JSONArray();
      JsonToken t;
      // Nested END_ARRAY tokens are consumed inside the recursive calls, so this test matches only
      // the END_ARRAY that closes this array.
      while((t = jp.nextToken()) != JsonToken.END_ARRAY)
      {
         switch(t)
         {
            case START_ARRAY:
               array.put(deserialize(jp, ctxt));
               break;
            case START_OBJECT:
               array.put(JSONObjectDeserializer.instance.deserialize(jp, ctxt));
               break;
            case VALUE_STRING:
               array.put(jp.getText());
               break;
            case VALUE_NULL:
               // The cast picks the put overload that takes a JSONObject, so a JSON null is
               // appended as a null element.
               array.put((JSONObject) null);
               break;
            case VALUE_TRUE:
               array.put(Boolean.TRUE);
               break;
            case VALUE_FALSE:
               array.put(Boolean.FALSE);
               break;
            case VALUE_NUMBER_INT:
               // Unlike ContainerListDeserializer, integers keep the parser's Number subtype
               // instead of being converted to Long.
               array.put(jp.getNumberValue());
               break;
            case VALUE_NUMBER_FLOAT:
               array.put(jp.getNumberValue());
               break;
            case VALUE_EMBEDDED_OBJECT:
               // Embedded objects are appended unchanged instead of being rejected as in
               // ContainerListDeserializer.
               array.put(jp.getEmbeddedObject());
               break;
            default:
               throw ctxt.mappingException("Urecognized or unsupported JsonToken type: " + t);
         }
      }
      return array;
   }

}
