/*
 * Does nothing: it passes null for all five dependencies and overrides each ZENotifier method, so
 * notifications are dropped and the mail-failure flag always reads false.
 */
package com.jalretia.notification;

import com.jalretia.lib.Notification;

public class StubZENotifier extends ZENotifier
{
    public StubZENotifier()
    {
        super(null, null, null, null,null);
    }

    @Override
    public String getLoggerName() {
        return "";
    }

    @Override
    public void notify(Notification nt, boolean dontMail) {

    }

    @Override
    public void notify(Notification nt) {
    }

    @Override
    public void setMailFailureNotified(boolean mailFailureNotified) {

    }

    @Override
    public boolean isMailFailureNotified() {
        return false;
    }
}
