/*
 * Reads one fetch element and returns a SyncFetchCommand for its server id, failing when none is
 * present.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;

import java.io.IOException;

public class FetchCommandParser{

  public static int FETCH = 0xA;

  public static int FILE_REFERENCE = 4362;

  public CommandInSync parse(ASWbxmlParser parser) throws IOException {
    SyncFetchCommand fc = null;
    while(parser.hasNext()){
      int tag = parser.next();
      // end of element
      if(tag == 1){
        break;
      }
      if(!parser.hasContent()){
        continue;
      }
      // server id
      if(tag == 13){
        // A later server id replaces the command built from an earlier one.
        fc = new SyncFetchCommand(parser.readString());
      }

    }
    // Without a server id that has content there is nothing to fetch, so parsing fails with
    // CommandParsingFailed.
    if(fc == null){
      throw new CommandParsingFailed();
    }
    return fc;
  }
}
