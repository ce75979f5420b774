/*
 * Parses a SmartReply request into a SmartReplyCommand. Tags are read up to END: presence flags
 * for SaveInSentItems and ReplaceMime, a nested Source read through SourceParser, Mime bytes held
 * in memory, and the ClientId and AccountId strings. It requires a client id, a source and a MIME
 * body, and throws CommandParsingFailed if any of them is missing. The account id may stay null.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.SmartReplyCommand;
import com.jalretia.mobile.v2.as.commands.types.SourceData;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SmartReplyParser implements Parser{

  public static final Parser sInstance = new SmartReplyParser();
  private static final int TAG_SMARTREPLY = 0x1507;
  private static final int TAG_CLIENTID = 0x1511;
  private static final int TAG_ACCOUNTID = 0x1513;
  private static final int TAG_SAVEINSENTITEMS = 0x1508;
  private static final int TAG_REPLACEMIME = 0x1509;
  private static final int TAG_MIME = 0x1510;
  private static final int TAG_SOURCE = 0x150B;
  private static final int TAG_TEMPLATEID = 0x1814;

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {
    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);

    String clientId = null;
    SourceData source = null;
    String accountId = null;
    boolean saveInSentItems=false;
    boolean replaceMime=false;
    ByteArrayInputStream mime = null;
    asWbxmlParser.readHeader();
    while (asWbxmlParser.hasNext()) {
      int tagId = asWbxmlParser.next();
      if (tagId == ASWbxmlParser.END) {
        break;
      }
      // The switch has no default branch, so any unlisted tag is simply passed over by the loop.
      switch (tagId) {
      case TAG_SAVEINSENTITEMS:
        saveInSentItems = true;
        break;
      case TAG_SOURCE:
        source = new SourceParser().parse(asWbxmlParser);
        break;
      case TAG_REPLACEMIME:
        replaceMime = true;
        break;
      case TAG_TEMPLATEID:
        //NOT USED NOR STORED
        break;
      case TAG_MIME:
      mime = new ByteArrayInputStream(asWbxmlParser.readBytes());
      break;
      case TAG_CLIENTID:
        clientId = asWbxmlParser.readString();
        break;
      case TAG_ACCOUNTID:
        accountId = asWbxmlParser.readString();
        break;
      }
    }
    // Example: a body with ClientId, AccountId and Mime but no Source fails here.
    if (clientId == null || source == null || mime == null) {
      throw new CommandParsingFailed();
    }
    return new SmartReplyCommand(clientId, accountId, source, mime, saveInSentItems, replaceMime);
  }
}
