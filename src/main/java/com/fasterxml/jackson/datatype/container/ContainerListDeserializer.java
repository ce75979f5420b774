/*
 * Builds a ContainerList from a JSON array by reading tokens from the one after START_ARRAY up to
 * the matching END_ARRAY, mapping each scalar token to a Java value. Nested arrays recurse into
 * this method, and nested objects go to ContainerDeserializer.instance. Both work on the same
 * parser, so each nested call consumes its own tokens and the loop resumes at the next element.
 */
package com.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListImpl;

import java.io.IOException;

public class ContainerListDeserializer extends StdDeserializer<ContainerList>
{
   public static final ContainerListDeserializer instance = new ContainerListDeserializer();

   public ContainerListDeserializer()
   {
      super(ContainerList.class);
   }

   @Override
   public ContainerList deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
   {
      // The anonymous subclass supplies getType, which throws UnsupportedOperationException, so
      // callers of the returned list must not ask it for a type.
      ContainerList list = new ContainerListImpl()
      {
         @Override
         public String getType()
         {
            throw new UnsupportedOperationException();
         }
      };
      JsonToken t;
      // The loop stops only on this array's own END_ARRAY, because the recursive calls have
      // already consumed the END tokens of nested arrays and objects.
      while((t = jp.nextToken()) != JsonToken.END_ARRAY)
      {
         switch(t)
         {
            case START_ARRAY:
               // The recursive call reads the nested array through its END_ARRAY, so the next
               // token the outer loop sees is the following sibling.
               list.add(deserialize(jp, ctxt));
               break;
            case START_OBJECT:
               list.add(ContainerDeserializer.instance.deserialize(jp, ctxt));
               break;
            case VALUE_STRING:
               list.add(jp.getText());
               break;
            case VALUE_NULL:
               list.add(null);
               break;
            case VALUE_TRUE:
               list.add(Boolean.TRUE);
               break;
            case VALUE_FALSE:
               list.add(Boolean.FALSE);
               break;
            case VALUE_NUMBER_INT:
               // Every integer element is converted with longValue and stored as a Long.
               list.add(jp.getNumberValue().longValue());
               break;
            case VALUE_NUMBER_FLOAT:
               // Floating values keep the Number subtype the parser reports, unlike integers.
               list.add(jp.getNumberValue());
               break;
            case VALUE_EMBEDDED_OBJECT:
               // Embedded objects are rejected, whereas JSONArrayDeserializer appends them
               // unchanged.
               throw ctxt.mappingException("Object embedded in a ContainerList - not supported");
            default:
               throw ctxt.mappingException("Urecognized or unsupported JsonToken type: " + t);
         }
      }
      return list;
   }

}
