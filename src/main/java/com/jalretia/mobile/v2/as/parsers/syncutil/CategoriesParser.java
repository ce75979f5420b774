/*
 * Collects the text of category elements inside a categories element into a list, in document
 * order and keeping duplicates, stopping at the end token.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CategoriesParser
{
  /**
   * Each item class has its own category tag code; parse accepts all five, so one parser serves
   * calendar, email, note, contact and task items.
   */
  public static final int CALENDAR_CATEGORY = 1039;
  public static final int EMAIL_CATEGORY = 540;
  public static final int NOTE_CATEGORY = 5897;
  public static final int CONTACT_CATEGORY = 278;
  public static final int TASK_CATEGORY = 2313;

  public List<String> parse(
      ASWbxmlParser parser
  ) throws IOException
  {
    List<String> listCalendarCategories = new ArrayList<>();

    while ( parser.hasNext() )
    {
      int tag = parser.next();

      // 1 is the end-of-element token
      if ( tag == 1 )
      {
        break;
      }

      if ( parser.hasContent() )
      {
        switch ( tag )
        {
          case CALENDAR_CATEGORY:
          case TASK_CATEGORY:
          case NOTE_CATEGORY:
          case EMAIL_CATEGORY:
          case CONTACT_CATEGORY:
            listCalendarCategories.add( parser.readString() );
            break;
        }
      }
    }

    return listCalendarCategories;
  }
}
