/*
 * Chat database query failure, recording the given message under the message key.
 */
package com.jalretia.lib.Error;

public class UnableToQueryChatDatabase extends ZxError
{
  public UnableToQueryChatDatabase(String message)
  {
    super(ErrorCode.UNABLE_TO_QUERY_CHAT_DATABASE);
    setDetail("message", message);
  }
}
