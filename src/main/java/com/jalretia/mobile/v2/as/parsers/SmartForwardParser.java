/*
 * Parses a SmartForward request into a SmartForwardCommand. After the header it scans top-level
 * tags up to END. SaveInSentItems and ReplaceMime are presence flags, and Source is delegated to
 * SourceParser. Mime is buffered in memory, and ClientId and AccountId are read as strings. No
 * field is required, so absent values reach the command as null, and repeated tags keep their last
 * value.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.SmartForwardCommand;
import com.jalretia.mobile.v2.as.commands.types.SourceData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SmartForwardParser implements Parser{

  /**
   * Shared instance; parse keeps all of its state in locals.
   */
  public static final Parser sInstance = new SmartForwardParser();
  private static final int SAVE_IN_SENT_ITEMS = 0x1508;
  private static final int MIME = 0x1510;
  private static final int CLIENT_ID = 0x1511;
  private static final int ACCOUNT_ID = 0x1513;
  private static final int SOURCE = 0x150B;
  private static final int REPLACE_MIME = 0x1509;

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {
    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);
    String clientId = null;
    String accountId = null;
    ByteArrayInputStream mime = null;
    Boolean saveInSentItems = false;
    SourceData source = null;
    Boolean replaceMime = false;
    asWbxmlParser.readHeader();

    while (asWbxmlParser.hasNext()) {
      int tagId = asWbxmlParser.next();
      if (tagId == ASWbxmlParser.END) {
        break;
      }
      switch (tagId) {
        case SAVE_IN_SENT_ITEMS:
          saveInSentItems = true;
          break;
        case REPLACE_MIME:
          replaceMime = true;
          break;
        case SOURCE:
          // A new SourceParser reads up to the Source element's END, so this loop resumes at the
          // next sibling tag.
          source = new SourceParser().parse(asWbxmlParser);
          break;
        case MIME:
          mime = new ByteArrayInputStream(asWbxmlParser.readBytes());
          break;
        case CLIENT_ID:
          clientId = asWbxmlParser.readString();
          break;
        case ACCOUNT_ID:
          accountId = asWbxmlParser.readString();
          break;
        default:
          break;
      }
    }
    return new SmartForwardCommand(clientId, accountId,  source, mime, saveInSentItems, replaceMime);
  }
}
