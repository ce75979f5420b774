/*
 * Parses a MoveItems request into a MoveItemsCommand with one MoveData per Move tag that has
 * content, stopping at tag 1 or when the input ends.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.MoveItemsCommand;
import com.jalretia.mobile.v2.as.commands.types.MoveData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for move request.
 */
public class MoveItemsParser implements Parser {

  public static final Parser sInstance = new MoveItemsParser();
  private static final int MOVE = 0x506;

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {

    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);

    List<MoveData> moveDataList = new ArrayList<>();

    asWbxmlParser.readHeader();

    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();
      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }
      if (!asWbxmlParser.hasContent()) {
        continue;
      }

      if (tag == MOVE) {
        // MoveParser reads from the same parser and returns at tag 1 or end of input; the outer
        // loop then continues from that position.
        moveDataList.add(new MoveParser().parse(asWbxmlParser));
      }
    }
    // With no Move tags the command gets an empty list.
    return new MoveItemsCommand(moveDataList);
  }
}
