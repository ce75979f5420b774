/*
 * Removes one mobile device of an account. It looks up the account and mailbox, then clears the
 * cached authentication, stops change tracking and publishing for that account and device, resets
 * the device sync state and deletes the device rows. The in-memory steps run first and are not
 * undone if a later database step fails. Delegated admins may call it.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToDeleteDeviceFromSystemError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.notifier.ChangesCollector;
import com.jalretia.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoRemoveDeviceHandler extends ZEPAPIHandler {

    private final Provisioning                          mProvisioning;
    private final DeviceDbManager                       mDeviceDbManager;
    private final MailboxManager                        mMailboxManager;
    private final SyncStateStoreWriter                  mWriter;
    private final CacheAuthenticationMechanismFactory   mCacheAuthenticationMechanismFactory;
    private final ChangesCollector                      mChangesCollector;
    private final ChangesPublisher                      mChangesPublisher;

    @Inject
    public DoRemoveDeviceHandler(
            Provisioning provisioning,
            DeviceDbManager deviceDbManager,
            MailboxManager mailboxManager,
            SyncStateStoreWriter writer,
            CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
            ChangesCollector changesCollector,
            ChangesPublisher changesPublisher) {
        mProvisioning = provisioning;
        mDeviceDbManager = deviceDbManager;
        mMailboxManager = mailboxManager;
        mWriter = writer;
        mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
        mChangesCollector = changesCollector;
        mChangesPublisher = changesPublisher;
    }

    /**
     * Removes a device of an account: drops the cached authentication,
     * stops change tracking, resets the device sync state and deletes
     * the device from the database.
     *
     * @param context The request context containing the
     *                accountName and deviceId parameters
     * @return The response of the request
     * @throws ZxError In case of error during the request
     */
    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {

        ZEPAPIResponse resp = new ZEPAPIResponse();

        try {
            String accountName = context.getParameter("accountName");
            String deviceId = context.getParameter("deviceId");

            Account account = mProvisioning.getAccountByName(accountName);

            // An unknown account ends the request before any state is touched.
            if (account == null) return encodeError(new UnableToFindAccountError(accountName));

            // The key pairs the account id with the device id; the collector and the publisher
            // both use it.
            ObserverKey key = new ObserverKey(account.getId(), new DeviceId(deviceId));

            Mailbox mbox = mMailboxManager.getMailboxByAccount(account);

            // Cached authentication is dropped for the whole account, not only for this device.
            mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);
            mChangesCollector.untrack(key);
            mChangesPublisher.abort(key);
            try {
                mWriter.resetDeviceState(mbox, new DeviceId(deviceId));
            } catch (SQLException e) {
                return encodeError(new UnableToDeleteDeviceFromSystemError());
            }


            // A false result gives the same error as a failed state reset, so the caller cannot
            // tell the two apart.
            boolean ok = mDeviceDbManager.removeDevicesFromDB(mbox, deviceId) ;
            if (ok) {
                resp.json().put("response", "Device deleted from system.");
                resp.setOk();
            } else {
                return encodeError(new UnableToDeleteDeviceFromSystemError());
            }

        } catch (ZimbraException ex) {
            return encodeException(ex);
        }


        return resp;
    }

    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext context) {
        return true;
    }
}
