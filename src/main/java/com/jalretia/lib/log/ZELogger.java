/*
 * Gives an object a name; ThreadService uses it to name its worker thread.
 */
package com.jalretia.lib.log;

/**
 * Something that logs under its own name.
 */
public interface ZELogger
{
  String getLoggerName();
}
