/*
 * Defines the start/stop contract and the failure type that switches pass up. A failure is built
 * where a start fails and gets its switch from the first wrapper that calls populate. It may
 * collect the failures of children and, at the top, can carry a readable tree through
 * setFailureDetails. The subclass marks failures the group can live with.
 */
package com.jalretia.lib.switches;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.SeverityLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something a switch starts and stops. start() reports a failure by throwing ServiceStartException.
 */
public interface Service
{
  void start() throws ServiceStartException;

  void stop();

  /**
   * A failed start. It names the switch that failed (set once, by the first switch it passes
   * through) and the failures of that switch's children, so a tree of failures can be reported.
   * A plain ServiceStartException is mandatory: the switch above it cannot stay on.
   */
  class ServiceStartException extends ZxError
  {
    private static final long serialVersionUID = 1L;

    /**
     * getMessage returns this field instead of anything the superclass holds.
     */
    private final String                              mMessage;
    private final List<ServiceStartException> mSubFailures;
    /**
     * Null until a constructor or populate sets it.
     */
    @Nullable private ServiceSwitch                   mServiceSwitch;

    public ServiceStartException(String message)
    {
      this(SeverityLevel.ERROR, null, message);
    }

    public ServiceStartException(String message, Throwable cause)
    {
      this(SeverityLevel.ERROR, null, message);
      // Java allows initCause only once per Throwable, so later callers cannot replace this cause.
      initCause(cause);
    }

    public ServiceStartException(ServiceSwitch serviceSwitch, String message)
    {
      this(SeverityLevel.ERROR, serviceSwitch, message);
    }

    protected ServiceStartException(SeverityLevel severityLevel, @Nullable ServiceSwitch serviceSwitch, String message)
    {
      super(severityLevel, ErrorCode.SERVICE_EXCEPTION);
      // A null message is stored as the empty string, so getMessage never returns null.
      mMessage = message == null ? "" : message;
      mServiceSwitch = serviceSwitch;
      // Starts empty; addSubServiceFailures appends in call order and keeps duplicates.
      mSubFailures = new ArrayList<ServiceStartException>();
    }

    /**
     * Names the failing switch, unless a switch nearer to the failure has already done so.
     */
    public void populate(@NotNull ServiceSwitch serviceSwitch)
    {
      if (mServiceSwitch == null)
      {
        mServiceSwitch = serviceSwitch;
      }
    }

    public ServiceSwitch getServiceSwitch()
    {
      return mServiceSwitch;
    }

    public boolean isMandatory()
    {
      // True for every plain failure; only UnnecessaryServiceStartException answers false.
      return true;
    }

    public List<ServiceStartException> getSubFailures()
    {
      // A read-only view: later additions show through, but callers cannot change the list.
      return Collections.unmodifiableList(mSubFailures);
    }

    public void addSubServiceFailures(List<ServiceStartException> failures)
    {
      mSubFailures.addAll(failures);
    }

    /**
     * The readable failure tree, sent back to the caller with the error.
     */
    public void setFailureDetails(String details)
    {
      setDetail("failure_details", details);
    }

    @Override
    public String getMessage()
    {
      return mMessage;
    }
  }

  /**
   * A failure of optional children only: the switch that throws it is on nonetheless.
   */
  class UnnecessaryServiceStartException extends ServiceStartException
  {
    private static final long serialVersionUID = 1L;

    public UnnecessaryServiceStartException(ServiceSwitch serviceSwitch, String message)
    {
      // Uses WARNING rather than the ERROR level of the plain constructors.
      super(SeverityLevel.WARNING, serviceSwitch, message);
    }

    @Override
    public boolean isMandatory()
    {
      return false;
    }
  }
}
