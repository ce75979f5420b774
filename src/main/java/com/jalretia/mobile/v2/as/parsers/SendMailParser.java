/*
 * Parses a SendMail request into a SendMailCommand. After the header it scans top-level tags until
 * END. SaveInSentItems is a presence flag, the Mime bytes are buffered in memory as a
 * ByteArrayInputStream, and ClientId and AccountId are read as strings. Nothing is checked, so any
 * missing field reaches the command as null, and a repeated tag keeps its last value.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.SendMailCommand;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SendMailParser implements Parser{

  /**
   * Shared instance; parse keeps all of its state in locals.
   */
  public static final Parser sInstance = new SendMailParser();
  private static final int SAVE_IN_SENT_ITEMS = 0x1508;
  private static final int MIME = 0x1510;
  private static final int CLIENT_ID = 0x1511;
  private static final int ACCOUNT_ID = 0x1513;

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {
    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);
    String clientId = null;
    String accountId = null;
    ByteArrayInputStream mime = null;
    Boolean saveInSentItems = false;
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
    return new SendMailCommand(clientId, accountId, mime, saveInSentItems);
  }
}
