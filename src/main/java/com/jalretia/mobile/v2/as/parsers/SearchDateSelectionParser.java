/*
 * Turns a date-range search condition into a GreaterQuery or LessQuery. Each method reads child
 * tags up to the parser's END marker. It notes whether the DATA_RECEIVED tag appeared and keeps
 * the text of the last VALUE tag. It then parses that text as a UTC timestamp and rewrites it in
 * the short M/dd/yy form. Both methods share the same tag codes and formats and differ only in the
 * type they return.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SearchDateSelectionParser {
  private static final int DATA_RECEIVED = 0x20f;
  private static final int VALUE = 0xf12;

  /**
   * Consumes tags up to END, so the caller's parser resumes after this element. If no VALUE tag
   * arrives, the default text cannot be parsed and CommandParsingFailed is thrown with the
   * ParseException as its cause. Example: a value whose month is 3 and day is 5 comes out as
   * "3/05/" followed by the two-digit year.
   */
  public GreaterQuery parseGreater(ASWbxmlParser asWbxmlParser) throws IOException {
    boolean useTime = false;
    String dateReceived = "";
    while (asWbxmlParser.hasNext()) {
      int tagId = asWbxmlParser.next();
      if (tagId == ASWbxmlParser.END) {
        break;
      }
      switch (tagId) {
        case DATA_RECEIVED:
          useTime = true;
          break;
        case VALUE:
          dateReceived = asWbxmlParser.readString();
          break;
        default:
          break;
      }
    }
    // The pattern needs a literal T, a dot with milliseconds and a literal Z, so input without the
    // fractional-second part fails to parse.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    // This formatter is built per call, so no instance is shared between threads. Its time zone is
    // UTC, so output falls on the same day as the UTC input.
    // Output has an unpadded month, a two-digit day and a two-digit year.
    final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("M/dd/yy");
    DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date;
    try {
      date = formatter.parse(dateReceived);
    } catch (ParseException e) {
      CommandParsingFailed ex = new CommandParsingFailed();
      ex.initCause(e);
      throw ex;
    }
    return new GreaterQuery(useTime, DATE_FORMATTER.format(date));
  }

  /**
   * Mirrors parseGreater step for step, including its failure behaviour; only the returned type
   * differs.
   */
  public LessQuery parseLess(ASWbxmlParser asWbxmlParser) throws IOException {
    boolean useTime = false;
    String dateReceived = "";
    while (asWbxmlParser.hasNext()) {
      int tagId = asWbxmlParser.next();
      if (tagId == ASWbxmlParser.END) {
        break;
      }
      switch (tagId) {
        case DATA_RECEIVED:
          useTime = true;
          break;
        case VALUE:
          dateReceived = asWbxmlParser.readString();
          break;
        default:
          break;
      }
    }

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("M/dd/yy");
    DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));

    Date date;
    try {
      date = formatter.parse(dateReceived);
    } catch (ParseException e) {
      CommandParsingFailed ex = new CommandParsingFailed();
      ex.initCause(e);
      throw ex;
    }
    return new LessQuery(useTime, DATE_FORMATTER.format(date));
  }

}
