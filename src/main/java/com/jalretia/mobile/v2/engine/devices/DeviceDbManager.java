/*
 * Stores and reads ActiveSync device records in the mobile_devices table, one row per mailbox and
 * device id. Every method locks the shared ZimbraDatabase synchronizer and takes a connection from
 * the injected provider. It then runs one prepared statement, commits writes explicitly, and
 * closes the statement and connection in finally. Reads map each row into DbDeviceInfo by column
 * position, turn mailbox ids into account ids through MailboxManager, and drop rows that have no
 * account. createDeviceInfo inserts a row and then reads it back through readDevicesInfo, so the
 * record it returns is what the table holds.
 */
package com.jalretia.mobile.v2.engine.devices;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToChangeDeviceInfosOnDBError;
import com.jalretia.lib.Error.UnableToChangeDevicePasswordOnDBError;
import com.jalretia.lib.Error.UnableToChangeDeviceStatusOnDBError;
import com.jalretia.lib.Error.UnableToReadDataFromDBError;
import com.jalretia.lib.Error.UnableToSaveDeviceInfoOnDBError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;

@Singleton
public class DeviceDbManager
{
  /**
   * 1-based JDBC column positions in the SELECT * result, so they follow the table's column order
   * rather than column names; a reordered or inserted column shifts every read in readDevicesInfo.
   */
  private static final int MAILBOX_ID_FIELD      = 0x01;
  private static final int DEVICE_ID_FIELD       = 0x02;
  private static final int DEVICE_TYPE_FIELD     = 0x03;
  private static final int USER_AGENT_FIELD      = 0x04;
  private static final int PROTOCOL_FIELD        = 0x05;
  private static final int PROVISIONABLE_FIELD   = 0x06;
  private static final int STATUS_FIELD          = 0x07;
  private static final int POLICY_KEY_FIELD      = 0x08;
  private static final int RECOVERY_PASSWORD_FIELD      = 0x09;
  private static final int FIRST_REQ_FIELD       = 0x0A;
  private static final int LAST_POLICY_FIELD     = 0x0B;
  private static final int WIPE_REQ_FIELD        = 0x0C;
  private static final int LAST_PROTOCOL_USAGE   = 0x0C;
  private static final int WIPE_ACK_FIELD        = 0x0D;
  private static final int POLICY_VALUE_FIELD    = 0x0E;

  /**
   * Width limit applied by cutLongFields to device ids, device types, user agents and protocol
   * version strings.
   */
  public static final int MAX_FIELD_LENGTH = 64;

  private final ZimbraConnectionProvider mZimbraConnectionProvider;
  private final MailboxManager           mMailboxManager;
  private final Provisioning             mProvisioning;
  /**
   * Source of the current time in milliseconds, used for creation timestamps and for the activity
   * window in readActiveEasMailboxes.
   */
  private final Clock mClock;

  @Inject
  public DeviceDbManager(
                       final ZimbraConnectionProvider pZimbraConnectionProvider,
                       final MailboxManager pMailboxManager,
                       final Provisioning pProvisioning,
                       final Clock pClock)
  {
    mZimbraConnectionProvider = pZimbraConnectionProvider;
    mMailboxManager = pMailboxManager;
    mProvisioning = pProvisioning;
    mClock = pClock;
  }

  /**
   * Reads the device rows of all mailboxes, newest first.
   */
  public List<DbDeviceInfo> readDevicesInfo() throws ZxError, ZimbraException
  {    
    return readDevicesInfo((Mailbox) null);
  }

  public List<DbDeviceInfo> readDevicesInfo(Mailbox mbox) throws ZxError, ZimbraException
  {    
    return readDevicesInfo(mbox, (String) null);
  }

  /**
   * Expects exactly one matching row: zero or several matches throw an unchecked RuntimeException
   * carrying the count, not a ZxError.
   */
  public DbDeviceInfo readDevicesInfo(Mailbox mailbox, DeviceId deviceId) throws ZxError
  {
    List<DbDeviceInfo> list = readDevicesInfo(mailbox, deviceId.getDatabaseRepresentation());
    if(list.size() != 1) {
      throw new RuntimeException("invalid size: " + list.size());
    }

    return list.get(0);
  }

  /**
   * A null mbox reads every mailbox. The deviceId condition is appended with AND to the mailbox
   * condition and bound at position 2, so callers pass it together with a mailbox. Rows come back
   * ordered by first_req_received, newest first.
   */
  public List<DbDeviceInfo> readDevicesInfo(Mailbox mbox, final String deviceId)
      throws ZxError, ZimbraException
  {
    LinkedList<DbDeviceInfo> devices = new LinkedList<DbDeviceInfo>();

    synchronized(ZimbraDatabase.getSynchronizer())
    {
      ResultSet rs = null;
      PreparedStatement ps = null;

      Connection conn = mZimbraConnectionProvider.getConnection();
      try
      {
        String query = "SELECT * FROM mobile_devices";
        query += (mbox == null) ? "" : " WHERE mailbox_id = ?";
        query += (deviceId == null) ? "" : " AND device_id = ?";
        query += " order by first_req_received desc";

        ps = conn.prepareStatement(query);

        if(mbox != null)
        {
          ps.setLong(1, mbox.getId());
        }

        if(deviceId != null)
        {
          // The id is shortened the same way as on insert, so a long id still matches the value
          // stored for it.
          ps.setString(2, cutLongFields(deviceId));
        }

        rs = ps.executeQuery();

        while(rs.next() == true)
        {
          long mboxId = rs.getLong(MAILBOX_ID_FIELD);
          String accountId = getAccountId(mboxId);
          // A device whose mailbox no longer resolves to an account is left out of the result
          // instead of failing the whole read.
          if(accountId.isEmpty()) {
            continue;
          }

          EasVersion protocolVersion;
          try
          {
            // Stored versions may use a comma as separator, e.g. "14,1" becomes "14.1" before
            // parsing; a null column or unparsable text falls back to EAS_25.
            protocolVersion = new EasVersion(rs.getString(PROTOCOL_FIELD).replaceAll(",", "."));
          }
          catch (Exception e)
          {
            // default fallback version
            protocolVersion = EasVersion.EAS_25;
          }

          try {
              // Timestamps are stored as epoch seconds and become millisecond Dates, e.g.
              // 1500000000 becomes 1500000000000. A failure while building one row is logged and
              // that row skipped, so the other rows are still returned.
              DbDeviceInfo device = new DbDeviceInfo(
                  accountId,
                  rs.getString(DEVICE_ID_FIELD),
                  rs.getString(DEVICE_TYPE_FIELD),
                  rs.getString(USER_AGENT_FIELD),
                  protocolVersion,
                  rs.getBoolean(PROVISIONABLE_FIELD),
                  rs.getByte(STATUS_FIELD),
                  rs.getInt(POLICY_KEY_FIELD),
                  rs.getString(RECOVERY_PASSWORD_FIELD),
                  new Date(rs.getLong(FIRST_REQ_FIELD) * 1000L),
                  new Date(rs.getLong(LAST_POLICY_FIELD) * 1000L),
                  new Date(rs.getLong(WIPE_REQ_FIELD) * 1000L),
                  rs.getLong(WIPE_ACK_FIELD),
                  rs.getString(POLICY_VALUE_FIELD)
              );
              devices.add(device);
          } catch (Exception ex) {
              ZxError newEx = new UnableToReadDataFromDBError();
              newEx.initCause(ex);

              ZELog.mobile.err("readDevicesInfo exception on a result row: "
                      + Utils.exceptionToString(newEx));
          }
        }
      }
      catch (Exception ex)
      {
        // Failures in preparing, running or iterating the query are wrapped in
        // UnableToReadDataFromDBError with the original cause attached.
        ZxError newEx = new UnableToReadDataFromDBError();
        newEx.initCause(ex);
        throw newEx;
      }
      finally
      {
        ZimbraDatabase.closeResults(rs);
        ZimbraDatabase.closeStatement(ps);
        conn.close();
      }
    }

    return devices;
  }

  /**
   * Returns an empty string when the mailbox lookup throws ZimbraException; readDevicesInfo treats
   * an empty result as a signal to skip the row.
   */
  private String getAccountId(long mboxId) {
    String accountId = "";

    try {
      Mailbox mailbox = mMailboxManager.getMailboxById(mboxId);
      accountId = mailbox.getAccountId();
    } catch (ZimbraException ignore) {
      // account not found, do not return a device
      accountId = "";
    }

    return accountId;
  }

  /**
   * Only an account that exists and is local gets a row; any other account raises a bare
   * RuntimeException. The device id "validate", in any letter case, yields an in-memory record
   * with status 0x01, empty policy and every date set to now, and touches no table.
   */
  public DbDeviceInfo createDeviceInfo(BasicDeviceInfo deviceInfo) throws ZxError
  {
    // mClock.now() is in milliseconds; the columns below store seconds, so the value is divided by
    // 1000 when bound.
    Date now = new Date(mClock.now());
    Account account = mProvisioning.getAccountById(deviceInfo.getAccountId());
    if(account != null && account.isLocalAccount() ) {
        Mailbox mbox = mMailboxManager.getMailboxByAccount(account);

        int mboxId = mbox.getId();

        if (deviceInfo.getDeviceId().toLowerCase().equals("validate")) {
          DbDeviceInfo device = new DbDeviceInfo(
              mbox.getAccountId(),
              cutLongFields(deviceInfo.getDeviceId()),
              cutLongFields(deviceInfo.getDeviceType()),
              cutLongFields(deviceInfo.getUserAgent()),
              deviceInfo.getEasVersion(),
              false,
              (byte) 0x01,
              0,
              "",
              now,
              now,
              now,
              0,
              ""
          );

          // Skip saving validation device to database table
          return device;
        }

        synchronized (ZimbraDatabase.getSynchronizer()) {
          Connection conn = mZimbraConnectionProvider.getConnection();
          try {
            // Only these ten columns are set, so policy key, recovery password, wipe ack and
            // policy values keep the table defaults. remote_wipe_req starts at 0;
            // setLastProtocolUsage fills that column later.
            String query = "INSERT INTO mobile_devices (mailbox_id, device_id, "
                + "device_type, user_agent, protocol_version, "
                + "provisionable, status, first_req_received, last_policy_update, remote_wipe_req) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement ps = conn.prepareStatement(query);

            int i = 1;

            ps.setLong(i++, mboxId);
            ps.setString(i++, cutLongFields(deviceInfo.getDeviceId()));
            ps.setString(i++, cutLongFields(deviceInfo.getDeviceType()));
            ps.setString(i++, cutLongFields(deviceInfo.getUserAgent()));
            ps.setString(i++, cutLongFields(deviceInfo.getEasVersion().toString()));
            ps.setBoolean(i++, false);
            ps.setByte(i++, (byte) 0x01);
            // Milliseconds to seconds, e.g. 1500000000123 becomes 1500000000.
            ps.setLong(i++, now.getTime() / 1000L);
            ps.setLong(i++, now.getTime() / 1000L);
            ps.setLong(i,0L);

            ps.executeUpdate();
            ps.close();
            // The commit is explicit here, as in every write in this class.
            conn.commit();
          } catch (Exception ex) {
            ZxError newEx = new UnableToSaveDeviceInfoOnDBError();
            newEx.initCause(ex);
            // Any failure, from prepare through commit, surfaces as
            // UnableToSaveDeviceInfoOnDBError with its cause.
            throw newEx;
          } finally {
            conn.close();
          }
        }

        // Reads the new row back after the insert lock is released. readDevicesInfo shortens the
        // raw id the same way the insert did, and get(0) throws if no row matches.
        return readDevicesInfo(mbox, deviceInfo.getDeviceId()).get(0);
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Counts distinct mailboxes with at least one device whose remote_wipe_req value, the last
   * protocol usage time, falls in the past 15 minutes. Returns 0 if the query yields no row.
   */
  public int readActiveEasMailboxes() throws ZxError
  {
    JSONObject jobj = new JSONObject();
    Integer numDevices = readDevicesInfo().size();

    synchronized(ZimbraDatabase.getSynchronizer())
    {
      ResultSet rs = null;
      PreparedStatement ps = null;

      Connection conn = mZimbraConnectionProvider.getConnection();
      int activeDevicesCounter = 0;
      try
      {  
        // Window start in epoch seconds: with now = 1000000000 ms, (1000000000 - 900000) / 1000 =
        // 999100, so only usage after second 999100 counts.
        long timeWindow = (mClock.now() - (15 * 60 * 1000)) / 1000;

        String uniqueMailboxesQuery = "SELECT COUNT(DISTINCT mailbox_id) AS active_mailboxes FROM mobile_devices " +
           	   "WHERE remote_wipe_req > " + timeWindow;

        ps = conn.prepareStatement(uniqueMailboxesQuery);

        rs = ps.executeQuery();

        if (rs.next()) {
           activeDevicesCounter = rs.getInt("active_mailboxes");
           return activeDevicesCounter;
        }

      }
      catch (Exception ex)
      {
        ZxError newEx = new UnableToReadDataFromDBError();
        newEx.initCause(ex);
        throw newEx;
      }
      finally
      {
        ZimbraDatabase.closeResults(rs);
        ZimbraDatabase.closeStatement(ps);
        conn.close();
      }
    }
    return 0;
  }

  /**
   * Sets the status of one mailbox/device pair. The id is used as given, without shortening, so it
   * must equal the stored value. A pair with no matching row updates nothing and raises no error.
   */
  public void setDeviceStatus(Mailbox mbox, String deviceId, byte deviceStatus)
      throws ZxError
  {
    synchronized(ZimbraDatabase.getSynchronizer())
    {
      PreparedStatement ps = null;

      Connection conn = mZimbraConnectionProvider.getConnection();
      try
      {
        ps = conn.prepareStatement("UPDATE mobile_devices SET status = ? WHERE mailbox_id = ? AND device_id = ?");

        ps.setByte(1, deviceStatus);
        ps.setLong(2, mbox.getId());
        ps.setString(3, deviceId);

        ps.executeUpdate();
        ps.close();
        conn.commit();
      }
      catch (Exception ex)
      {
        ZxError newEx = new UnableToChangeDeviceStatusOnDBError();
        newEx.initCause(ex);
        throw newEx;
      }
      finally
      {
        ZimbraDatabase.quietCloseStatement(ps);
        conn.close();
      }
    }
  }

  /**
   * Records the device's current protocol version and last-seen time; last_policy_update is the
   * column readDevicesInfo returns as the last-seen date. Failures use the status error type.
   */
  public void setDeviceLastSeen(Mailbox mbox, String deviceId, EasVersion easVersion, Date lastSeen)
      throws ZxError
  {
    synchronized(ZimbraDatabase.getSynchronizer())
    {
      PreparedStatement ps = null;

      Connection conn = mZimbraConnectionProvider.getConnection();
      try
      {
        ps = conn.prepareStatement("UPDATE mobile_devices SET protocol_version = ?, last_policy_update = ? WHERE mailbox_id = ? AND device_id = ?");

        ps.setString(1, easVersion.toString());
        ps.setLong(2, lastSeen.getTime() / 1000L);
        ps.setLong(3, mbox.getId());
        ps.setString(4, cutLongFields(deviceId));

        ps.executeUpdate();
        ps.close();
        conn.commit();
      }
      catch (Exception ex)
      {
        ZxError newEx = new UnableToChangeDeviceStatusOnDBError();
        newEx.initCause(ex);
        throw newEx;
      }
      finally
      {
        ZimbraDatabase.quietCloseStatement(ps);
        conn.close();
      }
    }
  }

  /**
   * Unlike the other writers, a failure here is only logged as a warning, and the caller sees no
   * exception.
   */
  public void setLastProtocolUsage(
          final Mailbox mailbox,
          final String deviceId,
          final Date lastProtocolUsage
  ) {
    synchronized (ZimbraDatabase.getSynchronizer())
    {
      PreparedStatement ps = null;

      final Connection conn = mZimbraConnectionProvider.getConnection();
      try
      {
        // the remote_wipe_req column holds the last protocol usage time
        ps = conn.prepareStatement("UPDATE mobile_devices SET remote_wipe_req = ? WHERE mailbox_id = ? AND device_id = ?");

        // Stored in seconds, like every time column in this table.
        ps.setLong(1, lastProtocolUsage.getTime() / 1000L);
        ps.setLong(2, mailbox.getId());
        ps.setString(3, cutLongFields(deviceId));

        ps.executeUpdate();
        ps.close();
        conn.commit();
      }
      catch (Exception ex)
      {
        ZELog.mobile.warn(Utils.exceptionToString(ex));
      }
      finally
      {
        ZimbraDatabase.quietCloseStatement(ps);
        conn.close();
      }
    }
  }

  /**
   * Stores the password string as given; the device id is not shortened.
   */
  public void setRecoveryPassword(Mailbox mbox, String deviceId, String password)
      throws ZxError
  {
    synchronized(ZimbraDatabase.getSynchronizer())
    {
      PreparedStatement ps = null;

      Connection conn = mZimbraConnectionProvider.getConnection();
      try
      {
        ps = conn.prepareStatement("UPDATE mobile_devices SET recovery_password = ? WHERE mailbox_id = ? AND device_id = ?");

        ps.setString(1, password);
        ps.setLong(2, mbox.getId());
        ps.setString(3, deviceId);

        ps.executeUpdate();
        ps.close();
        conn.commit();
      }
      catch (Exception ex)
      {
        ZxError newEx = new UnableToChangeDevicePasswordOnDBError();
        newEx.initCause(ex);
        throw newEx;
      }
      finally
      {
        ZimbraDatabase.quietCloseStatement(ps);
        conn.close();
      }
    }
  }

  /**
   * Runs only on Zimbra 8 or later; older versions throw UnsupportedOperationException without
   * touching the table.
   */
  public void updateApplications(Mailbox mbox, String deviceId, String approved, String unapproved) throws ZxError, UnsupportedOperationException
  {
    if (ZimbraVersion.current.isAtLeast(8))
    {
      synchronized (ZimbraDatabase.getSynchronizer())
      {
        PreparedStatement ps = null;

        Connection conn = mZimbraConnectionProvider.getConnection();
        try
        {
          ps = conn.prepareStatement("UPDATE mobile_devices SET approved_appl_list = ?, unapproved_appl_list = ? WHERE mailbox_id = ? AND device_id = ?");

          ps.setString(1, approved);
          ps.setString(2, unapproved);
          ps.setLong(3, mbox.getId());
          ps.setString(4, cutLongFields(deviceId));

          ps.executeUpdate();
          ps.close();
          conn.commit();
        }
        catch (Exception ex)
        {
          ZxError newEx = new UnableToChangeDeviceInfosOnDBError();
          newEx.initCause(ex);
          throw newEx;
        }
        finally
        {
          ZimbraDatabase.quietCloseStatement(ps);
          conn.close();
        }
      }
    }
    else
    {
      throw new UnsupportedOperationException("Application approval supported only on zimbra 8 or greater");
    }
  }

  /**
   * Refreshes the user agent, the protocol text and the provisionable flag; both strings and the
   * device id go through cutLongFields.
   */
  public void updateDeviceInfo(Mailbox mbox, String deviceId, String deviceUserAgent, String EasVersion, boolean provisionable) throws ZxError
	{
		synchronized(ZimbraDatabase.getSynchronizer())
		{
			PreparedStatement ps = null;

			Connection conn = mZimbraConnectionProvider.getConnection();
			try
			{
				ps = conn.prepareStatement("UPDATE mobile_devices SET " +
						"user_agent = ?, protocol_version = ?, provisionable = ? WHERE mailbox_id = ? AND device_id = ?");

				ps.setString(1, cutLongFields(deviceUserAgent));
				ps.setString(2, cutLongFields(EasVersion));
				ps.setBoolean(3, provisionable);

				ps.setLong(4, mbox.getId());
				ps.setString(5, cutLongFields(deviceId));

				ps.executeUpdate();
				ps.close();
				conn.commit();
			}
			catch (Exception ex)
			{
				ZxError newEx = new UnableToChangeDeviceInfosOnDBError();
				newEx.initCause(ex);
				throw newEx;
			}
			finally
			{
				ZimbraDatabase.quietCloseStatement(ps);
				conn.close();
			}
		}
	}

  /**
   * Stores the provisioning outcome and always sets provisionable to true, whatever its earlier
   * value. The device id is matched as given.
   */
  public void updateProvision(Mailbox mbox, String deviceId, long provKey, String policyValues, byte status) throws ZxError
  {
    synchronized(ZimbraDatabase.getSynchronizer())
    {
      PreparedStatement ps = null;

      Connection conn = mZimbraConnectionProvider.getConnection();
      try
      {
        ps = conn.prepareStatement("UPDATE mobile_devices SET policy_key = ?, policy_values = ?, status = ?, provisionable = true WHERE mailbox_id = ? AND device_id = ?");

        ps.setLong(1, provKey);
        ps.setString(2, policyValues);
        ps.setByte(3, status);
        ps.setLong(4, mbox.getId());
        ps.setString(5, deviceId);

        ps.executeUpdate();
        ps.close();
        conn.commit();
      }
      catch (Exception ex)
      {
        ZxError newEx = new UnableToChangeDeviceInfosOnDBError();
        newEx.initCause(ex);
        throw newEx;
      }
      finally
      {
        ZimbraDatabase.quietCloseStatement(ps);
        conn.close();
      }
    }
  }

  /**
   * Before Zimbra 8 this returns silently without updating anything, unlike updateApplications,
   * which throws.
   */
  public void updateDeviceInformations(Mailbox mbox, String deviceId, String model, String imei, String friendlyName, String os, String osLang, String phoneNumber) throws ZxError
  {
    if (ZimbraVersion.current.isAtLeast(8)) {
      synchronized (ZimbraDatabase.getSynchronizer())
      {
        PreparedStatement ps = null;

        Connection conn = mZimbraConnectionProvider.getConnection();
        try
        {
          ps = conn.prepareStatement("UPDATE mobile_devices SET model = ?, imei = ?, friendly_name = ?, os = ?, os_language = ?, phone_number = ? WHERE mailbox_id = ? AND device_id = ?");

          ps.setString(1, model);
          ps.setString(2, imei);
          ps.setString(3, friendlyName);
          ps.setString(4, os);
          ps.setString(5, osLang);
          ps.setString(6, phoneNumber);

          ps.setLong(7, mbox.getId());
          ps.setString(8, deviceId);

          ps.executeUpdate();
          ps.close();
          conn.commit();
        } catch (Exception ex) {
          ZxError newEx = new UnableToChangeDeviceInfosOnDBError();
          newEx.initCause(ex);
          throw newEx;
        } finally {
          ZimbraDatabase.quietCloseStatement(ps);
          conn.close();
        }
      }
    }
  }

  /**
   * A null deviceId deletes every device of the mailbox. Returns true only after the delete
   * commits; SQL failures are logged and give false, while a ZimbraException from
   * mbox.getAccount() propagates to the caller.
   */
  public boolean removeDevicesFromDB(Mailbox mbox, String deviceId) throws ZimbraException
  {

    synchronized(ZimbraDatabase.getSynchronizer())
    {
      PreparedStatement ps = null;
      boolean deviceRemoved = false;

      Account account = mbox.getAccount();

      Connection conn = mZimbraConnectionProvider.getConnection();
      try
      {
        String query = "DELETE FROM mobile_devices WHERE mailbox_id = ?" + ((deviceId == null) ? "" : " AND device_id = ?");

        ps = conn.prepareStatement(query);

        ps.setLong(1, mbox.getId());

        if(deviceId != null)
        {
          ps.setString(2, deviceId);
        }

        ps.executeUpdate();
        ps.close();
        conn.commit();

        deviceRemoved = true;
      }
      catch (Exception ex)
      {
        ZELog.mobile.err(account, "Unable to remove device " + deviceId + " from DB " + ex.getMessage());
      }
      finally
      {
        ZimbraDatabase.closeStatement(ps);
        conn.close();
      }

      return deviceRemoved;
    }
  }

  /**
   * Values longer than MAX_FIELD_LENGTH are replaced by substring(0, MAX_FIELD_LENGTH - 1), and
   * shorter ones are returned unchanged. A null value throws NullPointerException.
   */
  private String cutLongFields(String value)
  {
    if(value.length() > MAX_FIELD_LENGTH)
    {
      return value.substring(0, MAX_FIELD_LENGTH - 1);
    }

    return value;
  }
}
