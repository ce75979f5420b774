/*
 * Returns the same injected folder sync encoder for every context. It never checks the EAS version
 * or device, so, unlike the map-based factories here, it never throws for an unlisted version.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.EncoderCreator;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.encoders.commons.FolderSyncEncoder;

@Singleton
public class FolderSyncEncoderFactory implements EncoderCreator {
  private final FolderSyncEncoder mFolderChangesEncoder;

  @Inject
  public FolderSyncEncoderFactory(FolderSyncEncoder folderChangesEncoder) {
    mFolderChangesEncoder = folderChangesEncoder;
  }

  @Override
  public Encoder create(Context context) {
    return mFolderChangesEncoder;
  }
}
