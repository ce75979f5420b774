/*
 * Wraps the outcome of checking one stored blob as a status, a message and the blob's info, with a
 * list of related results attached afterwards. printToLog walks that tree depth first and picks
 * the log level from the status.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ZEOperation;

import java.util.ArrayList;
import java.util.List;

public class CheckBlobResult
{
  /**
   * Only OK counts as success; every other value is logged as a warning.
   */
  private final Status          mStatus;
  private final String          mMessage;
  private final AbstractBlobInfo mInfo;

  /**
   * Starts empty in every constructor and only grows through addRelatedInfo, so it is never null.
   */
  private final List<CheckBlobResult> mRelatedResults;

  public CheckBlobResult(AbstractBlobInfo info)
  {
    this(Status.OK, "The item is correct.", info);
  }

  public CheckBlobResult(Status status, String message, AbstractBlobInfo info)
  {
    mStatus = status;
    mMessage = message;
    mInfo = info;

    mRelatedResults = new ArrayList<>();
  }

  public Status getStatus()
  {
    return mStatus;
  }

  public String getMessage()
  {
    return mMessage;
  }

  public AbstractBlobInfo getBlobInfo()
  {
    return mInfo;
  }

  public Boolean isSuccess()
  {
    return mStatus == Status.OK;
  }

  /**
   * Appends all given results in list order; calling it twice with the same list adds them twice.
   */
  public void addRelatedInfo(List<CheckBlobResult> results)
  {
    mRelatedResults.addAll(results);
  }

  public void addRelatedInfo(CheckBlobResult result)
  {
    mRelatedResults.add(result);
  }

  /**
   * Logs this result, then each related result recursively under one header line, so nested
   * results print right after their parent.
   */
  public void printToLog(ZEOperation op)
  {
    if (isSuccess()) {
      ZELog.powerstore.info(op, mMessage);
    }
    else {
      ZELog.powerstore.warn(op, mMessage);
    }

    if (mRelatedResults.size() > 0) {
      // This header is written without the operation, unlike the result messages.
      ZELog.powerstore.info("Found the following related items:");
      for (CheckBlobResult result : mRelatedResults) {
        result.printToLog(op);
      }
    }
  }

  @Override
  public String toString()
  {
    return "CheckBlobResult{" +
           "mStatus=" + mStatus +
           ", mMessage='" + mMessage + '\'' +
           ", mInfo=" + mInfo +
           '}';
  }

  public enum Status
  {
    OK,
    ON_OTHER_VOLUME,
    MISSING,
    SIZE_DIGEST_MISMATCH,
    UNEXPECTED
  }
}
