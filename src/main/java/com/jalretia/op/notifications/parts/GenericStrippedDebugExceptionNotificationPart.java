/*
 * Lists exceptions under an "-- exceptions --" header, each passed through ZEUtils to strip
 * sensitive data. It stops adding entries once the whole notification text passes a size limit.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.SeverityLevel;

import java.util.Collections;
import java.util.List;

public class GenericStrippedDebugExceptionNotificationPart implements BodyNotificationPart
{
  protected final List<Throwable> mExceptions;
  /**
   * 128 * 1024 = 131072 characters. The limit is compared with the full StringBuilder length, so
   * text already written by earlier parts counts toward it.
   */
  private final   int             TEXT_LIMIT = 128 /* kb */ * 1024; // 128 KB

  public GenericStrippedDebugExceptionNotificationPart(Throwable exception)
  {
    // Wraps a single exception in a one-element list so the same loop handles both constructors.
    this(Collections.singletonList(exception));
  }

  public GenericStrippedDebugExceptionNotificationPart(List<Throwable> exceptions)
  {
    mExceptions = exceptions;
  }

  @Override
  public void appendText(StringBuilder sb, SeverityLevel maxSeverity)
  {
    // An empty list writes nothing, not even the header.
    if( !mExceptions.isEmpty() )
    {
      sb.append("\n-- exceptions --\n");
      for( Throwable ex : mExceptions )
      {
        sb.append("- ");
        sb.append(ZEUtils.exceptionToStringStripSensitiveData(ex));
        // stop once the text exceeds the size limit
        if( sb.length() > TEXT_LIMIT )
        {
          // The check runs after an entry is appended, so the last entry is never truncated and
          // can overshoot. Example: at 130,000 characters, a 5,000-character entry brings the
          // length to 135,000, and the loop stops without that entry's newline.
          break;
        }

        sb.append("\n");
      }
    }
  }
}
