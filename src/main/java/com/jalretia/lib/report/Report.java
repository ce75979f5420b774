/*
 * Collects what a report about an error or a finished operation carries: subject, body,
 * environment text, severity, module and exception. It also copies request details from a log
 * context at construction. Defaults are empty strings, severity ERROR and logger "default". The
 * constructors chain, so the no-argument form disallows sensitive data and uses the current log
 * context. The operation setters build subject and body from a StatefulOperation's info and from a
 * notification builder that is requested with the sensitive-data flag.
 */
package com.jalretia.lib.report;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.ZEOperation;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.lib.ZimbraVersion;

public class Report
{
  private final        int          TEXT_LIMIT = 32_768;

  private String mSubject;
  private String mBody;
  private String mEnvironment;
  private String mEasVersion;
  @SuppressWarnings("FieldCanBeLocal") private final boolean        mCanSendSensitiveData;
  private final String mThreadName;
  private ModuleName             mModule;
  private SeverityLevel mLevel;
  private String mAccountName;
  private Throwable      mException;
  private String  mDeviceModel;
  private String  mOriginalIp;
  private String  mProxyIp;
  private String  mDeviceId;
  @SuppressWarnings("FieldCanBeLocal") private String  mOperationName;
  private String mLogger;

  public Report() {
    this(false);
  }

  public Report(boolean canSendSensitiveData) {
    this(canSendSensitiveData, CurrentLogContext.current());
  }

  /**
   * The context values are copied last and overwrite the empty defaults, so those getters return
   * whatever the context supplied.
   */
  public Report(boolean canSendSensitiveData, LogContext context) {
    mSubject = "";
    mBody = "";
    mModule = null;
    mCanSendSensitiveData = canSendSensitiveData;
    mEnvironment =
        "JalreTia " + JalretiaVersion.current.toString() + " (" + "f05460b2622f19a08c3c5aef60d87e3fd37bff13" + ")" +
            " Zimbra: " + ZimbraVersion.current.toString();
    // Captures the constructing thread, not the thread that later reads or sends the report.
    mThreadName = Thread.currentThread().getName();

    mDeviceModel = "";
    mOriginalIp = "";
    mProxyIp = "";
    mDeviceId = "";
    mEasVersion = "";
    mOperationName = "";
    mAccountName = "";

    mLogger = "default";
    mLevel = SeverityLevel.ERROR;
    extractInfoFromLogContext(context);
  }

  private void extractInfoFromLogContext(LogContext context)
  {
    mDeviceModel = context.getDeviceModel();
    mOriginalIp = context.getOriginalIp();
    mProxyIp = context.getProxyIp();
    mAccountName = context.getAccountName();
    mDeviceId = context.getDeviceId();
    mEasVersion = context.getEASVersion();
    mOperationName = context.getOperationName();
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted") public boolean canSendSensitiveData()
  {
    return mCanSendSensitiveData;
  }

  public void setLevel(SeverityLevel level) {
    mLevel = level;
  }

  public void setLogger(String loggerName) {
    mLogger = loggerName;
  }

  public String getLogger() {
    return mLogger;
  }

  public SeverityLevel getLevel() {
    return mLevel;
  }

  public String getOperationName() {
    return mOperationName;
  }

  public String getDeviceModel() {
    return mDeviceModel;
  }

  public String getOriginalIp() {
    return mOriginalIp;
  }

  public String getProxyIp() {
    return mProxyIp;
  }

  public String getDeviceId() {
    return mDeviceId;
  }

  public String getAccountName() {
    return mAccountName;
  }

  public String getEasVersion() {
    return mEasVersion;
  }

  public String getThreadName() {
    return mThreadName;
  }

  public String getSubject()
  {
    return mSubject;
  }

  public Report setSubject(String subject)
  {
    mSubject = subject;
    return this;
  }

  public String getBody()
  {
    return mBody;
  }

  public Report setBody(String bodyText)
  {
    // An empty text leaves the previous body in place, and a null text throws NullPointerException
    // from isEmpty.
    if (!bodyText.isEmpty()) {
      mBody = bodyText;
    }
    return this;
  }

  public String getEnvironment()
  {
    return mEnvironment;
  }

  public Report setEnvironment(String environment)
  {
    mEnvironment = environment;
    return this;
  }

  public Report appendEnvironment(String environment)
  {
    // Joins with one space, so "A" followed by appendEnvironment("B") gives "A B".
    mEnvironment += " " + environment;
    return this;
  }

  public Report setException(Throwable e) {
    mException = e;

    // The message fills the body only when no body has been set yet, so call setBody first to keep
    // a custom body. A null e throws NullPointerException here after mException has already been
    // assigned.
    if (mBody.isEmpty() && e.getMessage() != null) {
      mBody = e.getMessage();
    }
    return this;
  }

  /**
   * Records only the exception, leaving subject, body and module unchanged.
   */
  public Report setOperationException(Throwable e, ZEOperation op) {
    mException = e;
    return this;
  }

  /**
   * Takes the body severity from the error itself.
   */
  public Report setOperationException(OperationBlockingError e, StatefulOperation op) {
    return setOperationException(e, op, e.getSeverity());
  }

  /**
   * The subject becomes "Exception during M/D", where M is the operation's module name and D its
   * descriptive name. The body is replaced by the builder's text at the given level. When the
   * operation returns no builder, the previous body is kept.
   */
  public Report setOperationException(Throwable e, StatefulOperation op, SeverityLevel level)
  {
    OperationInfo opInfo = op.getOperationInfo();
    NotificationBuilderFactory builderFactory = op.getNotificationForFeedbackBuilderFactory(mCanSendSensitiveData);

    mSubject = "Exception during " + opInfo.getModuleName() + "/" + opInfo.getDescriptiveName();
    mException = e;

    if (builderFactory != null) {
      mBody = builderFactory
              .ntOperationException(op.getQueuedTime(), op.getStartedTime(), e)
              .buildBody(level);
    }
    mModule = op.getOperationInfo().getModuleName();
    return this;
  }

  /**
   * Unlike the exception variant, this also records the operation name and builds the body at
   * INFORMATION severity. It returns void, so it cannot be chained.
   */
  public void setOperation(StatefulOperation operation)
  {
    OperationInfo opInfo = operation.getOperationInfo();
    NotificationBuilderFactory builderFactory = operation.getNotificationForFeedbackBuilderFactory(mCanSendSensitiveData);

    mSubject = "Operation complete: " + opInfo.getModuleName() + "/" + opInfo.getDescriptiveName();
    if (builderFactory != null) {
      mBody = builderFactory
              .ntOperationCompleted(operation.getQueuedTime(), operation.getStartedTime())
              .buildBody(SeverityLevel.INFORMATION);
    }
    mModule = opInfo.getModuleName();
    mOperationName = opInfo.getName();
  }

  public boolean hasException() {
    return mException != null;
  }

  public Throwable getException() {
    return mException;
  }

  public ModuleName getModule() {
    return mModule;
  }

  /**
   * The module stays null until setModule or an operation setter assigns it.
   */
  public boolean hasModule() {
      return mModule != null;
  }

  public void setModule(ModuleName moduleName) {
      mModule = moduleName;
  }

}
