/*
 * Starts and publishes a Hazelcast instance. run builds the instance from the config made once at
 * construction, forwards Hazelcast log events to ZELog, initializes the maps, and only then hands
 * the instance to HazelcastServiceAccessor. getInstance and shutdown both check that the instance
 * exists and is running.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.logging.LogEvent;
import com.hazelcast.logging.LogListener;
import com.hazelcast.logging.LoggingService;
import com.jalretia.lib.log.ZELog;

import java.util.logging.Level;

import org.openzal.zal.Utils;

/**
 * Hazelcast Thread
 */
@Singleton
public class HazelcastThread implements Runnable
{
  private final HazelcastInstanceFactory  mHazelcastInstanceFactory;
  private final HazelcastMapsInitializer  mHazelcastMapsInitializer;
  private final HazelcastServiceAccessor  mHazelcastServiceAccessor;
  private final Config                    mConfig;
  private       HazelcastInstance         mInstance;

  @Inject
  public HazelcastThread(
      final HazelcastInstanceFactory hazelcastInstanceFactory,
      final HazelcastMapsInitializer hazelcastMapsInitializer,
      final HazelcastServiceAccessor hazelcastServiceAccessor,
      final HazelcastConfig hazelcastConfig

  )
  {
    mHazelcastInstanceFactory = hazelcastInstanceFactory;
    mHazelcastMapsInitializer = hazelcastMapsInitializer;
    mHazelcastServiceAccessor = hazelcastServiceAccessor;
    mConfig = hazelcastConfig.makeConfig();
  }

  @Override
  public void run()
  {
    try
    {
      // A failed start is logged as critical and rethrown, so nothing after it runs and mInstance
      // keeps its previous value.
      mInstance = mHazelcastInstanceFactory.createInstance(mConfig);
    }
    catch(Throwable t)
    {
      ZELog.core.crit(Utils.exceptionToString(t));
      throw new RuntimeException(Utils.exceptionToString(t));
    }
    final LogListener listener = new LogListener()
    {
      @Override
      public void log(LogEvent logEvent)
      {
        ZELog.core.info("Hazelcast: " + logEvent.getLogRecord().getMessage());
        // The message and any attached throwable are both logged at info level, whatever their
        // Hazelcast level.
        if(logEvent.getLogRecord().getThrown() != null)
        {
          ZELog.core.info("Hazelcast: " + Utils.exceptionToString(logEvent.getLogRecord().getThrown()));
        }
      }
    };
    final LoggingService loggingService = mInstance.getLoggingService();
    loggingService.addLogListener(
        Level.ALL,
        listener);
    mHazelcastMapsInitializer.initMaps(
        mInstance);
    // Done last, so the accessor gets the instance only after its maps are initialized.
    mHazelcastServiceAccessor.setInstance(mInstance);
  }

  public HazelcastInstance getInstance()
  {
    // Throws when run has not created an instance or when the instance is no longer running.
    if(mInstance != null && mInstance.getLifecycleService().isRunning())
    {
      return mInstance;
    }
    throw new RuntimeException("Hazelcast not ready");
  }

  public void shutdown()
  {
    if(mInstance != null && mInstance.getLifecycleService().isRunning())
    {
      mInstance.shutdown();
    }
    // Always clears the accessor's instance, even when none was started.
    mHazelcastServiceAccessor.unsetInstance();
  }

  public void stop()
  {
    shutdown();
  }
}
