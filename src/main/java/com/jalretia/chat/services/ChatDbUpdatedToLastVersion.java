/*
 * Switch condition that allows a service to turn on only when the database version read through
 * DbInfoMapper is not newer than the last version DbVersionUtils knows; turning off is always
 * allowed. Any failure while reading blocks the switch and sets a notification message.
 */
package com.jalretia.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.newchat.db.DbVersionUtils;
import com.jalretia.newchat.db.mappers.DbInfoMapper;
import com.jalretia.newchat.db.providers.DbInfo;
import com.jalretia.newchat.exceptions.ChatDbException;

import org.openzal.zal.Utils;

@Singleton
public class ChatDbUpdatedToLastVersion implements SwitchCondition
{
  private final DbInfoMapper mDbInfoMapper;
  private final DbVersionUtils mDbVersionUtils;

  @Inject
  public ChatDbUpdatedToLastVersion(DbInfoMapper dbInfoMapper, DbVersionUtils dbVersionUtils)
  {
    mDbInfoMapper = dbInfoMapper;
    mDbVersionUtils = dbVersionUtils;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification n)
  {
    try {
      final DbInfo dbInfo = mDbInfoMapper.get();
      final int lastVersion = mDbVersionUtils.getLastVersion();

      // E.g. with a last version of 5, a stored version of 5 or 3 passes, while 6 fails.
      if(dbInfo.getVersion() <= lastVersion) {
        return true;
      } else {
        n.setNotificationMessage("The JalreTia Chat database is newer than the one required by the JalreTia Core.");
        return false;
      }
    } catch (ChatDbException e) {
      n.setNotificationMessage("Cannot retrieve Chat database information.");
      ZELog.chat.crit("Cannot retrieve Chat database information: " + Utils.exceptionToString(e));
      return false;
    } catch (Throwable t) {
      n.setNotificationMessage("Cannot retrieve Chat database information.");
      ZELog.chat.crit("Cannot retrieve Chat database information: " + Utils.exceptionToString(t));
      return false;
    }
  }

}
