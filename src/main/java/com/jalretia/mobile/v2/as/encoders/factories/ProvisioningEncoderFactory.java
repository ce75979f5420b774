/*
 * Builds a provisioning encoder whose policy part depends on the EAS version. EAS_121 and later
 * get a PoliciesEncoder over SpecPoliciesEncoder121, and EAS_120 gets one over
 * SpecPoliciesEncoder120. Anything older gets ProvisionDataEncoder25 with no policies encoder.
 * Each create call nests new encoder objects around the shared injected spec encoders.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.EncoderCreator;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.encoders.commons.PoliciesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.ProvisionEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.ProvisionDataEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.SpecPoliciesEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas121to141.SpecPoliciesEncoder121;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubSpecPoliciesEncoder;
import com.jalretia.mobile.v2.as.encoders.eas25.ProvisionDataEncoder25;

@Singleton
public class ProvisioningEncoderFactory implements EncoderCreator{

  private final SpecPoliciesEncoder121 mSpecPoliciesEncoder121;
  private final SpecPoliciesEncoder120 mSpecPoliciesEncoder120;
  private final StubSpecPoliciesEncoder mStubSpecPoliciesEncoder;

  @Inject
  public ProvisioningEncoderFactory(final SpecPoliciesEncoder121 specPoliciesEncoder121,
      final SpecPoliciesEncoder120 specPoliciesEncoder120,
      final StubSpecPoliciesEncoder stubSpecPoliciesEncoder) {
    mSpecPoliciesEncoder121 = specPoliciesEncoder121;
    mSpecPoliciesEncoder120 = specPoliciesEncoder120;
    mStubSpecPoliciesEncoder = stubSpecPoliciesEncoder;
  }

  @Override
  public Encoder create(final Context context) {

    // isAtLeast is checked first, so EAS_121, EAS_140 and EAS_141 all stop here. EAS_120 fails it
    // and reaches the exact equals test below.
    if (context.getEasVersion().isAtLeast(EasVersion.EAS_121)) {
      return new ProvisionEncoder(
          new ProvisionDataEncoder120(new PoliciesEncoder(mSpecPoliciesEncoder121)));
    }
    else if (context.getEasVersion().equals(EasVersion.EAS_120)) {
      return new ProvisionEncoder(
          new ProvisionDataEncoder120(new PoliciesEncoder(mSpecPoliciesEncoder120)));
    }
    else {
      // Any version below EAS_120, such as EAS_25, lands here, and this path uses none of the
      // injected encoders.
      return new ProvisionEncoder(new ProvisionDataEncoder25());
    }

  }

}
