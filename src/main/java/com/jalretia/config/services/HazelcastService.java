/*
 * Runs the injected HazelcastThread runnable on a dedicated thread named "Hazelcast Thread",
 * created and started by start().
 */
package com.jalretia.config.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.hazelcast.HazelcastThread;
import com.jalretia.lib.switches.Service;

@Singleton
public class HazelcastService implements Service {

  private HazelcastThread mHazelcast;
  private Thread          mThread;

  @Inject
  public HazelcastService(HazelcastThread hazelcast) {
    this.mHazelcast = hazelcast;
  }

  @Override
  public void start() throws ServiceStartException {
    // A JVM-wide system property, set before the thread is created so it is already in place when
    // the runnable runs.
    System.setProperty("hazelcast.version.check.enabled", "0");
    // A new thread is made only when there is none or the previous one has ended, so calling start
    // twice while it runs launches nothing extra.
    if(mThread == null || !mThread.isAlive()) {
      mThread = new Thread(mHazelcast, "Hazelcast Thread");
      // The context class loader is set to this class's own loader, so lookups through the
      // thread's context loader resolve against this module's classes.
      mThread.setContextClassLoader(getClass().getClassLoader());
      mThread.start();
    }
  }

  @Override
  public void stop() {
    if(mThread != null && !mThread.isAlive()) {
      mHazelcast.stop();
    }
  }
}
