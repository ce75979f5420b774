/*
 * Holds the task fields of one sync item as Optionals, so a field that was never sent stays
 * distinguishable from an empty one. Code in the same package fills the object through
 * package-private setters. Readers use the public getters, and interpret hands the object to an
 * ApplicationDataInterpreter together with the action factory. Date setters take the device's
 * string and pass it through parseDate, and setImportance converts the numeric level to a
 * Priority. Jackson reads and writes the fields directly and ignores the getters, so renaming a
 * field changes the JSON.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.mobile.v2.as.types.MobileDateUtils;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;

/**
 * Task fields of one sync item, filled by TaskDataParser. Dates arrive as UTC strings; one that
 * does not parse is logged and left absent. The start and due dates are the UTC ones when the
 * device sent them, otherwise the plain ones. Exchanged as JSON through its fields.
 */
@JsonAutoDetect(
  fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE,
  setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class TaskCommandData implements ApplicationData
{
  /**
   * Every field starts as an empty Optional, so a field the device never sent reads as having no
   * value rather than as null.
   */
  private Optional<String>             mBody             = new Optional<String>();
  private Optional<BodyData>           mBodyBase         = new Optional<BodyData>();
  private Optional<Integer>            mBodySize         = new Optional<Integer>();
  private Optional<Boolean>            mBodyTruncated    = new Optional<Boolean>();
  /**
   * Starts as an immutable empty list; setCategories replaces it with the caller's list object
   * itself.
   */
  private List<String>                 mCategories       = Collections.<String>emptyList();
  private Optional<Boolean>            mComplete         = new Optional<Boolean>();
  private Optional<Date>               mDateCompleted    = new Optional<Date>();
  private Optional<Date>               mDueDate          = new Optional<Date>();
  private Optional<Date>               mUtcDueDate       = new Optional<Date>();
  private Optional<Priority>           mImportance       = new Optional<Priority>();
  private Optional<String>             mOrdinalDate      = new Optional<String>();
  private Optional<String>             mSubOrdinalDate   = new Optional<String>();
  private Optional<Boolean>            mReminderSet      = new Optional<Boolean>();
  private Optional<Date>               mReminderTime     = new Optional<Date>();
  private Optional<Sensitivity>        mSensitivity      = new Optional<Sensitivity>();
  private Optional<Date>               mStartDate        = new Optional<Date>();
  private Optional<Date>               mUtcStartDate     = new Optional<Date>();
  private Optional<TaskRecurrenceData> mTaskRecurrence   = new Optional<TaskRecurrenceData>();
  private Optional<String>             mSubject          = new Optional<String>();

  public TaskCommandData()
  {
  }

  @Override
  public <T> T interpret(ApplicationDataInterpreter<T> interpreter, ActionFactoryWithSyncState actionFactory)
  {
    // Double dispatch: the interpreter's method for TaskCommandData runs, and its result of type T
    // is returned unchanged.
    return interpreter.interpret(this, actionFactory);
  }

  @Override
  public Optional<BodyData> getBodyBase()
  {
    return mBodyBase;
  }

  @Override
  public Optional<String> getBody()
  {
    return mBody;
  }

  public Optional<String> getSubject()
  {
    return mSubject;
  }

  public Optional<Date> getStartDate()
  {
    // If UtcStartDate was never sent or failed to parse, it is empty and the plain start date is
    // used; for example, when only StartDate was sent, that date is returned.
    return mUtcStartDate.hasValue() ? mUtcStartDate : mStartDate;
  }

  public Optional<Date> getDueDate()
  {
    // Same fallback as getStartDate, applied to the due date.
    return mUtcDueDate.hasValue() ? mUtcDueDate : mDueDate;
  }

  public Optional<Priority> getImportance()
  {
    return mImportance;
  }

  public Optional<Sensitivity> getSensitivity()
  {
    return mSensitivity;
  }

  public Optional<Boolean> getReminderSet()
  {
    return mReminderSet;
  }

  public Optional<Date> getReminderTime()
  {
    return mReminderTime;
  }

  public Optional<Boolean> getComplete()
  {
    return mComplete;
  }

  public Optional<Date> getDateCompleted()
  {
    return mDateCompleted;
  }

  public List<String> getCategories()
  {
    return mCategories;
  }

  /**
   * Each setter replaces the previous value, so the last call for a field wins.
   */
  void setBody(String body)
  {
    mBody = new Optional<String>(body);
  }

  void setBaseBody(BodyData bodyBase)
  {
    mBodyBase = new Optional<BodyData>(bodyBase);
  }

  void setBodySize(int bodySize)
  {
    mBodySize = new Optional<Integer>(bodySize);
  }

  void setBodyTruncated(boolean bodyTruncated)
  {
    mBodyTruncated = new Optional<Boolean>(bodyTruncated);
  }

  void setCategories(List<String> categories)
  {
    mCategories = categories;
  }

  void setComplete(boolean complete)
  {
    mComplete = new Optional<Boolean>(complete);
  }

  void setDateCompleted(String dateCompleted)
  {
    // A bad string is logged and also clears any earlier completion date, because the field is
    // overwritten with an empty Optional.
    mDateCompleted = parseDate(dateCompleted);
  }

  void setDueDate(String dueDate)
  {
    mDueDate = parseDate(dueDate);
  }

  void setUtcDueDate(String utcDueDate)
  {
    mUtcDueDate = parseDate(utcDueDate);
  }

  /**
   * ActiveSync importance: 0 low, 1 normal, 2 high.
   */
  void setImportance(int importance)
  {
    Priority priority;
    // Trace: 0 gives LOW and 2 gives HIGH; 1 and any other number, such as 5 or -1, fall through
    // to MEDIUM.
    switch( importance )
    {
      case 0:
        priority = Priority.LOW;
        break;
      case 2:
        priority = Priority.HIGH;
        break;
      default:
        priority = Priority.MEDIUM;
        break;
    }
    // A value is always stored, so getImportance has a value after any call.
    mImportance = new Optional<Priority>(priority);
  }

  void setOrdinalDate(String ordinalDate)
  {
    // The ordinal strings are stored as given and are not parsed as dates.
    mOrdinalDate = new Optional<String>(ordinalDate);
  }

  void setSubOrdinalData(String subOrdinalDate)
  {
    mSubOrdinalDate = new Optional<String>(subOrdinalDate);
  }

  void setReminderSet(boolean reminderSet)
  {
    mReminderSet = new Optional<Boolean>(reminderSet);
  }

  void setReminderTime(String reminderTime)
  {
    mReminderTime = parseDate(reminderTime);
  }

  /**
   * Sensitivity arrives already converted, unlike importance.
   */
  void setSensitivity(Sensitivity sensitivity)
  {
    mSensitivity = new Optional<Sensitivity>(sensitivity);
  }

  void setStartDate(String startDate)
  {
    mStartDate = parseDate(startDate);
  }

  void setUtcStartDate(String utcStartDate)
  {
    // The string is parsed at once and not kept, so a failed parse leaves nothing to retry later.
    mUtcStartDate = parseDate(utcStartDate);
  }

  void setTaskRecurrence(TaskRecurrenceData taskRecurrence)
  {
    mTaskRecurrence = new Optional<TaskRecurrenceData>(taskRecurrence);
  }

  void setSubject(String subject)
  {
    mSubject = new Optional<String>(subject);
  }

  /**
   * Wraps MobileDateUtils.parseUTCDate; null or badly formatted input raises ParseException there
   * and becomes an empty Optional here, after a warning.
   */
  private static Optional<Date> parseDate(String value)
  {
    try
    {
      // The extended form and the compact form of the same instant both give the same Date.
      return new Optional<Date>(new Date(MobileDateUtils.parseUTCDate(value)));
    }
    catch( ParseException ex )
    {
      ZELog.mobile.warn("Invalid task date: " + value);
      return new Optional<Date>();
    }
  }
}
