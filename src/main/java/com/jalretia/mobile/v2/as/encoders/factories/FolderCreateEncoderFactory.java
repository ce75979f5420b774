/*
 * Maps the single injected folder create encoder to EAS versions 2.5, 12.0, 12.1, 14.0 and 14.1,
 * so the inherited lookup returns the same instance for each. No device overrides are registered,
 * and any other version throws.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.FolderCreateEncoder;

@Singleton
public class FolderCreateEncoderFactory extends EncoderCreatorAdapter {
  @Inject
  public FolderCreateEncoderFactory(FolderCreateEncoder folderCreateEncoder) {
    mMapEncoders.put(EasVersion.EAS_141, folderCreateEncoder);
    mMapEncoders.put(EasVersion.EAS_140, folderCreateEncoder);
    mMapEncoders.put(EasVersion.EAS_121, folderCreateEncoder);
    mMapEncoders.put(EasVersion.EAS_120, folderCreateEncoder);
    mMapEncoders.put(EasVersion.EAS_25, folderCreateEncoder);
  }
}
