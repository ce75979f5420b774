/*
 * Parses an ItemOperations request into an ItemOperationsCommand holding three lists:
 * empty-folder-contents operations, fetches and moves. For each matching tag with content, the
 * shared WBXML parser is handed to a fresh sub-parser that consumes that operation's tags; the
 * loop then resumes from wherever the sub-parser stopped. The loop runs until hasNext reports no
 * more tags, and each list keeps its operations in document order.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.ItemOperationsCommand;
import com.jalretia.mobile.v2.as.commands.types.MoveData;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.EmptyFolderContents;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.EmptyFolderContentsParser;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.ItemOperationFetchData;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.ItemOperationsFetchParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * <h1>ItemOperations Parser</h1>
 */
public class ItemOperationsParser implements Parser {

  public static final Parser sInstance = new ItemOperationsParser();

  private static final int EMPTY_FOLDER_CONTENTS = 0x1412;
  private static final int FETCH = 0x1406;
  private static final int MOVE = 0x1416;
  /**
   * Public because MoveParser matches its Options case against this constant.
   */
  public static final int OPTIONS = 0x1408;

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {
    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);
    asWbxmlParser.readHeader();

    List<EmptyFolderContents> emptyFolderContent = new LinkedList<>();
    List<ItemOperationFetchData> fetchData = new LinkedList<>();
    List<MoveData> moveData = new LinkedList<>();

    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();
      // Tags without content are skipped, even when their code is one of the three operations.
      if (!asWbxmlParser.hasContent()) {
        continue;
      }

      switch(tag) {
        case EMPTY_FOLDER_CONTENTS:
          // The sub-parser reads from the same asWbxmlParser, so its position advances past the
          // operation before control returns here.
          emptyFolderContent.add(
              new EmptyFolderContentsParser().parse(asWbxmlParser)
          );
          break;

        case FETCH:
          fetchData.add(
              new ItemOperationsFetchParser().parse(asWbxmlParser)
          );
          break;

        case MOVE:
          // MoveParser returns when it meets tag 1 or the input ends.
          moveData.add(
              new MoveParser().parse(asWbxmlParser)
          );
          break;
      }
    }

    // Lists with no matching operations are passed on empty, not null.
    return new ItemOperationsCommand(emptyFolderContent, fetchData, moveData);
  }
}
