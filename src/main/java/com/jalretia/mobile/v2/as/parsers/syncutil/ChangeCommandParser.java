/*
 * Reads the children of a sync change command, taking the server id as a string and handing the
 * application data element to ApplicationDataParser with the collection's item type. The result is
 * a SyncChangeCommand only when both were found; otherwise CommandParsingFailed is thrown.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;

import java.io.IOException;

public class ChangeCommandParser
{
  private static final int APPLICATION_DATA = 29;
  public static final int SERVER_ID = 13;
  private static final int CLASS = 16;

  private final ApplicationDataParser mApplicationDataParser;

  @Inject
  public ChangeCommandParser(
      ApplicationDataParser applicationDataParser
  )
  {
    mApplicationDataParser = applicationDataParser;
  }

  public CommandInSync parse(
      ASWbxmlParser parser,
      ItemType collectionType
  ) throws IOException
  {
    String serverId = null;
    ApplicationData data = null;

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

          // A repeated server id replaces the earlier one.
          case SERVER_ID:
          serverId = parser.readString();
        }
      }

      // Checked apart from the content test above, so application data goes to its parser whether
      // or not hasContent reports content.
      switch ( tag )
      {
        case APPLICATION_DATA:
          data = mApplicationDataParser.parse( parser, collectionType );
          break;
      }

    }
    if ( data != null && serverId != null )
    {
      return new SyncChangeCommand( serverId, data );
    }
    throw new CommandParsingFailed();
  }
}
