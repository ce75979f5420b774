/*
 * Reads an equality condition's child tags up to END and builds a SearchEqualTo from the last
 * LinkId and Value strings seen. Absent tags leave the "" defaults, so neither argument is null,
 * and other tags are skipped.
 */
package com.jalretia.mobile.v2.as.parsers;

import java.io.IOException;

public class SearchEqualToParser {
  private static final int LINK_ID = 0x1305;
  private static final int VALUE = 0xf12;

  public SearchEqualTo parse(ASWbxmlParser asWbxmlParser) throws IOException {
    String linkId = "";
    String value = "";

    while (asWbxmlParser.hasNext()) {
      int tagId = asWbxmlParser.next();
      if (tagId == ASWbxmlParser.END) {
        break;
      }
      switch (tagId) {
        case VALUE:
          value = asWbxmlParser.readString();
          break;
        case LINK_ID:
          linkId = asWbxmlParser.readString();
          break;
        default:
          break;
      }
    }
    return new SearchEqualTo(linkId, value);
  }
}
