/*
 * Carries the fields written alongside a log line, each set through a chainable setter that first
 * refuses frozen contexts and turns null text into the empty string. The copy constructor takes
 * every field but the frozen flag. That is how CurrentLogContext gives a nested context its
 * parent's values while leaving the parent untouched. Freezing is one-way, so a context handed to
 * writers stays fixed.
 */
package com.jalretia.lib.log;

import com.jalretia.newchat.User;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.ZEOperation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;

/**
 * What a log line is about: logger, account, device, addresses, protocol version, request and
 * operation. A context starts as a copy of the one it is nested in; once frozen it cannot change.
 * Unset text fields are empty strings, never null.
 */
public class LogContext
{
  private String  mLoggerName    = "";
  private String  mAccountName   = "";
  private String  mDeviceId      = "";
  private String  mDeviceModel   = "";
  private String  mProxyIp       = "";
  private String  mOriginalIp    = "";
  private String  mEASVersion    = "";
  /**
   * 0 until set or copied from a parent.
   */
  private int     mRequestId     = 0;
  private String  mOperationName = "";
  private String  mOperationId   = "";
  private boolean mDedicatedLog  = false;
  /**
   * Not copied by the copy constructor, so a copy of a frozen context is editable; never reset
   * once true.
   */
  private boolean mFrozen        = false;

  public LogContext()
  {
  }

  /**
   * An unfrozen copy of the given context.
   */
  LogContext(@NotNull LogContext parent)
  {
    // Every field but mFrozen is copied; a field added to the class must be added here too, or
    // nested contexts start without it.
    mLoggerName = parent.mLoggerName;
    mAccountName = parent.mAccountName;
    mDeviceId = parent.mDeviceId;
    mDeviceModel = parent.mDeviceModel;
    mProxyIp = parent.mProxyIp;
    mOriginalIp = parent.mOriginalIp;
    mEASVersion = parent.mEASVersion;
    mRequestId = parent.mRequestId;
    mOperationName = parent.mOperationName;
    mOperationId = parent.mOperationId;
    mDedicatedLog = parent.mDedicatedLog;
  }

  private void checkNotFrozen()
  {
    if (mFrozen)
    {
      throw new IllegalStateException("LogContext is frozen");
    }
  }

  /**
   * Turns null into the empty string so every getter returns text, never null.
   */
  private static String text(@Nullable String value)
  {
    return value == null ? "" : value;
  }

  public LogContext freeze()
  {
    // There is no way back; every setter throws IllegalStateException from here on.
    mFrozen = true;
    return this;
  }

  public boolean isFrozen()
  {
    return mFrozen;
  }

  public LogContext setLoggerName(@Nullable String loggerName)
  {
    checkNotFrozen();
    mLoggerName = text(loggerName);
    return this;
  }

  public LogContext setAccountName(@Nullable String accountName)
  {
    checkNotFrozen();
    mAccountName = text(accountName);
    return this;
  }

  /**
   * Tags the context with the account's name; a null account leaves it unchanged.
   */
  public LogContext setAccount(@Nullable Account account)
  {
    // The frozen check runs before the null test, so even a null account throws on a frozen
    // context.
    checkNotFrozen();
    if (account != null)
    {
      mAccountName = text(account.getName());
    }
    return this;
  }

  /**
   * Tags the context with the chat user's address.
   */
  public LogContext setUser(@NotNull User user)
  {
    checkNotFrozen();
    mAccountName = text(String.valueOf(user.getAddress()));
    return this;
  }

  public LogContext setDeviceId(@Nullable String deviceId)
  {
    checkNotFrozen();
    mDeviceId = text(deviceId);
    return this;
  }

  public LogContext setDeviceModel(@Nullable String deviceModel)
  {
    checkNotFrozen();
    mDeviceModel = text(deviceModel);
    return this;
  }

  public LogContext setProxyIp(@Nullable String proxyIp)
  {
    checkNotFrozen();
    mProxyIp = text(proxyIp);
    return this;
  }

  public LogContext setOriginalIp(@Nullable String originalIp)
  {
    checkNotFrozen();
    mOriginalIp = text(originalIp);
    return this;
  }

  public LogContext setEASVersion(@Nullable String easVersion)
  {
    checkNotFrozen();
    mEASVersion = text(easVersion);
    return this;
  }

  public LogContext setRequestId(int requestId)
  {
    checkNotFrozen();
    mRequestId = requestId;
    return this;
  }

  /**
   * Lines logged under this context also go to the operation's own log file.
   */
  public LogContext setDedicatedLog(boolean dedicatedLog)
  {
    checkNotFrozen();
    mDedicatedLog = dedicatedLog;
    return this;
  }

  public LogContext setOperation(@NotNull ZEOperation operation)
  {
    checkNotFrozen();
    mOperationName = text(operation.getName());
    mOperationId = operation.getUUId().toString();
    // The logger name comes from the operation itself and replaces any inherited one.
    mLoggerName = text(operation.getLoggerName());
    // The OR keeps dedicated logging on if an outer context set it; an operation can turn it on
    // but never off.
    mDedicatedLog = mDedicatedLog || operation.dedicatedLog();
    return this;
  }

  public LogContext setOperation(@NotNull Operation operation)
  {
    checkNotFrozen();
    OperationInfo info = operation.getOperationInfo();
    mOperationName = text(info.getName());
    mOperationId = info.getId().toString();
    // Unlike the ZEOperation overload, the logger name is built from the id and the already
    // normalized name: id 42 with name Sync gives [42] Sync, and a null name gives [42] followed
    // by a space.
    mLoggerName = "[" + mOperationId + "] " + mOperationName;
    mDedicatedLog = mDedicatedLog || info.hasDedicatedLog();
    return this;
  }

  public String getLoggerName()
  {
    return mLoggerName;
  }

  public String getAccountName()
  {
    return mAccountName;
  }

  public String getDeviceId()
  {
    return mDeviceId;
  }

  public String getDeviceModel()
  {
    return mDeviceModel;
  }

  public String getProxyIp()
  {
    return mProxyIp;
  }

  public String getOriginalIp()
  {
    return mOriginalIp;
  }

  public String getEASVersion()
  {
    return mEASVersion;
  }

  public int getRequestId()
  {
    return mRequestId;
  }

  public String getOperationName()
  {
    return mOperationName;
  }

  public String getOperationId()
  {
    return mOperationId;
  }

  public boolean isDedicatedLog()
  {
    return mDedicatedLog;
  }
}
