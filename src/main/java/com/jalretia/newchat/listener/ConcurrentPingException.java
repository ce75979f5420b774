/*
 * An error with ERROR severity and the chat concurrent-ping error code, built with no arguments.
 */
package com.jalretia.newchat.listener;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.SeverityLevel;

public class ConcurrentPingException extends ZxError {

  public ConcurrentPingException( ) {
    super( SeverityLevel.ERROR, ErrorCode.CHAT_CONCURRENT_PING );
  }
}
