/*
 * A job for CronSchedulerService: the scheduler parses getCronString when the operation is
 * registered or refreshed, keys it by getId, and calls run through the ActivityManager.
 */
package com.jalretia.lib;

import com.jalretia.op.ModuleName;

/**
 * Work run by CronSchedulerService whenever the cron string matches the current minute. The
 * scheduler gives the operation its id when it is first registered.
 */
public interface CronOperation
{
  ModuleName getModule();

  String getName();

  /**
   * Five fields: minute, hour, day of month, month, day of week (0 or 7 is Sunday).
   */
  String getCronString();

  String getId();

  void setId(String id);

  void run();
}
