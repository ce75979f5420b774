/*
 * Writes a task's fields as tagged elements through an AsWriter, in a fixed order: start and due
 * dates, completion, completed date, subject, body, importance, recurrence, reminder, sensitivity
 * and categories. Most fields are written only when their holder reports a value, but the
 * completion flag is written for every task. Body, priority, recurrence and sensitivity go to the
 * encoders handed to the constructor, and each writes into the same writer, so the element order
 * follows the order of calls in encode. Dates are built from millisecond times through
 * UTCDateFormatter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.mobile.v2.as.events.data.TaskEventData;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;

public class TaskApplicationDataEncoder {
    /**
     * Element tag codes passed to AsWriter; the reminder pair sits in the same numeric range as
     * the rest.
     */
    private static final int TAG_SUBJECT = 2336;
    private static final int TAG_START_DATE = 2334;
    private static final int TAG_DUE_DATE = 2316;
    private static final int TAG_UTC_DUE_DATE = 2317;
    private static final int TAG_UTC_START_DATE = 2335;
    private static final int TAG_COMPLETE = 2314;
    private static final int TAG_CATEGORIES = 2312;
    private static final int TAG_CATEGORY = 2313;
    private static final int TAG_DATE_COMPLETED = 2315;

    private static final int TAG_REMINDER_SET = 2331;
    private static final int TAG_REMINDER_TIME = 2332;

    private final TaskPriorityEncoder mTaskPriorityEncoder;
    private final TaskSensitivityEncoder mTaskSensitivityEncoder;
    private final TaskRecurrenceDataEncoder mTaskRecurrenceDataEncoder;
    private final BodyContentEncoder mBodyContentEncoder;

    public TaskApplicationDataEncoder(TaskPriorityEncoder taskPriorityEncoder,
                                      TaskSensitivityEncoder taskSensitivityEncoder,
                                      TaskRecurrenceDataEncoder taskRecurrenceDataEncoder,
                                      BodyContentEncoder bodyContentEncoder) {
        mTaskPriorityEncoder = taskPriorityEncoder;
        mTaskSensitivityEncoder = taskSensitivityEncoder;
        mTaskRecurrenceDataEncoder = taskRecurrenceDataEncoder;
        mBodyContentEncoder = bodyContentEncoder;
    }

    @Override
    public String toString() {
        // Each delegate's toString is nested with its own newlines replaced by newline plus two
        // spaces, so multi-line output stays indented under the braces, e.g. "X {\n}" becomes "X
        // {\n  }".
        return getClass().getSimpleName() + " {\n  " + mTaskPriorityEncoder.toString().replaceAll("\n", "\n  ") +
                "\n  " + mTaskSensitivityEncoder.toString().replaceAll("\n", "\n  ") +
                "\n  " + mTaskRecurrenceDataEncoder.toString().replaceAll("\n", "\n  ") +
                "\n  " + mBodyContentEncoder.toString().replaceAll("\n", "\n  ") +
                "\n}";
    }

    /**
     * Expects eventData and each holder it returns to be non-null; an IOException from the writer
     * propagates mid-way and leaves the elements written so far in place.
     */
    public void encode(
        AsWriter asWriter,
        TaskEventData eventData,
        BodyPreference bodyPreference
    ) throws IOException {

        // Each date is written twice from the same millisecond time: once formatted in UTC and
        // once formatted for the JVM default time zone.
        if(eventData.getStartDate().hasValue()) {
            asWriter.writeTagWithContent(TAG_UTC_START_DATE,
                    new UTCDateFormatter(eventData.getStartDate().getValue().getTime(), false).formatUTCDate());
            asWriter.writeTagWithContent(TAG_START_DATE,
                    new UTCDateFormatter(eventData.getStartDate().getValue().getTime(), false).formatUTCDate(TimeZone.getDefault()));
        }

        if(eventData.getDueDate().hasValue()) {
            asWriter.writeTagWithContent(TAG_UTC_DUE_DATE,
                    new UTCDateFormatter(eventData.getDueDate().getValue().getTime(), false).formatUTCDate());
            asWriter.writeTagWithContent(TAG_DUE_DATE,
                    new UTCDateFormatter(eventData.getDueDate().getValue().getTime(), false).formatUTCDate(TimeZone.getDefault()));
        }

        // Written even when no other field is present.
        asWriter.writeTagWithContent(TAG_COMPLETE, eventData.isCompleted());

        // A completed date whose time is zero or negative is skipped, so an epoch placeholder
        // produces no element.
        if(eventData.getDateCompleted().hasValue() && eventData.getDateCompleted().getValue().getTime() > 0) {
            asWriter.writeTagWithContent(TAG_DATE_COMPLETED,
                    new UTCDateFormatter(eventData.getDateCompleted().getValue().getTime(), false).formatUTCDate());
        }

        if(eventData.getSubject().hasValue()) {
            asWriter.writeTagWithContent(TAG_SUBJECT, eventData.getSubject().getValue());
        }

        if(eventData.getBody().hasValue()) {
            // BodyContentEncoder chooses which variant to emit according to bodyPreference.
            mBodyContentEncoder.encodePlainOrHtml(
                asWriter,
                eventData.getBody().getValue(),
                eventData.getBody().getValue(), // same body text used as the html variant
                bodyPreference
            );
        }

        if(eventData.getImportance().hasValue()) {
            mTaskPriorityEncoder.encode(asWriter, eventData.getImportance().getValue());
        }

        if(eventData.getRecurrence().hasValue()) {
            mTaskRecurrenceDataEncoder.encode(asWriter, eventData.getRecurrence().getValue());
        }

        // The reminder time is only reachable inside this branch, so with the reminder off neither
        // tag is written even if a time is stored.
        if(eventData.isReminderSet()) {
            asWriter.writeTagWithContent(TAG_REMINDER_SET, eventData.isReminderSet());

            if(eventData.isReminderSet() && eventData.getReminderTime().hasValue()){
                asWriter.writeTagWithContent(TAG_REMINDER_TIME,
                        new UTCDateFormatter(eventData.getReminderTime().getValue().getTime(), false).formatUTCDate());
            }
        }

        if(eventData.getSensitivity().hasValue()) {
            mTaskSensitivityEncoder.encode(asWriter, eventData.getSensitivity().getValue());
        }
        if (eventData.hasCategories()) {
            // The single-argument call is paired with writeEndTag after the loop, which closes it;
            // each category becomes one child element in iteration order.
            asWriter.writeTagWithContent(TAG_CATEGORIES);
            for (String category : eventData.getCategories())
            {
                asWriter.writeTagWithContent(TAG_CATEGORY, category);
            }
            asWriter.writeEndTag();
        }
    }

}
