package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.ItemType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for a Folders tag list. Folders XML structure:
 * <Folders>
 *  <Folder>
 *    <Id></Id>
 *    <Class></Class>
 *  </Folder>
 * </Folders>
 */
public class FoldersParser {
  private static final int TAG_FOLDER = 0xD0A;
  private static final int TAG_CLASS = 0xD0C;
  private static final int TAG_ID = 0xD0B;

  /**
   * Get the folders data
   *
   * @param asWbxmlParser parser for as wbxml format
   * @return list of folder objects
   * @throws IOException
   */
  public List<FolderInfo> getFoldersInfo(ASWbxmlParser asWbxmlParser) throws IOException {
    // The list keeps document order. It is empty when no Folder tag comes before tag 1 or the end
    // of input.
    List<FolderInfo> folderInfos = new ArrayList<>();
    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();
      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }
      switch (tag) {
        case TAG_FOLDER:
          // parseFolderInfo consumes tags up to and including the next tag 1 before this loop
          // resumes.
          folderInfos.add(parseFolderInfo(asWbxmlParser));
          break;
      }
    }
    return folderInfos;
  }

  /**
   * Get info about a folder
   *
   * @param asWbxmlParser parser for as wbxml format
   * @return a folder object
   * @throws IOException
   */
  private FolderInfo parseFolderInfo(ASWbxmlParser asWbxmlParser) throws IOException {
    // Id and class stay null when their tags are missing. A FolderInfo is still built.
    String folderId = null;
    ItemType folderClass = null;
    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();
      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }
      switch (tag) {
        case TAG_ID:
          folderId = asWbxmlParser.readString();
          break;
        case TAG_CLASS:
          folderClass = ItemType.fromString(asWbxmlParser.readString());
          break;

      }
    }
    return new FolderInfo(folderId, folderClass);
  }
}
