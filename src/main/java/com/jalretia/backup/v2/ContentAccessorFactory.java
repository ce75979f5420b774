/*
 * Maps a metadata state to an Optional ContentAccessor for its content.
 */
package com.jalretia.backup.v2;

import com.jalretia.mobile.v2.as.commands.Optional;

public interface ContentAccessorFactory
{
    Optional<ContentAccessor> get(MetadataState metadataState);
}
