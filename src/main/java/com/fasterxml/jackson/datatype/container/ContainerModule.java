/*
 * Registers with Jackson a reader and a writer for both Container and ContainerList. Reading uses
 * the shared deserializer instances. Writing walks each value's contents and hands every element
 * back to the provider, so nested Containers and lists come through these serializers again. The
 * module's version comes from ModuleVersion.instance.
 */
package com.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerList;

import java.io.IOException;
import java.util.Map;

/**
 * Lets Jackson read and write Container (as a JSON object) and ContainerList (as a JSON array).
 */
public class ContainerModule extends SimpleModule
{
   private static final long serialVersionUID = 1L;

   public ContainerModule()
   {
      super("ContainerModule", ModuleVersion.instance.version());
      addDeserializer(Container.class, ContainerDeserializer.instance);
      addDeserializer(ContainerList.class, ContainerListDeserializer.instance);
      addSerializer(Container.class, new ContainerSerializer());
      addSerializer(ContainerList.class, new ContainerListSerializer());
   }

   /**
    * Writes a Container as a JSON object whose fields follow the iteration order of its private
    * map.
    */
   static class ContainerSerializer extends StdSerializer<Container>
   {
      ContainerSerializer()
      {
         super(Container.class);
      }

      @Override
      public void serialize(Container value, JsonGenerator gen, SerializerProvider provider) throws IOException
      {
         gen.writeStartObject();
         for (Map.Entry<String, Object> entry : value.getPrivateMap().entrySet())
         {
            gen.writeFieldName(entry.getKey());
            // The provider chooses a serializer by each value's runtime type and writes a null
            // value as JSON null, so nothing in the map is skipped.
            provider.defaultSerializeValue(entry.getValue(), gen);
         }
         gen.writeEndObject();
      }
   }

   @SuppressWarnings("rawtypes")
   static class ContainerListSerializer extends StdSerializer<ContainerList>
   {
      ContainerListSerializer()
      {
         super(ContainerList.class);
      }

      @Override
      public void serialize(ContainerList value, JsonGenerator gen, SerializerProvider provider) throws IOException
      {
         gen.writeStartArray();
         // The cast is needed because ContainerList is handled here as a raw type; items are
         // written in the list's iteration order, each through the provider as above.
         for (Object item : (Iterable<?>) value)
         {
            provider.defaultSerializeValue(item, gen);
         }
         gen.writeEndArray();
      }
   }
}
