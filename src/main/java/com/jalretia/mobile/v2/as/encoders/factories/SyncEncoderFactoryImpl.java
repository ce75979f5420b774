/*
 * Builds a SyncEncoder for each request from the calendar, task, email and contact data encoders
 * plus a note encoder chosen by EAS version. The four sub-factories are called on every create, so
 * each returned SyncEncoder carries encoders built for that request's Context. The two note
 * encoders are injected once and reused.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.SyncEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.NoteApplicationDataEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubNoteApplicationDataEncoder;

@Singleton
public class SyncEncoderFactoryImpl implements com.jalretia.mobile.v2.as.encoders.commons.SyncEncoderFactory {

  private final CalendarApplicationDataEncoderFactory mCalendarApplicationDataEncoderFactory;
  private final ContactApplicationDataEncoderFactory mContactApplicationDataEncoderFactory;
  private final TaskApplicationDataEncoderFactory mTaskApplicationDataEncoderFactory;
  private final EmailApplicationDataEncoderFactory mEmailApplicationDataEncoderFactory;
  private final NoteApplicationDataEncoder140 mNoteApplicationDataEncoder140;
  private final StubNoteApplicationDataEncoder mStubNoteApplicationDataEncoder;

  @Inject
  public SyncEncoderFactoryImpl(
      CalendarApplicationDataEncoderFactory calendarApplicationDataEncoderFactory,
      ContactApplicationDataEncoderFactory contactApplicationDataEncoderFactory,
      TaskApplicationDataEncoderFactory taskApplicationDataEncoderFactory,
      EmailApplicationDataEncoderFactory emailApplicationDataEncoderFactory,
      NoteApplicationDataEncoder140 noteApplicationDataEncoder140,
      StubNoteApplicationDataEncoder stubNoteApplicationDataEncoder) {
    mCalendarApplicationDataEncoderFactory = calendarApplicationDataEncoderFactory;
    mContactApplicationDataEncoderFactory = contactApplicationDataEncoderFactory;
    mTaskApplicationDataEncoderFactory = taskApplicationDataEncoderFactory;
    mEmailApplicationDataEncoderFactory = emailApplicationDataEncoderFactory;
    mNoteApplicationDataEncoder140 = noteApplicationDataEncoder140;
    mStubNoteApplicationDataEncoder = stubNoteApplicationDataEncoder;
  }

  @Override
  public SyncEncoder create(Context context) {
    // Versions at or above 14.0 get the real note encoder. For example, a 12.1 context fails this
    // test and falls through to the stub one below.
    if (context.getEasVersion().isAtLeast(EasVersion.EAS_140)) {
      // Arguments are positional in the order calendar, task, email, note, contact, which differs
      // from the field order. Keep both calls in step with the SyncEncoder constructor.
      return new SyncEncoder(
          mCalendarApplicationDataEncoderFactory.create(context),
          mTaskApplicationDataEncoderFactory.create(context),
          mEmailApplicationDataEncoderFactory.create(context),
          mNoteApplicationDataEncoder140,
          mContactApplicationDataEncoderFactory.create(context)
      );
    }

    // Identical to the branch above except for the stub note encoder in the fourth slot.
    return new SyncEncoder(
        mCalendarApplicationDataEncoderFactory.create(context),
        mTaskApplicationDataEncoderFactory.create(context),
        mEmailApplicationDataEncoderFactory.create(context),
        mStubNoteApplicationDataEncoder,
        mContactApplicationDataEncoderFactory.create(context)
    );
  }
}
