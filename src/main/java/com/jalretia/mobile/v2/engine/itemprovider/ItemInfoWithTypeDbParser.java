/*
 * Reads id, sequence and date like the plain item parser, plus a fourth column as the type byte;
 * the date is multiplied by 1000.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ItemInfoWithTypeDbParser implements ResultSetParser<ItemInfoWithType>
{
  @Override
  public ItemInfoWithType readFromResultSet(ResultSet resultSet)
      throws SQLException
  {
    int itemId   = resultSet.getInt( 1 );
    int sequence = resultSet.getInt( 2 );
    long date    = resultSet.getLong( 3 );
    byte type = resultSet.getByte( 4 );

    return new ItemInfoWithType(itemId, sequence, date * 1000L, type);
  }
}
