/*
 * Adds only deserializers, using the shared JSONObject and JSONArray instances, and reports an
 * unknown version because it has no version source of its own.
 */
package com.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

/**
 * Lets Jackson read JSONObject and JSONArray. Writing needs nothing extra: they are a Map and a
 * List.
 */
public class JsonOrgModule extends SimpleModule
{
   private static final long serialVersionUID = 1L;

   public JsonOrgModule()
   {
      super("JsonOrgModule", Version.unknownVersion());
      addDeserializer(JSONObject.class, JSONObjectDeserializer.instance);
      addDeserializer(JSONArray.class, JSONArrayDeserializer.instance);
   }
}
