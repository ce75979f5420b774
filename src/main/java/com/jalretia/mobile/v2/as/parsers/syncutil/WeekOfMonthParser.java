/*
 * Maps the integer at the current stream position to a WeekOfMonth: 1 to 4 give First to Fourth, 5
 * gives Last.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.engine.actions.utils.WeekOfMonth;

import java.io.IOException;

public class WeekOfMonthParser {

  public WeekOfMonth parse( ASWbxmlParser aParser ) throws IOException {
    switch ( aParser.readInt() ) {
      case 1:
        return WeekOfMonth.First;
      case 2:
        return WeekOfMonth.Second;
      case 3:
        return WeekOfMonth.Third;
      case 4:
        return WeekOfMonth.Fourth;
      case 5:
        return WeekOfMonth.Last;
      default:
        // Any other integer, such as 0 or 6, throws an unchecked RuntimeException.
        throw new RuntimeException();
    }
  }

}
