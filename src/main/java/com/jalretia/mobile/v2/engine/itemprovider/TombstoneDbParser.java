package com.jalretia.mobile.v2.engine.itemprovider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class TombstoneDbParser implements ResultSetParser<TombstoneInfo>
{
  private final String mMyUuid;
  public TombstoneDbParser(String myUuid)
  {
    mMyUuid = myUuid;
  }

  @Override
  public TombstoneInfo readFromResultSet(ResultSet resultSet) throws SQLException
  {
    String strItemList = resultSet.getString(1);
    int sequence = resultSet.getInt(2);
    long date = resultSet.getLong(3);

    ArrayList<Integer> itemList = new ArrayList<Integer>(4);
    // Entries are "id" or "id:uuid". An entry with another uuid is skipped, and one without a uuid
    // is kept. For example, "5,7:abc" with uuid "abc" gives [5, 7].
    for(String item : strItemList.split(Pattern.quote(",")))
    {
      int idx = item.indexOf(':');
      //if the uuid part is on this item
      if (idx != -1)
      {
        String uuid = item.substring(idx+1);
        //if is it not ours
        if (!mMyUuid.equals(uuid))
        {
          //skip this item
          continue;
        }
      }
      //get the local part of this item
      String justItemId = idx == -1 ? item : item.substring(0, idx);
      itemList.add(Integer.valueOf(justItemId));
    }
    // The date is scaled by 1000 into milliseconds, as in PlacedItemInfoDbParser.
    return new TombstoneInfo(itemList, sequence, date*1000);
  }
}
