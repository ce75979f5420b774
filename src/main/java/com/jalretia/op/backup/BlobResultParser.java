/*
 * Maps one row of the blob query to a BlobInfo, adding the volume id fixed at construction because
 * the selected columns do not include it.
 */
package com.jalretia.op.backup;

import com.jalretia.mobile.v2.engine.itemprovider.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobResultParser implements ResultSetParser<BlobInfo> {
  private final String mVolumeId;

  public BlobResultParser(String volumeId) {
    mVolumeId = volumeId;
  }

  @Override
  public BlobInfo readFromResultSet(ResultSet resultSet) throws SQLException {
    // The mod_content column fills the revision argument.
    return new BlobInfo(
      resultSet.getInt("mailbox_id"),
      resultSet.getInt("item_id"),
      resultSet.getInt("mod_content"),
      mVolumeId,
      resultSet.getLong("size"),
      resultSet.getString("blob_digest")
    );
  }
}
