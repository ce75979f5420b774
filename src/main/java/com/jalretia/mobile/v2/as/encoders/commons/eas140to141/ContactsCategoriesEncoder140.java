/*
 * Writes contact categories as a container holding a category tag, and toString gives only the
 * simple class name.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.ContactsCategoriesEncoder;

import java.io.IOException;
import java.util.List;

public class ContactsCategoriesEncoder140 implements ContactsCategoriesEncoder
{
  private static final int TAG_CATEGORIES = 0x0115;
  private static final int TAG_CATEGORY = 0x0116;

  @Override
  public void encode( AsWriter asWriter, List< String > categories ) throws IOException
  {
    asWriter.writeTagWithContent( TAG_CATEGORIES );
    // The whole list goes to a single writeTagWithContent call, not one call per entry; the
    // container is opened and closed even when the list is empty.
    asWriter.writeTagWithContent( TAG_CATEGORY, categories );
    asWriter.writeEndTag();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }

}
