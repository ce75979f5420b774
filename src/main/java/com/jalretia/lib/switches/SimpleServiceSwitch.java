/*
 * Keeps an on flag guarded by a reentrant lock. Every method, including the service start and
 * stop, runs under that lock, so state checks and transitions never interleave.
 */
package com.jalretia.lib.switches;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Switch over one service: turning on starts it (if the condition agrees), turning off stops it.
 * A start that fails leaves the switch off and names this switch in the exception.
 */
public class SimpleServiceSwitch implements ServiceSwitch
{
  private final String          mName;
  private final SwitchCondition mSwitchCondition;
  private final Service         mService;
  private final ReentrantLock   mLock;
  private       boolean         mIsOn;

  public SimpleServiceSwitch(String name, Service service)
  {
    this(name, new SwitchConditionAlwaysTrue(), service);
  }

  public SimpleServiceSwitch(String name, SwitchCondition switchCondition, Service service)
  {
    mName = name;
    mSwitchCondition = switchCondition;
    mService = service;
    mLock = new ReentrantLock();
    mIsOn = false;
  }

  @Override
  public void turnOn(SwitchConditionNotification conditionNotification) throws Service.ServiceStartException
  {
    mLock.lock();
    try
    {
      // If already on or refused, returns without starting; the condition is asked only while the
      // switch is off, and a refusal leaves its reason in the notification.
      if (mIsOn || !mSwitchCondition.offToOn(conditionNotification))
      {
        return;
      }
      try
      {
        // Runs under the lock, so isOn and the other methods block until the start ends.
        mService.start();
      }
      catch (Service.ServiceStartException exception)
      {
        exception.populate(this);
        throw exception;
      }
      catch (RuntimeException exception)
      {
        // Unchecked failures become a ServiceStartException naming this switch; String.valueOf
        // turns a null message into the text null.
        Service.ServiceStartException startException =
          new Service.ServiceStartException(this, String.valueOf(exception.getMessage()));
        startException.initCause(exception);
        throw startException;
      }
      // Reached only after start returned, so any failure leaves the switch off.
      mIsOn = true;
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public void turnOff()
  {
    mLock.lock();
    try
    {
      if (mIsOn && mSwitchCondition.onToOff())
      {
        // Cleared before stop, so the switch reads off even if stop throws.
        mIsOn = false;
        mService.stop();
      }
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public boolean isOn()
  {
    mLock.lock();
    try
    {
      return mIsOn;
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public boolean couldTurnOn(SwitchConditionNotification conditionNotification)
  {
    mLock.lock();
    try
    {
      // May write a refusal into the notification, just as turnOn does.
      return !mIsOn && mSwitchCondition.offToOn(conditionNotification);
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public boolean couldTurnOff()
  {
    mLock.lock();
    try
    {
      return mIsOn && mSwitchCondition.onToOff();
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public String name()
  {
    return mName;
  }
}
