/*
 * Maps one row of the roster query into a ZimbraIMRelationshipInfo. It reads the owner, buddy,
 * nickname and group columns by name and fills gaps before building the value.
 */
package com.jalretia.newchat.db.zimbraim;

import com.jalretia.lib.AccountHelper;
import com.jalretia.mobile.v2.engine.itemprovider.ResultSetParser;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openzal.zal.Provisioning;

public class ZimbraIMRelationshipParser implements ResultSetParser<ZimbraIMRelationshipInfo>
{
  final private Provisioning mProvisioning;

  public ZimbraIMRelationshipParser(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZimbraIMRelationshipInfo readFromResultSet(ResultSet resultSet) throws SQLException
  {
    String userAddress = resultSet.getString("username");
    String buddyAddress = resultSet.getString("jid");
    String buddyNickname = resultSet.getString("nick");
    String buddyGroup = resultSet.getString("GroupName");

    // A missing or empty nickname is replaced by the name that AccountHelper resolves for the
    // buddy address.
    if (buddyNickname == null || buddyNickname.isEmpty())
    {
      AccountHelper accountHelper = new AccountHelper(buddyAddress, mProvisioning);
      buddyNickname = accountHelper.getName();
    }

    // A null group, as the LEFT JOIN yields for ungrouped entries, becomes an empty string.
    if (buddyGroup == null)
    {
      buddyGroup = "";
    }

    return new ZimbraIMRelationshipInfo(
      userAddress,
      buddyAddress,
      buddyNickname,
      buddyGroup
    );
  }
}
