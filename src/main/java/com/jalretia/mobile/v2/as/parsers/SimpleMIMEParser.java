/*
 * Builds a mail command from a raw MIME body rather than from WBXML. The whole input stream is
 * read into memory, and the save-to-sent flag comes from the context's extra info. The context's
 * command type name picks SendMail, SmartForward or SmartReply. Client and account ids are fixed
 * strings.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.SendMailCommand;
import com.jalretia.mobile.v2.as.commands.SmartForwardCommand;
import com.jalretia.mobile.v2.as.commands.SmartReplyCommand;
import com.jalretia.mobile.v2.as.commands.types.SourceData;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.requests.ClientRequestOperationParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class SimpleMIMEParser implements Parser {

  public static final Parser sInstance = new SimpleMIMEParser();

  private enum CommandType {
    SmartReply, SmartForward, SendMail
  }

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {
    ByteArrayInputStream mime = new ByteArrayInputStream(
        IOUtils.toByteArray(inputStream));
    boolean saveInSentItems = context.getExtraInfo().mustSaveInSent();

    // CommandType.valueOf needs the exact constant name and throws IllegalArgumentException for
    // any other name, before the comparison is made.
    if (CommandType.SendMail.equals(CommandType.valueOf(context.getCommandType()))) {
      return new SendMailCommand("DefaultClient", "DefaultAccount", mime, saveInSentItems);
    } else if (CommandType.SmartForward.equals(CommandType.valueOf(context.getCommandType()))) {

      ClientRequestOperationParameters extraData = context.getExtraInfo();
      SourceData source = null;
      // The source is built only from an item id, with empty folder and instance ids; without an
      // item id it stays null. ReplaceMime is passed as false.
      if (extraData.hasItemId()) {
        source = new SourceData("", extraData.getItemId(), "");
      }

      return new SmartForwardCommand("DefaultClient", "DefaultAccount", source, mime,
          saveInSentItems, false);
    } else if (CommandType.SmartReply.equals(CommandType.valueOf(context.getCommandType()))) {

      // Same source rule as the forward branch.
      ClientRequestOperationParameters extraData = context.getExtraInfo();
      SourceData source = null;
      if (extraData.hasItemId()) {
        source = new SourceData("", extraData.getItemId(), "");
      }

      return new SmartReplyCommand("DefaultClient", "DefaultAccount", source, mime, saveInSentItems,
          false);
    } else {
      throw new CommandParsingFailed();
    }
  }
}
