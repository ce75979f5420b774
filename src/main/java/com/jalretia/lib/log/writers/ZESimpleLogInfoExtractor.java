/*
 * Builds a plain log prefix from a timestamp, the logger name followed by ": " when non-empty, and
 * the current thread's name in brackets. The result always ends in a space so the message can
 * follow.
 */
package com.jalretia.lib.log.writers;

import com.jalretia.lib.log.LogContext;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZESimpleLogInfoExtractor implements ZELogInfoExtractor {


    @Override
    public String extractInfo(LogContext logContext) {

        String threadName   = Thread.currentThread().getName();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        String log = df.format(new Date()) + " ";
        if(!logContext.getLoggerName().isEmpty())
            log += logContext.getLoggerName() + ": ";
        if(threadName != null)
            log += "[" + threadName + "] ";

        return log;
    }
}
