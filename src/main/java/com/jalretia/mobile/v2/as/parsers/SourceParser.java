/*
 * Reads a Source element's children up to END into a SourceData. A LongId, when present, takes
 * precedence and the other ids are dropped. Otherwise the folder, item and instance ids are passed
 * as read, each null if absent.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.commands.types.SourceData;

import java.io.IOException;

public class SourceParser {
  private static final int TAG_FOLDERID = 0x150C;
  private static final int TAG_ITEMID = 0x150D;
  private static final int TAG_INSTANCEID = 0x150F;
  private static final int TAG_LONGID = 0x150E;

  public SourceData parse(ASWbxmlParser asWbxmlParser) throws IOException {
    String folderId = null;
    String itemId = null;
    String instanceId = null;
    String longId = null;
    while (asWbxmlParser.hasNext()) {
      int tagId = asWbxmlParser.next();
      if (tagId == ASWbxmlParser.END) {
        break;
      }
      switch (tagId) {
        case TAG_FOLDERID:
          folderId = asWbxmlParser.readString();
          break;
        case TAG_ITEMID:
          itemId = asWbxmlParser.readString();
          break;
        case TAG_LONGID:
          longId = asWbxmlParser.readString();
          break;
        case TAG_INSTANCEID:
          instanceId = asWbxmlParser.readString();
          break;
        default:
          break;
      }
    }
    // Example: LongId "L1" together with ItemId "5" yields SourceData("L1"), and the item id is
    // discarded.
    if (longId != null) {
      return new SourceData(longId);
    }
    return new SourceData(folderId, itemId, instanceId);
  }
}
