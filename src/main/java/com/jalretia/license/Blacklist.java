/*
 * Keeps a set of blacklisted order ids, seeded at construction from ZEBuildInfo.BLACKLIST and
 * extended by add and loadFromConfig; contains answers lookups against it. The set round-trips
 * through configuration under one key as space-separated ids: saveToConfig writes it through
 * toString and loadFromConfig reads it back.
 */
package com.jalretia.license;

import com.google.inject.Inject;
import com.jalretia.ZEBuildInfo;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.log.ZELog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.openzal.zal.Utils;

public class Blacklist
{
  private static final String CONFIG_KEY_BLACKLIST = "blacklist";
  /**
   * A set, so an id added twice is stored once.
   */
  private HashSet<Long> mBlackList;

  @Inject
  public Blacklist( )
  {
    mBlackList = new HashSet<Long>();
    Collections.addAll(mBlackList, ZEBuildInfo.BLACKLIST);
  }

  public void add(Collection<Long> invalidIds) {
     mBlackList.addAll(invalidIds);
  }

  public boolean contains(long orderId) {
    return mBlackList.contains(orderId);
  }

  @Override
  public String toString() {
    if (mBlackList.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder(4096);
    for (Long id : mBlackList) {
      sb.append(id).append(' ');
    }
    // Drops the last id's trailing space; the empty set returned early, so there is always one to
    // drop.
    sb.setLength(sb.length() - 1);

    return sb.toString();
  }

  public void loadFromConfig(ConfigAccessor config) {
    try {
      String blacklistString = config.get(CONFIG_KEY_BLACKLIST, "");

      if (blacklistString.isEmpty()) {
        return;
      }

      String[] ids = blacklistString.split(Pattern.quote(" "));
      for (String id : ids) {
        Long parsedID = Long.valueOf(id);
        mBlackList.add(parsedID);
      }
    }
    catch (Exception ex) {
      // A non-numeric token stops parsing with a debug log; ids added before it stay in the set.
      ZELog.core.debug(Utils.exceptionToString(ex));
    }
  }

  public void saveToConfig(ConfigAccessor config){
      config.set(CONFIG_KEY_BLACKLIST, toString());
  }
}
