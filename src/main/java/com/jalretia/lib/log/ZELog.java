/*
 * Shared module loggers, one static instance per module, so writers attached to a module once
 * receive every line logged through it.
 */
package com.jalretia.lib.log;

/**
 * The loggers of the modules. Writers are attached to them when logging starts.
 */
public class ZELog
{
  public static final ZELogModule core       = new ZELogModule("ZxCore");
  public static final ZELogModule backup     = new ZELogModule("ZxBackup");
  public static final ZELogModule mobile     = new ZELogModule("ZxMobile");
  public static final ZELogModule powerstore = new ZELogModule("ZxPowerstore");
  public static final ZELogModule admin      = new ZELogModule("ZxAdmin");
  public static final ZELogModule chat       = new ZELogModule("ZxChat");
}
