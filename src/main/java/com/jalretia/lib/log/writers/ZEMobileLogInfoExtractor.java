/*
 * Builds the prefix written before each log line for mobile requests: a timestamp, the logger name
 * when non-empty, then a bracketed, semicolon-separated list of key=value pairs. The list starts
 * with the current thread id and adds only those LogContext fields that are non-empty, or, for the
 * request id, positive. The result ends with "] " so the message can follow directly.
 */
package com.jalretia.lib.log.writers;

import com.jalretia.lib.log.LogContext;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZEMobileLogInfoExtractor implements ZELogInfoExtractor {

    @Override
    public String extractInfo(LogContext logContext) {

        StringBuilder sb = new StringBuilder();

        // Created on every call, because a SimpleDateFormat instance must not be shared across
        // threads without locking.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        sb.append(df.format(new Date())).append(" ");

        if(!logContext.getLoggerName().isEmpty()) {
            sb.append(logContext.getLoggerName()).append(": ");
        }

        String threadId = Long.toString( Thread.currentThread().getId() );
        
        sb.append("[").append("tid=").append(threadId).append(";");
        
        if(!logContext.getAccountName().isEmpty())
            sb.append("account").append("=").append(logContext.getAccountName()).append(";");
        if(!logContext.getDeviceId().isEmpty())
            sb.append("id").append("=").append(logContext.getDeviceId()).append(";");
        if(!logContext.getDeviceModel().isEmpty())
            sb.append("model").append("=").append(logContext.getDeviceModel()).append(";");
        if(!logContext.getProxyIp().isEmpty())
            sb.append("proxy").append("=").append(logContext.getProxyIp()).append(";");
        if(!logContext.getOriginalIp().isEmpty())
            sb.append("oip").append("=").append(logContext.getOriginalIp()).append(";");
        if(!logContext.getEASVersion().isEmpty())
            sb.append("eas").append("=").append(logContext.getEASVersion()).append(";");
        if(logContext.getRequestId() > 0)
            sb.append("rid").append("=").append(logContext.getRequestId()).append(";");

        // The tid pair is always appended, so the buffer always ends in ";" here and this removes
        // exactly that separator, e.g. "[tid=7;rid=3;" becomes "[tid=7;rid=3".
        sb.deleteCharAt(sb.length()-1); // remove last ";"
        sb.append("] ");

        return sb.toString();
    }

}
