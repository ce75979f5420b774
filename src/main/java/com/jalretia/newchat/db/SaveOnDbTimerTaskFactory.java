/*
 * Wraps the construction of SaveOnDbTimerTask, passing the partitions and their count unchanged.
 */
package com.jalretia.newchat.db;

import java.util.TimerTask;

/**
 * Builds the task that flushes one partition of queued events per run.
 */
public class SaveOnDbTimerTaskFactory
{
  public TimerTask createTimerTask(ChatDbTimerPartitions dbHandlers, int partitions)
  {
    return new SaveOnDbTimerTask(dbHandlers, partitions);
  }
}
