/*
 * Builds a GetAttachmentCommand without reading the input stream. The attachment name comes from
 * the context's extra request parameters, and any command type other than "GetAttachment" fails
 * with CommandParsingFailed.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.GetAttachmentCommand;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.requests.ClientRequestOperationParameters;

import java.io.IOException;
import java.io.InputStream;

public class GetAttachmetParser implements Parser {
  public static Parser sInstance = new GetAttachmetParser();

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {

    if (context.getCommandType().equals("GetAttachment")) {
      ClientRequestOperationParameters extraInfo = context.getExtraInfo();
      // The context itself is handed on to the command together with the name.
      return new GetAttachmentCommand(context, extraInfo.getAttachmentName());
    } else {
      throw new CommandParsingFailed();
    }
  }
}
