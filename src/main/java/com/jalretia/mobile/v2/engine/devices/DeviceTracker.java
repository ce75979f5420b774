/*
 * Keeps the per-mailbox device records up to date and lists them for callers. A single shared
 * instance serialises its database reads and writes through one ReentrantLock, and it holds the
 * lock only around the database calls. Filtering, completing the device info and computing
 * statistics all happen after the lock is released, working on the list that was read. Device
 * activity comes in through upsert, which either creates a record or refreshes its last-seen data.
 * The protocol-usage timestamp is written without taking the lock.
 */
package com.jalretia.mobile.v2.engine.devices;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

@Singleton
public class DeviceTracker
{
  /**
   * Guards the read and write calls on mDeviceDbManager, so an upsert cannot interleave its
   * read-then-create with another thread's database access through this tracker.
   */
  private final ReentrantLock              mLock;
  private final Clock                      mClock;
  private final DeviceDbManager            mDeviceDbManager;
  private       MailboxManager             mMailboxManager;
  private final DeviceStatisticsExtractor  mDeviceStatisticsExtractor;


  @Inject
  public DeviceTracker(final Clock clock,
                       final DeviceDbManager deviceDbManager,
                       final MailboxManager mailboxManager,
                       final DeviceStatisticsExtractor deviceStatisticsExtractor)
  {
    mClock = clock;
    mDeviceDbManager = deviceDbManager;
    mMailboxManager = mailboxManager;
    mDeviceStatisticsExtractor = deviceStatisticsExtractor;
    mLock = new ReentrantLock();
  }

  /**
   * Any failure while finding the mailbox or reading the devices gives an empty iterator instead
   * of an exception. The filter is applied lazily as the caller iterates.
   */
  public Iterator<DbDeviceInfo> getAllDevicesOfAccount(final Account account,
                                                       final Filter<DbDeviceInfo> filter)
  {
    List<DbDeviceInfo> deviceInfoList;
    mLock.lock();
    try
    {
      Mailbox mBox = mMailboxManager.getMailboxByAccount(account);
      deviceInfoList = mDeviceDbManager.readDevicesInfo(mBox);
    }
    catch(Exception e)
    {
      deviceInfoList = new ArrayList<>();
    }
    finally
    {
      mLock.unlock();
    }
    return new FilteredIterator<>(filter, deviceInfoList.iterator());
  }

  public Iterator<FullDeviceInfo> getAllDevices()
  {
    return getAllDevices(new FilterPassAll<FullDeviceInfo>());
  }

  /**
   * Does not take mLock, and ZxError from the lookup reaches the caller unchanged.
   */
  public DeviceStatistics getDeviceStatistics(final Account account,
                                              final DeviceId deviceId)
       throws ZxError
  {
    Mailbox mailbox=mMailboxManager.getMailboxByAccount(account);
    DbDeviceInfo dbDeviceInfo = mDeviceDbManager.readDevicesInfo(mailbox, deviceId);
    return mDeviceStatisticsExtractor.extractStatistics(dbDeviceInfo);
  }

  /**
   * A device whose completion fails is logged at debug level and left out, so the result can be
   * shorter than the stored list.
   */
  public Iterator<FullDeviceInfo> getAllDevices(final Filter<FullDeviceInfo> filter)
  {
    List<FullDeviceInfo> fullDeviceInfoList = new ArrayList<>();
    List<DbDeviceInfo> deviceInfoList;
    mLock.lock();
    try
    {
      deviceInfoList = mDeviceDbManager.readDevicesInfo();
    }
    catch(Exception e)
    {
      deviceInfoList = new ArrayList<>();
    }
    finally
    {
      mLock.unlock();
    }
    for(DbDeviceInfo deviceInfo : deviceInfoList)
    {
      try {
        fullDeviceInfoList.add(mDeviceStatisticsExtractor.completeDeviceInfo(deviceInfo));
      }catch(Exception e){
        ZELog.mobile.debug("Error on complete device info building: "+Utils.exceptionToString(e));
      }
    }
    return new FilteredIterator<>(filter, fullDeviceInfoList.iterator());
  }

  public void upsert(BasicDeviceInfo basicDeviceInfo)
    throws ZxError
  {
    // Stamps the device as seen at the current clock time before storing it.
    ActiveDeviceInfo activeDeviceInfo = new ActiveDeviceInfo(basicDeviceInfo, mClock.now());
    upsert(activeDeviceInfo);
  }

  public void upsert(ActiveDeviceInfo activeDeviceInfo)
    throws ZxError
  {
    mLock.lock();
    try
    {
      addDeviceInfo(activeDeviceInfo);
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Exceptions from the lookup or removal reach the caller after the lock is released.
   */
  public void delete(BasicDeviceInfo basicDeviceInfo)
  {
    mLock.lock();
    try
    {
      Mailbox mbox = mMailboxManager.getMailboxByAccountId(basicDeviceInfo.getAccountId());
      mDeviceDbManager.removeDevicesFromDB(mbox, basicDeviceInfo.getDeviceId());
    }
    finally
    {
      mLock.unlock();
    }
  }
  /**
   * Must be called while holding mLock, as upsert does. Devices with no stored row are created;
   * otherwise only the last-seen time and EAS version are updated.
   */
  private void addDeviceInfo(ActiveDeviceInfo activeDeviceInfo) throws ZxError
  {
    Mailbox mailbox = mMailboxManager.getMailboxByAccountId(
                                          activeDeviceInfo.getAccountId());
    try
    {
      final List<DbDeviceInfo> devices = mDeviceDbManager.readDevicesInfo(
                                                                     mailbox,
                                                                     activeDeviceInfo.
                                                                     getDeviceId());
      if(devices.size() == 0)
      {
        mDeviceDbManager.createDeviceInfo(activeDeviceInfo);
      }
      else
      {
        mDeviceDbManager.setDeviceLastSeen(mailbox,
                                           activeDeviceInfo.getDeviceId(),
                                           activeDeviceInfo.getEasVersion(),
                                           new Date(activeDeviceInfo.getLastSeen()));

      }

    }
    catch(ZxError zxError)
    {
      // A ZxError while reading is handled by creating the record. A ZxError from this create call
      // reaches the caller.
      mDeviceDbManager.createDeviceInfo(activeDeviceInfo);
    }
  }

  /**
   * Contexts reached from another server are ignored. A local context must belong to the same
   * account as the mailbox, otherwise this method throws.
   */
  public void updateLastProtocolUsage(final Context context, final Mailbox mailbox)
  {
    if(context.isRemoteContext()){
      return;
    }
    String deviceAccountId = context.getAccount().getId();
    if(!mailbox.getAccountId().equals(deviceAccountId)){
      throw new RuntimeException("Trying to update device info in a remote mailbox");
    }
    mDeviceDbManager.setLastProtocolUsage(mailbox,
                                          context.getDeviceId(),
                                          new Date(mClock.now()));
  }
}
