/*
 * Maps the first three columns of a row to an ItemInfo (id, sequence, date), multiplying the date
 * by 1000, so 1700 becomes 1700000.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.ItemInfo;

public class ItemInfoDbParser implements ResultSetParser<ItemInfo>
{
  @Override
  public ItemInfo readFromResultSet(ResultSet resultSet)
      throws SQLException
  {
    int itemId   = resultSet.getInt( 1 );
    int sequence = resultSet.getInt( 2 );
    long date    = resultSet.getLong( 3 );

    return new ItemInfo(itemId, sequence, date * 1000L);
  }
}
