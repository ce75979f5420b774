/*
 * Changes only how contact dates are formatted. Body and category encoding stay with the
 * superclass, which gets both encoders from the constructor.
 */
package com.jalretia.mobile.v2.as.encoders.commons.devices.android;

import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.ContactApplicationDataEncoderImpl;
import com.jalretia.mobile.v2.as.encoders.commons.ContactsCategoriesEncoder;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.util.Date;

/**
 * Contacts for Android clients older than 4.1.2, which show Birthday and Anniversary in the
 * device's time zone: the day is sent at noon UTC instead of midnight, so it shows as the same day
 * in every zone from UTC-12 to UTC+11.
 */
public class ContactApplicationDataEncoderAndroidPre412 extends ContactApplicationDataEncoderImpl
{
  /**
   * 12 × 60 × 60 × 1000 = 43,200,000 milliseconds.
   */
  private static final long sHalfDay = 12L * 60L * 60L * 1000L;

  public ContactApplicationDataEncoderAndroidPre412(
    BodyContentEncoder bodyContentEncoder,
    ContactsCategoriesEncoder contactsCategoriesEncoder
  )
  {
    super(bodyContentEncoder, contactsCategoriesEncoder);
  }

  @Override
  protected String formatDate(Date date)
  {
    // Midnight UTC on the day plus 43,200,000 ms is 12:00 UTC. That reads as 00:00 at UTC-12 and
    // as 23:00 at UTC+11, the same date either way.
    return new UTCDateFormatter(date.getTime() + sHalfDay, false).formatUTCDate();
  }
}
