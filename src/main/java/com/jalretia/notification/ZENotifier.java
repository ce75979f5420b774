/*
 * Routes each notification: it drops null or low-severity ones, only logs them outside server
 * mode, and otherwise records them in NotificationStore and, unless told not to, queues a
 * SendNotificationMail activity. The mail-failure flag is static, so all instances share it, and
 * SendNotificationMail reads and sets it so that delivery failures are reported once.
 */
package com.jalretia.notification;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Notification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;

import org.openzal.zal.Provisioning;

@Singleton
public class ZENotifier implements ZELogger
{
    private final Provisioning mProvisioning;
    private final CoreProperties mCoreProperties;
    private final ConfigAccessor mConfigAccessor;
    private final ActivityManager mActivityManager;
    private final NotificationStore mNotificationStore;

    /**
     * Shared by all instances; once true, later failed mail runs raise no further warning until
     * something sets it false.
     */
    private static boolean sMailFailureNotified = false;

    @Inject
    public ZENotifier(
                        Provisioning provisioning,
                        CoreProperties coreProperties,
                        ConfigAccessor configAccessor,
                        ActivityManager activityManager,
                        NotificationStore notificationStore
                     )
    {
        mProvisioning = provisioning;
        mCoreProperties = coreProperties;
        mConfigAccessor = configAccessor;
        mActivityManager = activityManager;
        mNotificationStore = notificationStore;
    }

    public boolean isMailFailureNotified()
    {
        return sMailFailureNotified;
    }

    public void setMailFailureNotified(boolean mailFailureNotified)
    {
        sMailFailureNotified = mailFailureNotified;
    }

    public void notify(Notification nt )
    {
        notify( nt, false );
    }

    public void notify(Notification nt, boolean dontMail )
    {
        if( nt == null ) return;
        ZELog.core.debug(this, "Sending notification: "+nt.notificationText());

        // A notification ranking below the configured level is discarded before it is stored.
        if( nt.notificationLevel().compareTo( mCoreProperties.getNotificationLevel() ) < 0 )
            return;

        if( !mConfigAccessor.isServerMode() )
        {
            ZELog.core.info(this, "notification: " + nt.notificationText());
            return;
        }

        mNotificationStore.storeNotification( nt );

        // DEBUG notifications and calls with dontMail true are stored but not mailed.
        if( !dontMail && nt.notificationLevel() != SeverityLevel.DEBUG )
            mActivityManager.addActivity( new SendNotificationMail( this, mCoreProperties, mProvisioning, nt ) );
    }

    @Override
    public String getLoggerName() {
        return "JalreTia Notifier";
    }
}
