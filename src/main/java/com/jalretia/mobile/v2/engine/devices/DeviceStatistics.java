/*
 * Combines a device's stored and live state with per-device counters: remote folders, bad items,
 * emails, events, contacts, tasks and a states value. The first constructor builds from a
 * DbDeviceInfo row plus the ping timeout, online flag and password flag supplied by the caller,
 * and sets states to 0. The second constructor copies every inherited value from an existing
 * FullDeviceInfo and takes states as an argument. The fields declared here are final and are set
 * only by these constructors.
 */
package com.jalretia.mobile.v2.engine.devices;

public class DeviceStatistics extends FullDeviceInfo
{
  private final int mNumRemoteFolders;
  private final int mNumBadItems;
  private final int mNumEmails;
  private final int mNumEvents;
  private final int mNumContacts;
  private final int mNumTasks;
  private final int mStates;

  public int getNumRemoteFolders()
  {
    return mNumRemoteFolders;
  }

  public int getNumBadItems()
  {
    return mNumBadItems;
  }

  public int getNumEmails()
  {
    return mNumEmails;
  }

  public int getNumEvents()
  {
    return mNumEvents;
  }

  public int getNumContacts()
  {
    return mNumContacts;
  }

  public int getNumTasks()
  {
    return mNumTasks;
  }

  public int getStates() {
    return mStates;
  }

  /**
   * Passes the row's fields to FullDeviceInfo in that constructor's order, with the three live
   * values appended last.
   */
  public DeviceStatistics(
      final DbDeviceInfo dbDeviceInfo,
      final long lastPingTimeout,
      final boolean isOnline,
      final boolean hasMobilePassword,
      final int numRemoteFolders, final int numBadItems,
      final int numEmails, final int numEvents,
      final int numContacts, final int numTasks)
  {
    super(
        dbDeviceInfo.getAccountId(),
        dbDeviceInfo.getDeviceId(),
        dbDeviceInfo.getDeviceType(),
        dbDeviceInfo.getUserAgent(),
        dbDeviceInfo.getEasVersion(),
        dbDeviceInfo.isProvisionable(),
        dbDeviceInfo.getStatus(),
        dbDeviceInfo.getProvisionKey(),
        dbDeviceInfo.getRecoveryPassword(),
        dbDeviceInfo.getFirstSeen(),
        dbDeviceInfo.getLastSeen(),
        dbDeviceInfo.getLastProtocolUsage(),
        dbDeviceInfo.getRemoteWipeAck(),
        dbDeviceInfo.getPolicyValues(),
        lastPingTimeout,
        isOnline,
        hasMobilePassword);
    mNumRemoteFolders = numRemoteFolders;
    mNumBadItems = numBadItems;
    mNumEmails = numEmails;
    mNumEvents = numEvents;
    mNumContacts = numContacts;
    mNumTasks = numTasks;
    // A database row carries no states value, so it starts at 0 here.
    mStates = 0;
  }

  /**
   * Copies each inherited value from an already assembled FullDeviceInfo through its getters, then
   * attaches the counters and the states value.
   */
  public DeviceStatistics(
      final FullDeviceInfo fullDeviceInfo,
      final int numRemoteFolders,
      final int numBadItems,
      final int numEmails,
      final int numEvents,
      final int numContacts,
      final int numTasks,
      final int states)
  {
    super(
        fullDeviceInfo.getAccountId(),
        fullDeviceInfo.getDeviceId(),
        fullDeviceInfo.getDeviceType(),
        fullDeviceInfo.getUserAgent(),
        fullDeviceInfo.getEasVersion(),
        fullDeviceInfo.isProvisionable(),
        fullDeviceInfo.getStatus(),
        fullDeviceInfo.getProvisionKey(),
        fullDeviceInfo.getRecoveryPassword(),
        fullDeviceInfo.getFirstSeen(),
        fullDeviceInfo.getLastSeen(),
        fullDeviceInfo.getLastProtocolUsage(),
        fullDeviceInfo.getRemoteWipeAck(),
        fullDeviceInfo.getPolicyValues(),
        fullDeviceInfo.getLastPingTimeout(),
        fullDeviceInfo.isOnline(),
        fullDeviceInfo.hasMobilePassword());
    mNumRemoteFolders = numRemoteFolders;
    mNumBadItems = numBadItems;
    mNumEmails = numEmails;
    mNumEvents = numEvents;
    mNumContacts = numContacts;
    mNumTasks = numTasks;
    mStates = states;
  }
}
