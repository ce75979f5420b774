/*
 * Reads one delete element and returns a SyncDeleteCommand for the server id found in it.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;

import java.io.IOException;

public class DeleteCommandParser {
  public CommandInSync parse(ASWbxmlParser parser) throws IOException {
    // Stays null if no server id with content appears; a repeated one overwrites the earlier.
    String serverID = null;
    while (parser.hasNext()) {
      int tag = parser.next();
      // end of element
      if(tag == 1){
        break;
      }
      if(!parser.hasContent()){
        continue;
      }

      switch (tag){
        // server id
        case 13:
          serverID = parser.readString();
          break;
      }
    }
    return new SyncDeleteCommand(serverID);
  }
}
