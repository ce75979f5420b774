/*
 * Base for item visitors, adding a helper that collects content digests from every stored state of
 * an item.
 */
package com.jalretia.backup.v2;

import com.jalretia.mobile.v2.as.commands.Optional;

public abstract class BackupItemVisitor extends AbstractAsyncVisitor<BackupItem>
{

  protected void appendDigestsToList(
    BackupItem entry, ContentAccessorFactory contentAccessorFactory, PurgeDigestList list
  )
    throws Exception
  {
    for(MetadataState state: entry.getMetadata().getStates())
    {
      // States without a content accessor, or whose accessor has no digest, add nothing. Each
      // other state appends one digest, so an item with three such states adds three.
      Optional<ContentAccessor> optContentAccessor = contentAccessorFactory.get(state);
      if ( optContentAccessor.hasValue() )
      {
        ContentAccessor digestAccessor = optContentAccessor.getValue();
        if ( digestAccessor.hasDigest() ) {
          list.append(digestAccessor.getDigest());
        }
      }
    }
  }
}
