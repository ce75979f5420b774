/*
 * Writes a list of categories as one container tag holding a category tag for each entry, in list
 * order.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.CategoriesEncoder;

import java.io.IOException;
import java.util.List;

public class CategoriesEncoder140 implements CategoriesEncoder
{
  private static final int TAG_CATEGORIES = 0x021B;
  private static final int TAG_CATEGORY = 0x021C;

  @Override
  public void encode( AsWriter writer, List< String> categories ) throws IOException
  {
    // An empty list writes nothing, not even an empty container; a null list throws
    // NullPointerException here.
    if(!categories.isEmpty())
    {
      writer.writeTagWithContent( TAG_CATEGORIES );
      for( String category : categories )
      {
        writer.writeTagWithContent( TAG_CATEGORY, category );
      }
      writer.writeEndTag();
    }
  }

}
