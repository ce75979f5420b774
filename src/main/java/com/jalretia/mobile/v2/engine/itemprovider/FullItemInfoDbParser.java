/*
 * Turns one result-set row into a FullItemInfo by reading columns by position, normalising a few
 * values and adding the mailbox id given at construction. The column order must match the query
 * that produced the row. That includes the column read only when the server version is at least 8.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.BCodec;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.lib.ZimbraVersion;

public class FullItemInfoDbParser implements ResultSetParser<FullItemInfo>
{
  private final int mMailboxId;

  public FullItemInfoDbParser(int mailboxId)
  {
    mMailboxId = mailboxId;
  }

  @Override
  public FullItemInfo readFromResultSet(ResultSet resultSet)
          throws SQLException
  {
    // Columns are read through a running index, so adding, removing or reordering a read shifts
    // every column after it.
    int counter = 1;

    int   itemId     = resultSet.getInt(counter++);
    byte  type       = resultSet.getByte(counter++);
    int   parent_id  = resultSet.getInt(counter++);
    if( parent_id == 0 )
    {
      parent_id = -1;
    }
    int   folder_id  = resultSet.getInt(counter++);
    int   index_id   = resultSet.getInt(counter++);
    // wasNull must be checked right after getInt, because getInt returns 0 for SQL NULL; a null
    // index id becomes -1.
    if (resultSet.wasNull()) {
      index_id = -1;
    }
    int   imap_id    = resultSet.getInt(counter++);
    int   date       = resultSet.getInt(counter++);
    long  size       = resultSet.getLong(counter++);
    String locator       = resultSet.getString(counter++);
    String blob_digest   = resultSet.getString(counter++);
    int   unread_count  = resultSet.getInt(counter++);
    int   flags         = resultSet.getInt(counter++);
    String tags;
    // Before version 8, tags are read as a number and stored as its decimal text, so 12 becomes
    // "12".
    if (ZimbraVersion.current.isAtLeast(8))
    {
      tags = resultSet.getString(counter++);
    }
    else
    {
      tags = String.valueOf(resultSet.getLong(counter++));
    }
    String subject      = resultSet.getString(counter++);
    String name         = resultSet.getString(counter++);
    String metadata     = handleMetadata(resultSet.getString(counter++));
    int    mod_metadata  = resultSet.getInt(counter++);
    int    dateChanged   = resultSet.getInt(counter++);
    int    mod_content   = resultSet.getInt(counter++);
    String uuid          = "";
    if (ZimbraVersion.current.isAtLeast(8)) {
      uuid                  = resultSet.getString(counter++);
    }

    // Both dates are seconds turned into milliseconds through a long multiply, so 1500 becomes
    // 1500000 without int overflow.
    return new FullItemInfo(
            itemId,
            type,
            parent_id,
            folder_id,
            index_id,
            imap_id,
            date * 1000L,
            size,
            locator,
            blob_digest,
            unread_count,
            flags,
            tags,
            subject,
            name,
            metadata,
            mod_metadata,
            mod_content,
            dateChanged * 1000L,
            uuid,
            mMailboxId
    );
  }

  /**
   * Metadata starting with "=?" is decoded as an RFC 2047 B-encoded word in UTF-8. Null, empty or
   * other values are returned unchanged. A decoding error is rethrown unchecked.
   */
  private String handleMetadata(String metadata)
  {
    if( !StringUtils.isEmpty(metadata) && metadata.startsWith("=?") )
    {
      try
      {
        return new BCodec("utf-8").decode(metadata);
      }
      catch( DecoderException ex )
      {
        throw new RuntimeException(ex);
      }
    }
    return metadata;
  }
}
