/*
 * Maps the single injected folder delete encoder to EAS versions 2.5, 12.0, 12.1, 14.0 and 14.1,
 * so the inherited lookup returns the same instance for each. No device overrides are registered,
 * and any other version throws.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.FolderDeleteEncoder;

@Singleton
public class FolderDeleteEncoderFactory extends EncoderCreatorAdapter {
  @Inject
  public FolderDeleteEncoderFactory(FolderDeleteEncoder folderDeleteEncoder) {
    mMapEncoders.put(EasVersion.EAS_141, folderDeleteEncoder);
    mMapEncoders.put(EasVersion.EAS_140, folderDeleteEncoder);
    mMapEncoders.put(EasVersion.EAS_121, folderDeleteEncoder);
    mMapEncoders.put(EasVersion.EAS_120, folderDeleteEncoder);
    mMapEncoders.put(EasVersion.EAS_25, folderDeleteEncoder);
  }
}
