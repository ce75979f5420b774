/*
 * Registers a Settings encoder tree for each supported EAS version in the inherited mMapEncoders
 * map, keyed by EasVersion and built from injected leaf encoders. Only EAS 14.1 gets the real
 * rights-management, setting-accounts and primary-SMTP encoders. Versions 14.0, 12.1, 12.0 and 2.5
 * receive the stub variants for those parts. All wiring happens once in the constructor, so the
 * map is complete before any caller can reach the instance.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.EmailAddressesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.StubEmailAddressesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.EmailAddressesEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.SettingsEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.UserInformationEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubPrimarySmtpAddressEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubRightManagementInformationEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubSettingAccountsEncoder;
import com.jalretia.mobile.v2.as.encoders.eas141.PrimarySmtpAddressEncoder141;
import com.jalretia.mobile.v2.as.encoders.eas141.RightManagementInformationEncoder141;
import com.jalretia.mobile.v2.as.encoders.eas141.SettingAccountsEncoder141;

/**
 * Guice keeps one instance per injector, so the encoder trees built below are shared by every
 * request that uses this factory.
 */
@Singleton
public class SettingsEncoderFactory extends EncoderCreatorAdapter {

  /**
   * Main constructor.
   */
  @Inject
  public SettingsEncoderFactory(StubSettingAccountsEncoder stubSettingAccountsEncoder,
      RightManagementInformationEncoder141 rightManagementInformationEncoder141,
      StubRightManagementInformationEncoder stubRightManagementInformationEncoder,
      StubEmailAddressesEncoder stubEmailAddressesEncoder,
      PrimarySmtpAddressEncoder141 primarySmtpAddressEncoder141,
      StubPrimarySmtpAddressEncoder stubPrimarySmtpAddressEncoder) {
    // Built with the real primary-SMTP encoder and used only inside the EAS 14.1 setting-accounts
    // encoder. In that tree the second argument of UserInformationEncoder120 is the stub
    // email-addresses encoder instead.
    EmailAddressesEncoder emailAddressesEncoder141 = new EmailAddressesEncoder120(
        primarySmtpAddressEncoder141);

    // EAS 14.1
    mMapEncoders.put(
        EasVersion.EAS_141,
        new SettingsEncoder120(
            rightManagementInformationEncoder141,
            new UserInformationEncoder120(
                new SettingAccountsEncoder141(
                    emailAddressesEncoder141
                ),
                stubEmailAddressesEncoder
            )
        )
    );

    // Built with the stub primary-SMTP encoder. This one instance goes to the user-information
    // encoders of 14.0, 12.1, 12.0 and 2.5 alike, so changing it changes all four versions, even
    // though each version still gets its own SettingsEncoder120.
    EmailAddressesEncoder emailAddressesEncoder120 = new EmailAddressesEncoder120(
        stubPrimarySmtpAddressEncoder);

    // EAS 14.0
    mMapEncoders.put(
        EasVersion.EAS_140,
        new SettingsEncoder120(
            stubRightManagementInformationEncoder,
            new UserInformationEncoder120(
                stubSettingAccountsEncoder,
                emailAddressesEncoder120
            )
        )
    );

    // EAS 12.1
    mMapEncoders.put(
        EasVersion.EAS_121,
        new SettingsEncoder120(
            stubRightManagementInformationEncoder,
            new UserInformationEncoder120(
                stubSettingAccountsEncoder,
                emailAddressesEncoder120
            )
        )
    );

    // EAS 12.0
    mMapEncoders.put(
        EasVersion.EAS_120,
        new SettingsEncoder120(
            stubRightManagementInformationEncoder,
            new UserInformationEncoder120(
                stubSettingAccountsEncoder,
                emailAddressesEncoder120
            )
        )
    );

    // EAS 2.5
    mMapEncoders.put(
        EasVersion.EAS_25,
        new SettingsEncoder120(
            stubRightManagementInformationEncoder,
            new UserInformationEncoder120(
                stubSettingAccountsEncoder,
                emailAddressesEncoder120
            )
        )
    );
  }
}
