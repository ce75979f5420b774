/*
 * Turns operation lifecycle events into JSON records and appends them through a JsonAppender, by
 * default a rotating file at OperationLog.OPLOG_FILE. Operation records nest the operation's
 * details under "info", next to a clock "timestamp" and a "type" naming the event. Server start
 * and stop records carry only type and timestamp. Every writer except writeZimbraStarted calls
 * ThreadSwitch.waitIfNecessary first; writeZimbraStarted appends first and then calls
 * waitNoLongerNecessary. An IOException from the appender is logged as a warning and not rethrown
 * to the caller.
 */
package com.jalretia.core.oplog.json.writer;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.oplog.LogOperationInfo;
import com.jalretia.core.oplog.OperationLog;
import com.jalretia.core.oplog.OperationLogWriter;
import com.jalretia.lib.ThreadSwitch;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import java.io.IOException;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;

@Singleton
public class OperationLogWriterJsonImpl implements OperationLogWriter
{
  private final Clock          mClock;
  private final JsonAppender   mJsonAppender;
  private final ThreadSwitch   mThreadSwitch;

  /**
   * Lets a caller supply its own appender in place of the file-based default.
   */
  public OperationLogWriterJsonImpl(JsonAppender jsonAppender, Clock clock, ThreadSwitch threadSwitch) {
    mClock = clock;
    mJsonAppender = jsonAppender;
    mThreadSwitch = threadSwitch;
  }

  @Inject
  public OperationLogWriterJsonImpl(Clock clock,
                                    ThreadSwitch threadSwitch) {
    // 1024 entries are kept, and 256 are removed in one rotation whenever 1280 are present at
    // append time.
    this(new JsonAppenderRotationImpl(OperationLog.OPLOG_FILE, 1024, 256), clock, threadSwitch);
  }

  /**
   * Parameters are wrapped in a nested JSON object, and the operation id is stored as its string
   * form.
   */
  private JSONObject fromOperationInfo(LogOperationInfo info) {
    return new JSONObject()
        .put("id", info.getOperationId().toString())
        .put("module", info.getModule())
        .put("name", info.getOperationName())
        .put("descName", info.getOperationDescName())
        .put("requestedBy", info.getRequestedByAddress())
        .put("startTime", info.getStartTime())
        .put("parameters", new JSONObject(info.getParameters()));
  }

  /**
   * Each event method adds its own "type" key to this wrapper after it is built.
   */
  private JSONObject wrapJson(LogOperationInfo info) {
    return new JSONObject()
        .put("info", fromOperationInfo(info))
        .put("timestamp", mClock.now());
  }

  private void logException(IOException e) {
    ZELog.core.warn("Unable to log operation changes: " + Utils.exceptionToString(e));
  }

  @Override
  public void writeOperationStarted(LogOperationInfo info) {
    mThreadSwitch.waitIfNecessary();
    try {
      // Operations flagged as coming from the redolog are not logged, but the wait above has
      // already run for them.
      if (info.isFromRedolog()) {
        return;
      }
      mJsonAppender.append(wrapJson(info).put("type", "started"));
    } catch (IOException e) {
      logException(e);
    }
  }

  @Override
  public void writeOperationFinished(LogOperationInfo info) {
    mThreadSwitch.waitIfNecessary();
    try {
      if (info.isFromRedolog()) {
        return;
      }
      mJsonAppender.append(wrapJson(info).put("type", "finished"));
    } catch (IOException e) {
      logException(e);
    }
  }

  @Override
  public void writeOperationException(LogOperationInfo info, Throwable exception) {
    mThreadSwitch.waitIfNecessary();
    try {
      if (info.isFromRedolog()) {
        return;
      }
      // The throwable is stored as a string produced by Utils.exceptionToString, not as structured
      // JSON.
      mJsonAppender.append(wrapJson(info).put("type", "exception").put("exception", Utils.exceptionToString(exception)));
    } catch (IOException e) {
      logException(e);
    }
  }

  @Override
  public void writeOperationStopped(LogOperationInfo info) {
    mThreadSwitch.waitIfNecessary();
    try {
      if (info.isFromRedolog()) {
        return;
      }
      mJsonAppender.append(wrapJson(info).put("type", "stopped"));
    } catch (IOException e) {
      logException(e);
    }
  }

  @Override
  public void writeZimbraStarted() {
    // Logged before waitNoLongerNecessary is called, and a failed append is caught, so an
    // IOException here does not prevent the switch call that follows.
    try {
      mJsonAppender.append(new JSONObject().put("type", "zimbraStarted").put("timestamp", mClock.now()));
    } catch (IOException e) {
      logException(e);
    }
    mThreadSwitch.waitNoLongerNecessary();
  }

  @Override
  public void writeZimbraStopped() {
    mThreadSwitch.waitIfNecessary();
    try {
      mJsonAppender.append(new JSONObject().put("type", "zimbraStopped")
      .put("timestamp", mClock.now()));
    } catch (IOException e) {
      logException(e);
    }
  }
}
