package com.jalretia.powerstore.services;

import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.vfs.VfsError;

/**
 * The Class TrivialIOAudit.
 */
public class TrivialIOAudit {

  /** The Constant sMAX_IO_ERRORS. */
  private final static int   sMAX_IO_ERRORS = 100;

  /** The Constant sMAX_IO_PERCENTAGE is the fraction of processed IO allowed to fail. */
  private final static float sMAX_IO_PERCENTAGE = 0.05f;

  /** The m max io error. */
  private int mMaxIoError;

  /** The m io exception count. */
  private int mIOExceptionCount;

  /** The m processed io number. */
  private int mProcessedIO;


  /**
   * Instantiates a new trivial io audit with the default maximum number of io errors.
   */
  public TrivialIOAudit() {
    this(sMAX_IO_ERRORS);
  }

  public TrivialIOAudit(int pMaxIoError) {
    mMaxIoError = pMaxIoError;
    mIOExceptionCount = 0;
    mProcessedIO = 0;
  }

  /**
   * Adds the exception.
   *
   * @param ex
   *          the ex
   *
   * @return the int
   *
   * @throws TrivialIOError
   *           the trivial io error
   */
  public int addException(VfsError ex) throws TrivialIOError {
    // The count grows even on the call that throws. With a limit of 100, the 101st exception
    // throws.
    mIOExceptionCount++;
    if (mIOExceptionCount > mMaxIoError) {
      throw new TrivialIOError(ex);
    }
    return mIOExceptionCount;
  }

  public int getMaxIoErrors() {
    return mMaxIoError;
  }

  public void addProcessedIO(int pProcessedIO) {
    mProcessedIO += pProcessedIO;
    // Recomputing the limit replaces any value passed to the constructor. The limit is 5% of all
    // processed IO, but never below 100. For example, 4000 processed gives 200, and 1000 processed
    // gives 50, which is raised to 100.
    mMaxIoError = Math.max(sMAX_IO_ERRORS, Math.round(mProcessedIO * sMAX_IO_PERCENTAGE));
  }

  public int getCurrentExceptionCount() {
    return mIOExceptionCount;
  }

}
