/*
 * Error for an oversized chat message, recording the target address, the given length and a fixed
 * maximum size as details.
 */
package com.jalretia.newchat.exceptions;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.newchat.address.SpecificAddress;

public class MessageSizeExceededException
   extends ZxError
{
   public MessageSizeExceededException(
      SpecificAddress target,
      int length
   )
   {
      super( ErrorCode.CHAT_MESSAGE_SIZE_EXCEEDED );
      setDetail( "target", target.toString() );
      setDetail( "length", length );
      // The reported limit is always 16384, whatever length is passed in.
      setDetail( "max_size", 16384 );
   }
}
