/*
 * Turns a JSON object into a Container one field at a time, mapping each token kind to a typed put
 * on the container. A nested object recurses into deserialize. An array goes to
 * ContainerListDeserializer.instance, which returns after consuming the array. The loop stops on
 * the first token that is not a field name, which must be END_OBJECT, and the parser is left on
 * that token.
 */
package com.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.io.IOException;

/**
 * Builds a Container from a JSON object. The parser may be on START_OBJECT or on the first
 * FIELD_NAME; the method returns after the matching END_OBJECT. Whole numbers are stored as Long.
 */
public class ContainerDeserializer extends StdDeserializer<Container>
{
   /**
    * Holds no state, so this one object serves ContainerModule and every recursive call for nested
    * objects.
    */
   public static final ContainerDeserializer instance = new ContainerDeserializer();

   public ContainerDeserializer()
   {
      super(Container.class);
   }

   @Override
   public Container deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
   {
      Container container = new ContainerImpl();
      // Stepping past START_OBJECT lets one loop serve both a caller on the opening brace and one
      // already past it; an empty object {} moves straight to END_OBJECT and returns an empty
      // Container.
      JsonToken t = jp.getCurrentToken();
      if (t == JsonToken.START_OBJECT)
      {
         t = jp.nextToken();
      }
      for (; t == JsonToken.FIELD_NAME; t = jp.nextToken())
      {
         String name = jp.getCurrentName();
         // Moves from the name to its value; each case consumes that value, or the whole nested
         // structure, so the loop's nextToken lands on the next field name or on END_OBJECT.
         t = jp.nextToken();
         switch (t)
         {
            case START_ARRAY:
               container.putList(name, ContainerListDeserializer.instance.deserialize(jp, ctxt));
               break;
            case START_OBJECT:
               container.putContainer(name, deserialize(jp, ctxt));
               break;
            case VALUE_STRING:
               container.putString(name, jp.getText());
               break;
            case VALUE_NULL:
               // Null goes straight into the private map, so the key is kept with a null value
               // rather than dropped.
               container.getPrivateMap().put(name, null);
               break;
            case VALUE_TRUE:
               container.putBoolean(name, true);
               break;
            case VALUE_FALSE:
               container.putBoolean(name, false);
               break;
            case VALUE_NUMBER_INT:
               // Whole numbers are narrowed to long; a value beyond the long range arrives as a
               // BigInteger, whose longValue keeps only its low 64 bits.
               container.putLong(name, jp.getNumberValue().longValue());
               break;
            case VALUE_NUMBER_FLOAT:
               // Fractional numbers keep the Number type the parser reports, such as Double or
               // BigDecimal depending on its settings, and are not converted.
               container.getPrivateMap().put(name, jp.getNumberValue());
               break;
            case VALUE_EMBEDDED_OBJECT:
               throw ctxt.mappingException("Object embedded in a Container - not supported");
            default:
               throw ctxt.mappingException("Urecognized or unsupported JsonToken type: " + t);
         }
      }
      // Reached when the loop stops on something other than a field name, for example when the
      // call began on a token that is neither START_OBJECT nor FIELD_NAME.
      if (t != JsonToken.END_OBJECT)
      {
         throw ctxt.mappingException("Expected END_OBJECT, found " + t);
      }
      return container;
   }
}
