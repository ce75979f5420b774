package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.commands.types.MoveData;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.ItemOperationOptions;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.ItemOperationOptionsParser;

import java.io.IOException;

/**
 * Parser for Move item operation, this parser parse the content of a move tag.
 */
public class MoveParser {

  /**
   * Two codes feed dstFldId: 0x509 for MoveItems and 0x1417 for ItemOperations. That lets one
   * parser serve both commands. If both appear, the later one wins.
   */
  private static final int ITEM_OP_DST_FLD_ID = 0x1417;
  private static final int CONVERSATION_ID = 0x1418;
  private static final int SRC_MSG_ID = 0x507;
  private static final int SRC_FLD_ID = 0x508;
  private static final int DST_FLD_ID = 0x509;

  /**
   * Parser for move tag, reads the tags following it until the end of the document.
   *
   * @param asWbxmlParser parser to iterate on
   * @return MoveData for the MoveTag
   * @throws IOException
   */
  public MoveData parse(ASWbxmlParser asWbxmlParser) throws IOException {
    // Every field stays null when its tag is absent. No field is required before MoveData is
    // built.
    String itemOpConversationId = null;
    ItemOperationOptions itemOpOptions = null;
    String dstFldId = null;
    String srcMsgId = null;
    String srcFldId = null;


    while (asWbxmlParser.hasNext()) {

      int tag = asWbxmlParser.next();

      // 1 marks the end of the document
      if (tag == 1) {
        break;
      }

      // A tag without content is skipped, leaving its field unset.
      if (!asWbxmlParser.hasContent()) {
        continue;
      }

      switch (tag) {
        // ItemOperationOptionsParser consumes the options tags from the shared stream before this
        // loop continues.
        case ItemOperationsParser.OPTIONS:
          ItemOperationOptionsParser itemOpOptionsParser = new ItemOperationOptionsParser();
          itemOpOptions = itemOpOptionsParser.parse(asWbxmlParser);
          break;
        case SRC_MSG_ID:
          srcMsgId = asWbxmlParser.readString();
          break;
        case SRC_FLD_ID:
          srcFldId = asWbxmlParser.readString();
          break;
        case DST_FLD_ID:
          dstFldId = asWbxmlParser.readString();
          break;
        case ITEM_OP_DST_FLD_ID:
          dstFldId = asWbxmlParser.readString();
          break;
        case CONVERSATION_ID:
          itemOpConversationId = asWbxmlParser.readString();
          break;
      }
    }

    return new MoveData(dstFldId, itemOpConversationId, itemOpOptions, srcMsgId, srcFldId);
  }
}
