/*
 * Creates ZxOfflineExecutor instances through one no-argument method.
 */
package com.jalretia.zxcli.executors;

public interface ZxOfflineExecutorFactory
{
  public ZxOfflineExecutor create();
}
