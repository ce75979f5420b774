/*
 * Maps the single injected folder update encoder to EAS versions 2.5, 12.0, 12.1, 14.0 and 14.1,
 * so the inherited lookup returns the same instance for each. No device overrides are registered,
 * and any other version throws.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.FolderUpdateEncoder;

@Singleton
public class FolderUpdateEncoderFactory extends EncoderCreatorAdapter {
  @Inject
  public FolderUpdateEncoderFactory(FolderUpdateEncoder folderUpdateEncoder) {
    mMapEncoders.put(EasVersion.EAS_141, folderUpdateEncoder);
    mMapEncoders.put(EasVersion.EAS_140, folderUpdateEncoder);
    mMapEncoders.put(EasVersion.EAS_121, folderUpdateEncoder);
    mMapEncoders.put(EasVersion.EAS_120, folderUpdateEncoder);
    mMapEncoders.put(EasVersion.EAS_25, folderUpdateEncoder);
  }
}
