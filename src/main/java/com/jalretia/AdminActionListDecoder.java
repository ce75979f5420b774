/*
 * Converts a JSONArray whose elements hold JSON text into a list of ZxAdminAction objects. Each
 * element is parsed with a shared Jackson reader bound to that type. The result keeps the array's
 * order, and an element that fails to parse ends decode with an IOException.
 */
package com.jalretia;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.lib.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdminActionListDecoder
{
   private final JSONArray mActionArray;

   /**
    * Jackson's ObjectReader is immutable, so one static instance can be shared by all decoders.
    */
   private final static ObjectReader sJsonReader = new ObjectMapper().reader(ZxAdminAction.class);

   public AdminActionListDecoder(JSONArray actionArray)
   {
      mActionArray = actionArray;
   }

   public List<ZxAdminAction> decode() throws IOException
   {
      List<ZxAdminAction> list = new ArrayList<ZxAdminAction>();

      final int size = mActionArray.length();
      for(int n = 0; n < size; n++)
      {
         // Each element is read as a string and parsed as a separate JSON document.
         String jsonAction = mActionArray.getString(n);
         ZxAdminAction action = sJsonReader.readValue(jsonAction);
         list.add(action);
      }
      return list;
   }

}
