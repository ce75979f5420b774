/*
 * Mails one notification, as a Runnable, to the configured notification addresses plus the
 * notification's own extra addresses. run makes up to three passes over the addresses still
 * pending, dropping each one once sent, and waits between passes through delayRetry. If any
 * remain, it raises one warning notification through the notifier, guarded by the notifier's
 * mail-failure flag, and passes dontMail so that warning is stored but not mailed.
 */
package com.jalretia.notification;

import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class SendNotificationMail implements Runnable
{
    private final ZENotifier mNotifier;
    private final CoreProperties mCoreProperties;
    private final Provisioning mProvisioning;
    private final Notification mNotification;

    /**
     * Addresses still pending; run removes each on success, so afterwards it holds only the
     * undelivered ones.
     */
    private Set<String>       mEmailsToSendTo = new HashSet<String>(16);
    /**
     * Holds the latest exception text per failing address, overwritten on each later failure.
     */
    private Map<String, String>  mAddressExceptionMap = new HashMap<String, String>(16);

    public SendNotificationMail(@NotNull ZENotifier notifier,
                                @NotNull CoreProperties coreProperties,
                                @NotNull Provisioning provisioning,
                                @NotNull Notification notification
                               )
    {
        mNotifier = notifier;
        mCoreProperties = coreProperties;
        mProvisioning = provisioning;
        mNotification = notification;
        mEmailsToSendTo.addAll( mCoreProperties.getNotificationEmailAddresses() );
        mEmailsToSendTo.addAll( mNotification.additionalNotificationEmails() );
        // The set drops duplicates, and the empty string is removed so no send is tried to it.
        mEmailsToSendTo.remove( "" );
    }

    @Override
    public void run()
    {
        int failureCounter = 0;
        // failureCounter counts the passes that left addresses pending, so at most three passes
        // run.
        while( failureCounter < 3 )
        {
            Iterator<String> emailsIterator = mEmailsToSendTo.iterator();
            while (emailsIterator.hasNext())
            {
                String emailAddress = emailsIterator.next();
                // An address equal to "zimbra" in any case is discarded without sending and is not
                // counted as a failure.
                if( emailAddress.equalsIgnoreCase( "zimbra" ) )
                {
                    emailsIterator.remove();
                    continue;
                }
                try
                {
                    sendEmail(new String[]{emailAddress});
                    // Removed only after sendEmail returns, so a failed address stays for the next
                    // pass.
                    emailsIterator.remove();
                }
                catch (Exception e)
                {
                    String exceptionString = Utils.exceptionToString( e );
                    mAddressExceptionMap.put( emailAddress, exceptionString );
                    ZELog.core.warn("Exception: unable to send notification to " + emailAddress + ": " + exceptionString);
                }
            }

            if( mEmailsToSendTo.isEmpty() )
            {
                break;
            }
            else
            {
                failureCounter++;
                try
                {
                    // After the first failed pass it waits 30 s and after the second 300 s; the
                    // third failed pass sets the counter to 3 and the loop ends without waiting.
                    delayRetry(failureCounter );
                }
                catch (InterruptedException e)
                {}
            }
        }

        if( !mEmailsToSendTo.isEmpty() )
        {
            // The flag is set before reporting, so later failing runs skip the report while it
            // stays set.
            boolean mailFailureAlreadyNotified = mNotifier.isMailFailureNotified();
            if( !mailFailureAlreadyNotified )
            {
                mNotifier.setMailFailureNotified(true);
                notifyMailFailure();
            }
        }
    }

    private void notifyMailFailure()
    {
        StringBuilder failureDetails = new StringBuilder(4096);
        // Lists the undelivered addresses separated by ",\n", then appends the original subject,
        // server and text.
        Iterator<String> iterator = mEmailsToSendTo.iterator();
        failureDetails.append( "Unable to deliver notifications the following addresses: " );
        while ( iterator.hasNext() )
        {
            String address = iterator.next();
            failureDetails.append(address);
            if( iterator.hasNext() )
            {
                failureDetails.append(",\n");
            }
        }

        failureDetails.append( "\n\n -- Undelivered notification --\n\n" );
        failureDetails.append("Notification Subject:")
                .append( mNotification.notificationSubject() )
                .append(" From server ")
                .append( ZEConfig.getCurrentServer() )
                .append( "\n\n" )
                .append( "Content:\n" )
                .append( mNotification.notificationText() );

        Notification mailFailNotification = new ZESimpleNotification(
                mNotification.notificationGroup(),
                "Email notification failed",
                "Unable to send email notifications to the following addresses: " + failureDetails.toString(),
                SeverityLevel.WARNING,
                mNotification.notificationOpId(),
                new String[] { }
        );

        // Passing true keeps the warning from starting another mail task.
        mNotifier.notify(mailFailNotification, true);
    }

    public void sendEmail( String[] email)
            throws MessagingException, IOException, ZimbraException
    {
        // Each call builds its own transport and message; the subject gets " From server " and the
        // current server name, and the sender account is looked up by the configured from address.
        EmailTransport transport = new EmailTransport( mProvisioning );
        EmailMessage message = new EmailMessage(
                mCoreProperties.getNotificationMailFrom(),
                email,
                mNotification.notificationText(),
                mNotification.notificationSubject() +
                " From server " +
                ZEConfig.getCurrentServer()
        );

        transport.sendMessage( mProvisioning.getAccountByName( mCoreProperties.getNotificationMailFrom() ), message );
    }

    public void delayRetry(int failureCounter) throws InterruptedException
    {
        if( failureCounter == 1 )
        {
            Thread.sleep( 30 * 1000);
        }

        if( failureCounter == 2 )
        {
            // 30 * 10000 ms is 300000 ms, five minutes; any counter other than 1 or 2 returns at
            // once.
            Thread.sleep( 30 * 10000);
        }
    }
}
