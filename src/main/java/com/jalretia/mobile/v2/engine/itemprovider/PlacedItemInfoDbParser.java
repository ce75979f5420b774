/*
 * Maps one result row, with item id, sequence, date and folder id in columns 1 to 4, to a
 * PlacedItemInfo.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.PlacedItemInfo;

public class PlacedItemInfoDbParser implements ResultSetParser<PlacedItemInfo>
{

  @Override
  public PlacedItemInfo readFromResultSet(ResultSet resultSet) throws SQLException
  {
    int itemId = resultSet.getInt(1);
    int sequence = resultSet.getInt(2);
    long date = resultSet.getLong(3);
    int folderId = resultSet.getInt(4);
    // The constructor takes folder id first; the date is scaled by 1000, so 1,500 becomes
    // 1,500,000.
    return new PlacedItemInfo(folderId, itemId, sequence, date*1000);
  }

}
