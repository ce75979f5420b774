/*
 * Reads the child elements of a task from a WBXML stream into one TaskCommandData, stopping at the
 * closing tag. Scalar values are read straight off the shared ASWbxmlParser, while body,
 * categories, sensitivity and recurrence elements are handed to the injected sub-parsers, which
 * read from the same stream position. Each tag is matched against the constants here plus
 * TaskRecurrenceParser.RECURRENCE, so all of them must stay distinct.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class TaskDataParser {

  /**
   * Tag codes carry the code page in the high byte and the token in the low byte; for example BODY
   * is 2309 = 9 * 256 + 5.
   */
  public static final int BODY = 2309;
  public static final int BODY_SIZE = 2310;
  public static final int BODY_TRUNCATED = 2311;
  public static final int CATEGORIES = 2312;
  public static final int CATEGORY = 2313;
  public static final int COMPLETE = 2314;
  public static final int DATA_COMPLETED = 2315;
  public static final int DUE_DATE = 2316;
  public static final int UTC_DUE_DATE = 2317;
  public static final int IMPORTANCE = 2318;
  public static final int REMINDER_SET = 2331;
  public static final int REMINDER_TIME = 2332;
  public static final int SENSIVITY = 2333;
  public static final int START_DATE = 2334;
  public static final int UTC_START_DATE = 2335;
  public static final int SUBJECT = 2336;
  public static final int RTF = 2337;
  public static final int ORDINAL_DATE = 2338;
  public static final int SUB_ORDINAL_DATE = 2339;
  /**
   * Unlike the others its high byte is 17, not 9, and its content goes to BodyParser instead of
   * being read as a plain string.
   */
  public static final int BODY_AIRSYNC = 4362;
  private final CategoriesParser mCategoriesParser;
  private TaskRecurrenceParser mTaskRecurrenceParser;
  private SensitivityParser mSensitivityParser;
  private BodyParser mBodyParser;

  /**
   * Guice supplies the four sub-parsers through this constructor, and parse only reads these
   * fields.
   */
  @Inject
  public TaskDataParser(
    CategoriesParser categoriesParser,
    TaskRecurrenceParser taskRecurrenceParser,
    SensitivityParser sensitivityParser,
    BodyParser bodyParser ) {

    mCategoriesParser = categoriesParser;
    mTaskRecurrenceParser = taskRecurrenceParser;
    mSensitivityParser = sensitivityParser;
    mBodyParser = bodyParser;
  }


  /**
   * Loops until the stream runs out or tag 1, the closing tag, arrives, so an empty element yields
   * an empty TaskCommandData instead of an error. A tag repeated in the input calls its setter
   * again with the later value.
   */
  public TaskCommandData parse( ASWbxmlParser aParser ) throws IOException {
    TaskCommandData taskCommandData = new TaskCommandData();
    while ( aParser.hasNext() ) {
      int tag = aParser.next();
      if ( tag == 1 ) {
        break;
      }
      // Tags without content, and tags with content that match no case, set nothing.
      if ( aParser.hasContent() ) {
        switch ( tag ) {
          case BODY_AIRSYNC:
            taskCommandData.setBaseBody( mBodyParser.parse( aParser ) );
            break;
          case BODY:
            taskCommandData.setBody( aParser.readString() );
            break;
          case BODY_SIZE:
            taskCommandData.setBodySize( aParser.readInt() );
            break;
          case BODY_TRUNCATED:
            // Flag values count as true only when the integer is exactly 1: 1 gives true, while 0
            // or 2 give false.
            taskCommandData.setBodyTruncated( aParser.readInt() == 1 );
            break;
          case CATEGORIES:
            taskCommandData.setCategories( mCategoriesParser.parse( aParser ) );
            break;
          case COMPLETE:
            taskCommandData.setComplete( aParser.readInt() == 1 );
            break;
          case DATA_COMPLETED:
            taskCommandData.setDateCompleted( aParser.readString() );
            break;
          case DUE_DATE:
            taskCommandData.setDueDate( aParser.readString() );
            break;
          case UTC_DUE_DATE:
            taskCommandData.setUtcDueDate( aParser.readString() );
            break;
          case IMPORTANCE:
            taskCommandData.setImportance( aParser.readInt() );
            break;
          case ORDINAL_DATE:
            taskCommandData.setOrdinalDate( aParser.readString() );
            break;
          case REMINDER_SET:
            taskCommandData.setReminderSet( aParser.readInt() == 1 );
            break;
          case REMINDER_TIME:
            taskCommandData.setReminderTime( aParser.readString() );
            break;
          case SENSIVITY:
            taskCommandData.setSensitivity( mSensitivityParser.parse( aParser ) );
            break;
          case START_DATE:
            taskCommandData.setStartDate( aParser.readString() );
            break;
          case TaskRecurrenceParser.RECURRENCE:
            taskCommandData.setTaskRecurrence( mTaskRecurrenceParser.parse( aParser ) );
            break;
          case SUB_ORDINAL_DATE:
            taskCommandData.setSubOrdinalData( aParser.readString() );
            break;
          case SUBJECT:
            taskCommandData.setSubject( aParser.readString() );
            break;
          case UTC_START_DATE:
            taskCommandData.setUtcStartDate( aParser.readString() );
            break;
        }
      }
    }
    return taskCommandData;
  }
}
