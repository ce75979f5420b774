package com.jalretia.backup.v2.restore;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Utils;

/**
 * Fills a map from item id to either a parsed MimeMessage or the item's Metadata. A later visit of
 * the same id overwrites the earlier value.
 */
class MapItemVisitor extends BackupItemVisitor
{
  private Map<Integer, Object> mMap;

  public MapItemVisitor(Map<Integer, Object> map)
  {
    mMap = map;
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    List<MetadataState> states = entry.getMetadata().getStates();
    // Items with no state, or with an id at or below Mailbox.getHighestSystemId(), are skipped and
    // never enter the map.
    if (states.size() > 0 && entry.getId().getItemId() > Mailbox.getHighestSystemId())
    {
      MetadataState lastState = states.get(states.size()-1);
      // Retrieve the content of the latest state
      Optional<ContentAccessor> optContentAccessor = contentAccessorFactory.get(lastState);
      if (optContentAccessor.hasValue())
      {
        ContentAccessor contentAccessor = optContentAccessor.getValue();
        if (contentAccessor.hasDigest())
        {
          InputStream is;
          // Check if the digest content is a GZIP
          boolean isGzipped;
          InputStream probe = contentAccessor.getDigestContent();
          try
          {
            isGzipped = Utils.isGzipped(probe);
          }
          finally
          {
            probe.close();
          }
          // a GZIP needs to be uncompressed to read its content (std MIME)
          if (isGzipped) is = new GZIPInputStream(contentAccessor.getDigestContent());
          // else nothing to do
          else is = contentAccessor.getDigestContent();

          try
          {
            // create the std MIME
            MimeMessage mime = new MimeMessage(null, is);
            // put it into the map because it is a MIME message
            mMap.put(entry.getId().getItemId(), mime);
          }
          finally
          {
            is.close();
          }
        }
        else
        {
          // Without a digest, the full Metadata with all its states is stored, not just the latest
          // state.
          Metadata metadata = entry.getMetadata();

          // put it into the map because it is a metadata
          mMap.put(entry.getId().getItemId(), metadata);
        }
      }
      else
      {
        Metadata metadata = entry.getMetadata();

        // put it into the map because it is a metadata
        mMap.put(entry.getId().getItemId(), (Object) metadata);
      }
    }
  }

}
