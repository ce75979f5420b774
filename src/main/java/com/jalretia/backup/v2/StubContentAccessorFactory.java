/*
 * A content accessor factory that returns a new Optional, built with no argument, for every
 * metadata state and never builds an accessor.
 */
package com.jalretia.backup.v2;

import com.jalretia.mobile.v2.as.commands.Optional;

public class StubContentAccessorFactory implements ContentAccessorFactory {

  @Override
  public Optional<ContentAccessor> get(MetadataState metadataState) {
    return new Optional<>();
  }
}
