/*
 * Reads one integer from the WBXML parser and turns 0, 1, 2 and 3 into Free, BusyTentative, Busy
 * and BusyUnavailable.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

import org.openzal.zal.calendar.FreeBusyStatus;

public class BusyStatusParser
{

  public FreeBusyStatus
  parse( ASWbxmlParser parser ) throws IOException
  {
    int value = parser.readInt();
    if( value == 0 ) {
      return FreeBusyStatus.Free;
    }
    else if( value == 1 ) {
      return FreeBusyStatus.BusyTentative;
    }
    else if( value == 2 ) {
      return FreeBusyStatus.Busy;
    }
    else if( value == 3 ) {
      return FreeBusyStatus.BusyUnavailable;
    }
    else {
      // Any other value, for example 4 or -1, throws an unchecked exception that reaches the
      // caller.
      throw new RuntimeException();
    }

  }

}
