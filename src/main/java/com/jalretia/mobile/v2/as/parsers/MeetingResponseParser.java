/*
 * Reads the user response, collection id, request id and instance id of a MeetingResponse request
 * into a MeetingResponseCommand. Any of these stays null when its tag is absent or empty, since
 * none is required. The loop runs until hasNext reports no more tags, and tag codes not listed are
 * ignored.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.MeetingResponseCommand;

import java.io.IOException;
import java.io.InputStream;

public class MeetingResponseParser implements Parser {

  public static final Parser sInstance = new MeetingResponseParser();

  public static final int USER_RESPONSE = 0x80c;
  public static final int COLLECTION_ID = 0x806;
  public static final int REQUEST_ID = 0x808;
  public static final int INSTANCE_ID = 0x80e;
  public static final int REQUEST = 0x809;

  @Override
  public Command parse(Context context, InputStream inputStream) throws IOException {

    ASWbxmlParser asWbxmlParser = new ASWbxmlParser();
    asWbxmlParser.setInput(inputStream);

    // A boxed Integer, so null can stand for a missing UserResponse; readInt's result is autoboxed
    // on assignment.
    Integer userResponse = null;
    String collectionId = null;
    String requestId = null;
    String instanceId = null;

    asWbxmlParser.readHeader();

    while (asWbxmlParser.hasNext()) {
      int tag = asWbxmlParser.next();

      if (asWbxmlParser.hasContent()) {
        switch (tag) {
          case USER_RESPONSE:
            // A repeated tag overwrites the earlier value; the last one wins.
            userResponse = asWbxmlParser.readInt();
            break;
          case COLLECTION_ID:
            collectionId = asWbxmlParser.readString();
            break;
          case REQUEST_ID:
            requestId = asWbxmlParser.readString();
            break;
          case INSTANCE_ID:
            instanceId = asWbxmlParser.readString();
            break;
        }
      }
    }

    return new MeetingResponseCommand(userResponse, collectionId, requestId, instanceId);
  }
}
