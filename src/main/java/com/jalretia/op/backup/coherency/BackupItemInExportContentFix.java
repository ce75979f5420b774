/*
 * Repairs items in an export by dropping the states whose stored content cannot be opened. It
 * writes no new content, so getNewDigests always returns an empty set.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class BackupItemInExportContentFix implements BackupItemContentFix
{
  @Override
  public boolean resolveContentIssuesInMetadata(
    final BackupItem entry,
    ContentAccessorFactory contentAccessorFactory)
  {
    boolean fixed = false;
    Metadata metadata = entry.getMetadata();
    List<MetadataState> states = metadata.getStates();
    ListIterator<MetadataState> statesIterator = states.listIterator();
    while (statesIterator.hasNext())
    {
      MetadataState currentState = statesIterator.next();
      // States with no accessor or no digest are kept; only a digest whose content fails to open
      // leads to removal.
      Optional<ContentAccessor> optContentAccessor = contentAccessorFactory.get(currentState);
      if (optContentAccessor.hasValue())
      {
        ContentAccessor contentAccessor = optContentAccessor.getValue();
        if (contentAccessor.hasDigest())
        {
          InputStream inputStream = null;
          try
          {
            // Opening the content is the whole check, and a stream that opens is closed straight
            // away without being read.
            inputStream = contentAccessor.getDigestContent();
          }
          catch (Exception e)
          {
            ZELog.backup.info("Removing state " + statesIterator.nextIndex() + "/" + states.size() + " with no available content " + entry.getId().toString());
            // Removing through the iterator keeps the loop valid; the logged position and size are
            // read before the removal takes place.
            statesIterator.remove();
            fixed = true;
          }
          finally
          {
            if (inputStream != null)
            {
              IOUtils.closeQuietly(inputStream);
            }
          }
        }
      }
    }

    return fixed;
  }

  @Override
  public Set<String> getNewDigests()
  {
    return Collections.<String>emptySet();
  }

}
