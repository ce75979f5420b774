/*
 * Builds the contact application-data encoder for a request. The body encoder is chosen from the
 * protocol version first and the device platform second. Every branch uses the 140 categories
 * encoder. Both are then passed to either an Android-specific subclass or the default
 * implementation, depending on the reported Android version.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.ContactApplicationDataEncoderImpl;
import com.jalretia.mobile.v2.as.encoders.commons.ContactsCategoriesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.devices.android.ContactApplicationDataEncoderAndroidPre412;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.ContactsCategoriesEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubContactsCategoriesEncoder;
import com.jalretia.mobile.v2.as.encoders.eas25.ContactBodyContentEncoder25;
import com.jalretia.mobile.v2.as.encoders.eas25.ContactBodyContentEncoderIOS25;

import org.openzal.zal.lib.Version;

@Singleton
public class ContactApplicationDataEncoderFactory
{
  private final ContactsCategoriesEncoder140 mContactsCategoriesEncoder;
  private final StubContactsCategoriesEncoder mStubContactsCategoriesEncoder;
  private final ContactBodyContentEncoder25 mBodyContentEncoder25;
  private final ContactBodyContentEncoderIOS25 mBodyContentEncoderIOS25;
  private final BodyContentEncoder120 mBodyContentEncoder120;
  private final BodyContentEncoder140 mBodyContentEncoder140;

  @Inject
  public ContactApplicationDataEncoderFactory(
    ContactsCategoriesEncoder140 contactsCategoriesEncoder,
    StubContactsCategoriesEncoder stubContactsCategoriesEncoder,
    ContactBodyContentEncoder25 bodyContentEncoder,
    ContactBodyContentEncoderIOS25 bodyContentEncoderIOS,
    BodyContentEncoder120 bodyContentEncoder120,
    BodyContentEncoder140 bodyContentEncoder140
  )
  {
    mContactsCategoriesEncoder = contactsCategoriesEncoder;
    mStubContactsCategoriesEncoder = stubContactsCategoriesEncoder;
    mBodyContentEncoder25 = bodyContentEncoder;
    mBodyContentEncoderIOS25 = bodyContentEncoderIOS;
    mBodyContentEncoder120 = bodyContentEncoder120;
    mBodyContentEncoder140 = bodyContentEncoder140;
  }

  public ContactApplicationDataEncoderImpl create( Context context )
  {
    BodyContentEncoder bodyContentEncoder;
    ContactsCategoriesEncoder contactsCategoriesEncoder;

    // The version tiers are tested before the platform, so an iOS context at 120 or above gets the
    // same body encoder as any other device. The higher tier must come first because
    // isAtLeast(EAS_120) also holds for 140.
    if( context.getEasVersion().isAtLeast( EasVersion.EAS_140 ) )
    {
      bodyContentEncoder = mBodyContentEncoder140;
      contactsCategoriesEncoder = mContactsCategoriesEncoder;
    }
    else if( context.getEasVersion().isAtLeast( EasVersion.EAS_120 ) )
    {
      bodyContentEncoder = mBodyContentEncoder120;
      contactsCategoriesEncoder = mContactsCategoriesEncoder;
    }
    else if( context.isiOS() )
    {
      bodyContentEncoder = mBodyContentEncoderIOS25;
      contactsCategoriesEncoder = mContactsCategoriesEncoder;
    }
    else
    {
      bodyContentEncoder = mBodyContentEncoder25;
      contactsCategoriesEncoder = mContactsCategoriesEncoder;
    }

    // This test is independent of the version branches above. A context that reports Android older
    // than 4.1.2 gets the Android subclass at every protocol version, with the same body and
    // categories encoders as the default case.
    if( context.isAndroidOlderThan( new Version( "4.1.2" ) ) )
    {
      return new ContactApplicationDataEncoderAndroidPre412(
        bodyContentEncoder,
        contactsCategoriesEncoder
      );
    }
    return new ContactApplicationDataEncoderImpl(
      bodyContentEncoder,
      contactsCategoriesEncoder
    );
  }
}
