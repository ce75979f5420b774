/*
 * Holds a notification's group, subject, text, severity, operation id and extra recipient
 * addresses, and returns them through the Notification interface. A null operation id is stored as
 * an empty string. The recipient set is copied when built and again on each read, so callers never
 * get the stored set itself.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Utils;

public class ZESimpleNotification implements Notification {

  private final String mSubject;
  private final String mText;
  private final SeverityLevel  mLevel;
  private final String mOpId;
  private final NotificationGroup mGroup;
  private final Set<String> mAdditionalemails;

  /**
   *
   * @param additionalemails additional recipients of the notification bessaide the ones in the group
   */
  @Deprecated
  public ZESimpleNotification(@NotNull NotificationGroup group, @NotNull String subject, @NotNull String text, @NotNull SeverityLevel level, @Nullable String opId, @Nullable String additionalemails[]){
    // A null array becomes an empty set, and duplicates collapse, e.g. {"a", "a"} yields one
    // entry.
    this(group,subject,text,level,opId,new HashSet<String>(Arrays.asList(additionalemails == null? new String[0] : additionalemails)));
  }


  /**
   *
   * @param additionalemails additional recipients of the notification bessaide the ones in the group
   */
  public ZESimpleNotification(@NotNull NotificationGroup group, @NotNull String subject, @NotNull String text, @NotNull SeverityLevel level, @Nullable String opId, @NotNull Set<String> additionalemails){
    mGroup = group;
    mSubject = subject;
    mText    = text;
    mLevel   = level;
    mOpId    = opId == null ? "" : opId;
    mAdditionalemails = new HashSet<String>(additionalemails);
  }

  public ZESimpleNotification(NotificationGroup group, ZxError ex) {
    // Takes the subject from the error message and the severity from the error; the text is a
    // fixed prefix plus the stack trace, with no operation id and no extra recipients.
    this(group,ex.getMessage(), "Exception occured:\nstack trace:\n" + Utils.exceptionToString(ex),ex.getSeverity(),null,new String[0]);
  }

  @Override
  public String notificationOpId(){
    return mOpId;
  }

  @Override
  public String notificationText(){
    return mText;
  }

  @Override
  public String notificationSubject(){
    return mSubject;
  }

  @Override
  public NotificationGroup notificationGroup(){
    return mGroup;
  }

  @Override
  public SeverityLevel notificationLevel(){
    return mLevel;
  }

  @Override
  @NotNull
  public Set<String> additionalNotificationEmails() {
    // Returns a fresh copy, so changes to the result never reach this notification.
    return new HashSet<String>(mAdditionalemails);
  }
}
