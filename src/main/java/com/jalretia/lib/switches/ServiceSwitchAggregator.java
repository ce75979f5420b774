/*
 * Composite switch that turns a fixed list of child switches on in order and off in reverse, under
 * a lock and guarded by a SwitchCondition. A mandatory child failure turns off the children
 * already started and throws a ServiceStartException grouping the failures collected so far.
 * Optional-child failures are collected while the rest start, the aggregator stays on, and they
 * are thrown together as an UnnecessaryServiceStartException. mIsOn is changed before the work and
 * put back in finally when the transition does not complete.
 */
package com.jalretia.lib.switches;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceSwitchAggregator implements ServiceSwitch
{
  private final List<ServiceSwitch> mSwitches;
  private final SwitchCondition           mSwitchCondition;
  private final String                    mName;
  private final ReentrantLock             mLock;
  /**
   * Read and written only while mLock is held.
   */
  private       boolean                   mIsOn;

  public ServiceSwitchAggregator(
    String name,
    ServiceSwitch... services
  )
  {
    this(name, new SwitchConditionAlwaysTrue(), services);
  }

  public ServiceSwitchAggregator(
    String name,
    SwitchCondition switchCondition,
    ServiceSwitch... switches
  )
  {
    mName = name;
    mLock = new ReentrantLock();
    mSwitchCondition = switchCondition;
    // Arrays.asList wraps the varargs array, so the child order fixed here sets the start order
    // and the reverse stop order.
    mSwitches = Arrays.asList(switches);

    mIsOn = false;
  }

  @Override
  public void turnOn(SwitchConditionNotification conditionNotification) throws Service.ServiceStartException
  {
    mLock.lock();
    try
    {
      if (!mIsOn)
      {
        boolean started = false;
        try
        {
          // Set before the condition and children run, so a nested turnOn on the same thread,
          // which ReentrantLock allows, finds the switch on and does nothing.
          mIsOn = true;

          // If the condition refuses, no child is touched and finally resets mIsOn without
          // throwing; the refusal message stays in conditionNotification.
          boolean conditionOk = mSwitchCondition.offToOn(conditionNotification);
          if( conditionOk )
          {
            List<Service.ServiceStartException> failures = new LinkedList<>();

            for (int index = 0; index < mSwitches.size() ;++index)
            {
              SwitchConditionNotification subConditionNotification = new SwitchConditionNotification();
              try
              {
                ServiceSwitch serviceSwitch = mSwitches.get(index);
                serviceSwitch.turnOn(subConditionNotification);
              }
              catch (Service.UnnecessaryServiceStartException exception)
              {
                // Optional failure: recorded, and the loop goes on with the next child.
                failures.add(exception);
              }
              catch (Service.ServiceStartException exception)
              {
                // Mandatory failure, e.g. children A, B, C with B failing: index is 1, so the loop
                // below turns off only A before throwing.
                exception.populate(this);

                failures.add(exception);

                mIsOn = false;

                for (--index; index >= 0; --index)
                {
                  mSwitches.get(index).turnOff();
                }

                Service.ServiceStartException mandatoryException = new Service.ServiceStartException(this, "one or more mandatory subservices failed to start");
                mandatoryException.addSubServiceFailures(failures);
                throw mandatoryException;
              }
            }

            // Reached only when no mandatory child failed; the aggregator stays on even if
            // optional failures are thrown next.
            started = true;

            if( !failures.isEmpty() )
            {
              Service.UnnecessaryServiceStartException unnecessaryServiceStartException =
                new Service.UnnecessaryServiceStartException(this, "uncessary services didn't start");

              unnecessaryServiceStartException.addSubServiceFailures(failures);

              throw unnecessaryServiceStartException;
            }
          }
        }
        finally
        {
          // Covers a refused condition and any exception other than the optional-failure one,
          // leaving the switch marked off.
          if (!started)
          {
            mIsOn = false;
          }
        }
      }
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
      if (mIsOn)
      {
        boolean stopped = false;
        try
        {
          mIsOn = false;

          // If onToOff refuses, the children stay on and finally sets mIsOn back to true.
          boolean conditionOk = mSwitchCondition.onToOff();
          if( conditionOk )
          {
            for (int idx = mSwitches.size() - 1; idx >= 0; --idx)
            {
              mSwitches.get(idx).turnOff();
            }

            stopped = true;
          }
        }
        finally
        {
          if (!stopped)
          {
            mIsOn = true;
          }
        }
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
      SwitchConditionNotification switchConditionNotification = new SwitchConditionNotification();
      return
        !mIsOn &&
        mSwitchCondition.offToOn(switchConditionNotification);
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
