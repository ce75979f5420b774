/*
 * Details are kept in an ordered map that holds only strings, longs and string lists, the kinds
 * that setDetail stores and that the JSON constructor rebuilds. toJSON writes code, severity,
 * message and details, plus the cause's message when there is a cause. The JSON constructor reads
 * those keys back, except the cause. notificationSubject and notificationText reuse getMessage,
 * and the text adds the code name and a stack trace.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the program's errors: an ErrorCode, a severity (ERROR unless set) and named details.
 * The message is built from the code and the details, so a detail changed later shows in the
 * next getMessage(). toJSON() and the JSONObject constructor carry an error across the wire.
 */
public class ZxError extends Exception
{
  private static final long serialVersionUID = 1L;

  private final ErrorCode           mCode;
  private SeverityLevel             mSeverity;
  /**
   * A LinkedHashMap, so details print in the order they were first set; setting a key again
   * replaces its value but keeps its place.
   */
  private final Map<String, Object> mDetails;
  /**
   * Message received with an error rebuilt from JSON; null for errors raised here.
   */
  @Nullable private final String    mRemoteMessage;

  public ZxError(@NotNull ErrorCode code)
  {
    this(SeverityLevel.ERROR, code);
  }

  public ZxError(@NotNull SeverityLevel severity, @NotNull ErrorCode code)
  {
    super();
    mCode = code;
    mSeverity = severity;
    mDetails = new LinkedHashMap<String, Object>();
    mRemoteMessage = null;
  }

  /**
   * Rebuilds an error from the form written by toJSON(). An unknown or missing code becomes
   * UNKNOWN_ERROR; the message sent along is kept as the message.
   */
  public ZxError(@NotNull JSONObject json)
  {
    super();
    // A missing code arrives as "", for which valueOf throws, so parseCode turns it into
    // UNKNOWN_ERROR.
    mCode = parseCode(json.optString("code", ""));
    SeverityLevel severity = SeverityLevel.ERROR;
    String severityText = json.optString("severity", "");
    if (!severityText.isEmpty())
    {
      try
      {
        // A severity text that cannot be read keeps the ERROR default instead of failing the
        // rebuild.
        severity = SeverityLevel.fromString(severityText);
      }
      catch (InvalidParameterException ignored)
      {
      }
    }
    mSeverity = severity;
    mDetails = new LinkedHashMap<String, Object>();
    JSONObject details = json.optJSONObject("details");
    if (details != null)
    {
      for (String key : details.keySet())
      {
        Object value = details.opt(key);
        // Arrays come back as string lists via optString on each element, the same List<String>
        // form that setDetail stores.
        if (value instanceof JSONArray)
        {
          List<String> list = new ArrayList<String>();
          JSONArray array = (JSONArray) value;
          for (int i = 0; i < array.length(); i++)
          {
            list.add(array.optString(i));
          }
          mDetails.put(key, list);
        }
        else if (value != null)
        {
          // Numbers become longs, so a JSON 2.5 reads back as 2; any other value, such as a
          // boolean or nested object, is kept as its text.
          mDetails.put(key, value instanceof Number ? (Object) ((Number) value).longValue() : value.toString());
        }
      }
    }
    String message = json.optString("message", "");
    // An empty message counts as none, so getMessage builds one from the code and details.
    mRemoteMessage = message.isEmpty() ? null : message;
  }

  private static ErrorCode parseCode(String code)
  {
    try
    {
      return ErrorCode.valueOf(code);
    }
    catch (IllegalArgumentException ex)
    {
      return ErrorCode.UNKNOWN_ERROR;
    }
  }

  public ErrorCode getCode()
  {
    return mCode;
  }

  public SeverityLevel getSeverity()
  {
    return mSeverity;
  }

  public void setSeverity(@NotNull SeverityLevel severity)
  {
    mSeverity = severity;
  }

  public void setDetail(@NotNull String key, @Nullable String value)
  {
    // Null is stored as "", so getMessage shows "key: " rather than "null".
    mDetails.put(key, value == null ? "" : value);
  }

  public void setDetail(@NotNull String key, long value)
  {
    mDetails.put(key, value);
  }

  public void setDetail(@NotNull String key, @Nullable List<String> value)
  {
    // The list is copied, so later changes by the caller do not alter the error; null becomes an
    // empty list.
    mDetails.put(key, value == null ? Collections.<String>emptyList() : new ArrayList<String>(value));
  }

  /**
   * The code in words followed by the details, e.g.
   * "Unable to find account (account: john@example.com)".
   */
  @Override
  public String getMessage()
  {
    // A received message takes precedence, so details set after a rebuild from JSON never show in
    // getMessage.
    if (mRemoteMessage != null)
    {
      return mRemoteMessage;
    }
    // Code UNKNOWN_ERROR with details id=7 and names=[a, b] gives "Unknown error (id: 7, names: a,
    // b)".
    StringBuilder sb = new StringBuilder(describe(mCode));
    if (!mDetails.isEmpty())
    {
      sb.append(" (");
      Iterator<Map.Entry<String, Object>> it = mDetails.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<String, Object> entry = it.next();
        sb.append(entry.getKey()).append(": ").append(detailToString(entry.getValue()));
        if (it.hasNext())
        {
          sb.append(", ");
        }
      }
      sb.append(")");
    }
    return sb.toString();
  }

  /**
   * The message without data that should not leave the server; subclasses holding such data
   * override it.
   */
  public String getStrippedMessage()
  {
    return getMessage();
  }

  public String notificationSubject()
  {
    return getMessage();
  }

  public String notificationText()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getMessage()).append("\n\n");
    sb.append("Error code: ").append(mCode.name()).append("\n");
    // The trace is taken where this object was created, so for an error rebuilt from JSON it shows
    // the rebuild site.
    sb.append("stack trace:\n").append(stackTraceToString()).append("\n");
    return sb.toString();
  }

  public JSONObject toJSON()
  {
    JSONObject details = new JSONObject();
    for (Map.Entry<String, Object> entry : mDetails.entrySet())
    {
      Object value = entry.getValue();
      // Lists are wrapped as JSONArray so that the JSON constructor sees arrays and turns them
      // back into lists.
      details.put(entry.getKey(), value instanceof List ? new JSONArray((List<?>) value) : value);
    }
    JSONObject json = new JSONObject()
      .put("code", mCode.name())
      .put("severity", mSeverity.name())
      .put("message", getMessage())
      .put("details", details);
    Throwable cause = getCause();
    // Only the cause's message, or its toString when the message is null, is sent; the JSON
    // constructor does not read "cause", so a rebuilt error has no cause.
    if (cause != null && cause != this)
    {
      json.put("cause", String.valueOf(cause.getMessage() != null ? cause.getMessage() : cause.toString()));
    }
    return json;
  }

  private String stackTraceToString()
  {
    java.io.StringWriter writer = new java.io.StringWriter();
    printStackTrace(new java.io.PrintWriter(writer));
    return writer.toString();
  }

  private static String detailToString(Object value)
  {
    if (value instanceof List)
    {
      StringBuilder sb = new StringBuilder();
      for (Object item : (List<?>) value)
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append(item);
      }
      return sb.toString();
    }
    return String.valueOf(value);
  }

  private static String describe(ErrorCode code)
  {
    // INVALID_BACKUP_ACCOUNT_METADATA becomes "Invalid backup account metadata"; toLowerCase uses
    // the default locale.
    String words = code.name().toLowerCase().replace('_', ' ');
    return Character.toUpperCase(words.charAt(0)) + words.substring(1);
  }
}
