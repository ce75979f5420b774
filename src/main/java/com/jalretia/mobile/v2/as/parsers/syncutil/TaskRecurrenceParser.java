/*
 * Reads the children of one recurrence element from a WBXML stream into a TaskRecurrenceData,
 * which TaskDataParser passes to setTaskRecurrence. Values are gathered into local variables while
 * the loop runs and wrapped only once the closing tag arrives, so the result is built in a single
 * constructor call. A recurrence element that ends before any child tag is rejected with
 * CommandParsingFailed.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class TaskRecurrenceParser {

  /**
   * TaskDataParser uses this as a case label next to its own tag constants, so the value must not
   * collide with any of them. Like them it carries the Tasks code page (9) in its high byte; the
   * child tags below are matched on their token alone.
   */
  public static final int RECURRENCE = 2319;
  /**
   * Child tokens without a code page; parse compares them with the low byte of each incoming tag,
   * so 2320 (9 * 256 + 16) matches RECURRENCE_TYPE.
   */
  public static final int RECURRENCE_TYPE = 16;
  public static final int RECURRENCE_START = 17;
  public static final int RECURRENCE_UNTIL = 18;
  public static final int RECURRENCE_OCCURRENCES = 19;
  public static final int RECURRENCE_INTERVAL = 20;
  public static final int RECURRENCE_DAYOfMonth = 21;
  public static final int RECURRENCE_DAYOfWEEK = 22;
  public static final int RECURRENCE_WEEKOfMONTH = 23;
  public static final int RECURRENCE_MONTHOfYEAR = 24;
  public static final int RECURRENCE_REGENERATE = 25;
  public static final int RECURRENCE_DEAD_OCCUR = 26;
  public static final int CALENDAR_TYPE = 36;
  public static final int IS_LEAP_MONTH = 37;
  public static final int FIRST_DAY_OF_WEEK = 38;

  /**
   * Every child tag up to the closing tag is read, and each field whose tag does not appear wraps
   * null. An unknown tag, or one without content, sets no field.
   */
  public TaskRecurrenceData parse( ASWbxmlParser aParser ) throws IOException {
    String recurrence = null;
    Integer type = null;
    String until = null;
    Integer occurrences = null;
    Integer interval = null;
    Integer dayOfMonth = null;
    Integer dayOfWeek = null;
    Integer weekOfMonth = null;
    Integer monthOfYear = null;
    Integer regenerate = null;
    Integer deadOccur = null;
    Integer calendarType = null;
    Integer isLeapMonth = null;
    Integer firstDayOfWeek = null;

    // Set by any child tag, even an unknown or empty one, so a recurrence holding only such a tag
    // still returns a result with every field wrapping null.
    boolean sawChild = false;
    while ( aParser.hasNext() ) {
      int tag = aParser.next();
      // Tag 1 is the closing tag; next() has already read it when the loop breaks, so
      // TaskDataParser resumes with the task's next child.
      if ( tag != 1 ) {
        sawChild = true;
        if ( aParser.hasContent() ) {
          // Only the low byte picks the case; when a child repeats, the later value overwrites the
          // earlier one in its local.
          switch ( tag & 0xFF ) {
            case RECURRENCE_START:
              recurrence = aParser.readString();
              break;
            case RECURRENCE_TYPE:
              type = aParser.readInt();
              break;
            case RECURRENCE_OCCURRENCES:
              occurrences = aParser.readInt();
              break;
            case RECURRENCE_UNTIL:
              until = aParser.readString();
              break;
            case RECURRENCE_INTERVAL:
              interval = aParser.readInt();
              break;
            case RECURRENCE_DAYOfMonth:
              dayOfMonth = aParser.readInt();
              break;
            case RECURRENCE_DAYOfWEEK:
              dayOfWeek = aParser.readInt();
              break;
            case RECURRENCE_WEEKOfMONTH:
              weekOfMonth = aParser.readInt();
              break;
            case RECURRENCE_MONTHOfYEAR:
              monthOfYear = aParser.readInt();
              break;
            case RECURRENCE_REGENERATE:
              regenerate = aParser.readInt();
              break;
            case RECURRENCE_DEAD_OCCUR:
              deadOccur = aParser.readInt();
              break;
            case FIRST_DAY_OF_WEEK:
              firstDayOfWeek = aParser.readInt();
              break;
            case IS_LEAP_MONTH:
              isLeapMonth = aParser.readInt();
              break;
            case CALENDAR_TYPE:
              calendarType = aParser.readInt();
              break;
          }
        }
      } else {
        break;
      }
    }
    if ( sawChild ) {
      // Arguments are positional and must follow the constructor's order, in which calendarType
      // comes before isLeapMonth and firstDayOfWeek although the switch handles them in reverse.
      return new TaskRecurrenceData(
        new Optional<>( recurrence ),
        new Optional<>( type ),
        new Optional<>( until ),
        new Optional<>( occurrences ),
        new Optional<>( interval ),
        new Optional<>( dayOfMonth ),
        new Optional<>( dayOfWeek ),
        new Optional<>( weekOfMonth ),
        new Optional<>( monthOfYear ),
        new Optional<>( regenerate ),
        new Optional<>( deadOccur ),
        new Optional<>( calendarType ),
        new Optional<>( isLeapMonth ),
        new Optional<>( firstDayOfWeek )
      );
    }
    // Reached when the stream ends or the closing tag comes before any child, for example an empty
    // recurrence element.
    throw new CommandParsingFailed();
  }
}
