/*
 * Walks the children of the Supported element until its END and collects the ones it recognises
 * into two sets, one of calendar constants and one of contact constants. The code page of each tag
 * decides which set it goes to. StrTags supplies the tag name; contact tags are first renamed
 * through contactFieldName. find then matches the name to an enum constant exactly. A repeated tag
 * adds nothing new, because sets keep one copy.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlTags;
import com.jalretia.mobile.v2.as.xml.StrTags;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the Supported element of a Sync collection: empty elements naming the calendar or contact
 * fields the device handles. Calendar fields are named as their tags, contact fields as
 * ContactCommandData names them (the body as notes). Fields the server does not track are
 * skipped.
 */
public class SyncSupportedParser
{
  public SupportedSync parse(ASWbxmlParser parser) throws IOException
  {
    Set<SupportedSync.SupportedCalendar> calendarFields = new HashSet<SupportedSync.SupportedCalendar>();
    Set<SupportedSync.SupportedContact> contactFields = new HashSet<SupportedSync.SupportedContact>();

    while( parser.hasNext() )
    {
      int tag = parser.next();
      // END closes the Supported element; stopping here leaves the parser on whatever follows it.
      if( tag == ASWbxmlParser.END )
      {
        break;
      }
      // The code page sits above the low byte of the tag; every page other than calendar is looked
      // up as a contact field.
      int codepage = tag >> 8;
      String tagName = StrTags.strTag(tag, codepage);
      if( codepage == ASWbxmlTags.NAMESPACE_CALENDAR )
      {
        SupportedSync.SupportedCalendar field = find(SupportedSync.SupportedCalendar.class, tagName);
        if( field != null )
        {
          calendarFields.add(field);
        }
      }
      else
      {
        SupportedSync.SupportedContact field = find(SupportedSync.SupportedContact.class, contactFieldName(tag, tagName));
        if( field != null )
        {
          contactFields.add(field);
        }
      }
    }
    return new SupportedSync(calendarFields, contactFields);
  }

  private static String contactFieldName(int tag, String tagName)
  {
    if( tag == ContactCommandData.BODY )
    {
      return "notes";
    }
    // A fresh ContactCommandData is given only this tag with an empty value, and the first key of
    // its field map is taken as the field name.
    ContactCommandData probe = new ContactCommandData();
    if( probe.hasTag(tag) )
    {
      probe.setField(tag, "");
      return probe.getFields().keySet().iterator().next();
    }
    return tagName;
  }

  private static <E extends Enum<E>> E find(Class<E> type, String name)
  {
    for( E constant : type.getEnumConstants() )
    {
      // Exact, case-sensitive match; when nothing matches, find returns null instead of throwing
      // as Enum.valueOf does.
      if( constant.name().equals(name) )
      {
        return constant;
      }
    }
    return null;
  }
}
