/*
 * Reads a WBXML FolderUpdate request from the stream and builds a FolderUpdateCommand from it. The
 * loop walks tags until it meets tag 1 or the input runs out. Sync key, parent id and display name
 * start as empty Optionals and are set only when their tag appears with content. The server id is
 * required: without it parsing fails with CommandParsingFailed.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.FolderUpdateCommand;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.IOException;
import java.io.InputStream;

public class FolderUpdateParser implements Parser {

  /**
   * All parsing state lives in local variables of parse, so this one shared instance holds nothing
   * between calls.
   */
  public static final Parser sInstance = new FolderUpdateParser();

  private static final int TAG_FOLDER_UPDATE = 0x715;
  private static final int TAG_DISPLAYNAME = 0x707;
  private static final int TAG_SYNCKEY = 0x712;
  private static final int TAG_SERVERID = 0x708;
  private static final int TAG_PARENTID = 0x709;

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {

    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);

    Optional<String> syncKey = new Optional<>();
    String serverId = null;
    Optional<String> parentId = new Optional<>();
    Optional<String> displayName = new Optional<>();

    // Called after setInput and before the tag loop, the same order every stream-owning parser
    // here follows.
    asWbxmlParser.readHeader();

    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();

      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }

      // Empty tags are skipped, so an empty ServerId leaves serverId null and leads to the failure
      // below.
      if (asWbxmlParser.hasContent()) {
        switch (tag) {
          case TAG_SYNCKEY:
            // If a tag repeats, the later value overwrites the earlier one.
            syncKey = new Optional<>(asWbxmlParser.readString());
            break;
          case TAG_SERVERID:
            serverId = asWbxmlParser.readString();
            break;
          case TAG_PARENTID:
            parentId = new Optional<>(asWbxmlParser.readString());
            break;
          case TAG_DISPLAYNAME:
            displayName = new Optional<>(asWbxmlParser.readString());
            break;
        }
      }
    }

    if (serverId == null) {
      throw new CommandParsingFailed();
    }

    return new FolderUpdateCommand(syncKey, serverId, parentId, displayName);
  }
}
