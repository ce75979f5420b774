/*
 * Assembles a TaskApplicationDataEncoder per request. The priority and sensitivity encoders are
 * shared instances, and the recurrence encoder comes from TaskRecurrenceDataEncoderFactory for the
 * same Context. The body-content encoder is picked from three injected ones by EAS version.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.TaskApplicationDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.TaskPriorityEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.TaskSensitivityEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;
import com.jalretia.mobile.v2.as.encoders.eas25.TaskBodyContentEncoder25;

@Singleton
public class TaskApplicationDataEncoderFactory {

  private final TaskPriorityEncoder mTaskPriorityEncoder;
  private final TaskSensitivityEncoder mTaskSensitivityEncoder;
  private final TaskRecurrenceDataEncoderFactory mTaskRecurrenceDataEncoderFactory;

  /**
   * Held as the common BodyContentEncoder type so create can assign any of the three to one local;
   * the 2.5 slot holds the task-specific TaskBodyContentEncoder25.
   */
  private final BodyContentEncoder mBodyContentEncoder25;
  private final BodyContentEncoder mBodyContentEncoder120;
  private final BodyContentEncoder mBodyContentEncoder140;

  @Inject
  public TaskApplicationDataEncoderFactory(TaskPriorityEncoder taskPriorityEncoder,
      TaskSensitivityEncoder taskSensitivityEncoder,
      TaskRecurrenceDataEncoderFactory taskRecurrenceDataEncoderFactory,
      TaskBodyContentEncoder25 bodyContentEncoder25,
      BodyContentEncoder120 bodyContentEncoder120,
      BodyContentEncoder140 bodyContentEncoder140) {
    mTaskPriorityEncoder = taskPriorityEncoder;
    mTaskSensitivityEncoder = taskSensitivityEncoder;
    mTaskRecurrenceDataEncoderFactory = taskRecurrenceDataEncoderFactory;
    mBodyContentEncoder25 = bodyContentEncoder25;
    mBodyContentEncoder120 = bodyContentEncoder120;
    mBodyContentEncoder140 = bodyContentEncoder140;
  }

  public TaskApplicationDataEncoder create(Context context) {
    BodyContentEncoder bodyContentEncoder;
    // Checks run newest first so the 14.0 test claims 14.x contexts before the 12.0 test can. A
    // 12.1 context fails here, passes the next test and gets the 12.0 encoder. Only versions below
    // 12.0, such as 2.5, reach the else.
    if (context.getEasVersion().isAtLeast(EasVersion.EAS_140)) {
      bodyContentEncoder = mBodyContentEncoder140;
    } else if (context.getEasVersion().isAtLeast(EasVersion.EAS_120)) {
      bodyContentEncoder = mBodyContentEncoder120;
    } else {
      bodyContentEncoder = mBodyContentEncoder25;
    }
    return new TaskApplicationDataEncoder(
        mTaskPriorityEncoder,
        mTaskSensitivityEncoder,
        mTaskRecurrenceDataEncoderFactory.create(context),
        bodyContentEncoder
    );
  }
}
