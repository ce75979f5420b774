/*
 * Creates a named java.util.Timer; isDaemon decides whether its thread can keep the JVM running.
 */
package com.jalretia.lib;

import java.util.Timer;

public class TimerFactory
{
    public Timer create(boolean isDaemon)
    {
        return new Timer("JalreTia Timer", isDaemon);
    }
}
