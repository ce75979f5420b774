/*
 * Audits folder sharing on the mailboxes hosted by this server and builds a text report that the
 * completion notification carries. doOperation walks every domain and account, and for each local
 * mailbox runs two checks. checkFolders examines each grant on the account's folders and asks the
 * grantee's mail host whether a matching mountpoint exists. checkMountpoints asks each mountpoint
 * owner's mail host whether the linked folder exists and is accessible to this account. Both
 * remote checks send a JSON request through ZEClientHelper and read a JSON reply, and the combined
 * report is stored in the operation context under KEY_REPORT, where ntOperationCompleted reads it
 * back.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.RemoteExceptionError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.utils.TextUtils;

import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class ZECheckShares extends ZEBackupOperation {

    /**
     * Context key under which doOperation stores the report; both report accessors read and write
     * only this key.
     */
    public static final String KEY_REPORT = "report";
    private final Provisioning mProvisioning;
    /**
     * Sends the checkFolder and checkMountpoint requests to other mailbox servers; one instance
     * serves every remote check of a run.
     */
    private final ZEClientHelper mClientHelper;

    protected void setReport(String report) {
        getContext().setAttr(KEY_REPORT, report);
    }

    protected String getReport() {
        return getContext().getString(KEY_REPORT);
    }

    @Override
    public boolean mustNotify() {
        return true;
    }

    public ZECheckShares(final Account requester, final String origin, final Provisioning provisioning,
            final BackupProperties backupProperties, ChatBackupHelper chatBackupHelper, final ConfigAccessor configAccessor) {
        super(requester, origin, "CheckShares", "Shares Check", provisioning, backupProperties, chatBackupHelper, configAccessor);
        mProvisioning = provisioning;
        mClientHelper = new ZEClientHelper();
    }

    @Override
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {
        String subject;
        subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";

        String text;
        text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";
        text += getDescName() + " Completed.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        text += "\n";
        text += getOperationInfo();
        text += "\n";

        // An empty report means no local account produced a finding, and a fixed line is written
        // instead so the notification always states a result.
        if (getReport().length() > 0) {
            text += getReport();
        } else {
            text += "nothing to report!\n";
        }

        if (debugInfo) {
            text += "- debug info -\n";
            text += "\n";
            text += " -- parameters --\n";
            text += TextUtils.dumpMap(getParametersMap());
            text += "\n";
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }

        return new ZESimpleNotification(getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(),
                                        getUUId().toString(), additionalNotificationEmails());
    }

    @Override
    public OperationGroupSet getOperationGroups() {
        return new OperationGroupSet(OperationGroup.BACKUP,
                OperationGroup.CHECK,
                OperationGroup.SHARES);
    }

    @Override
    public void doOperation() throws OperationBlockingError {
        try {
            // Collects per-account sections; accounts with no findings add nothing, so a run with
            // no findings leaves it empty.
            String report = "";
            // One context is created for the whole run and passed to every item listing of every
            // mailbox.
            OperationContext zContext = mProvisioning.createZContext();

            for (Domain domain : mProvisioning.getAllDomains()) {
                for (Account account : ZEUtils.getAllZimbraAccounts(domain, mProvisioning)) {
                    // Runs before each account, including accounts that are then skipped because
                    // they live on another server or have no mailbox.
                    checkOperationState();

                    // Only mailboxes hosted here are examined; accounts on other servers produce
                    // no report entry.
                    if (!mProvisioning.onLocalServer(account)) {
                        continue;
                    }

                    Mailbox mbox;
                    try {
                        mbox = Mailbox.getByAccount(account, true);
                    } catch (ZimbraException e) {
                        ZELog.backup.warn(this, "Cannot get mailbox for account " + account + ". Skipping.");
                        ZELog.backup.debug(this, Utils.exceptionToString(e));
                        addNote("Skipped account " + account);
                        continue;
                    }

                    String accountText = "";

                    accountText += checkFolders(account, mbox, zContext);
                    accountText += checkMountpoints(account, mbox, zContext);

                    // An account with one orphaned share gets a 'ZEAccount <name>:' header, that
                    // line, and a blank line before the next section.
                    if (accountText.length() > 0) {
                        report += "ZEAccount " + account.getName() + ":\n";
                        report += accountText + "\n\n";
                    }
                }
            }

            setReport(report);
        } catch (Exception ex) {
            throw new OperationBlockingError(this, new UnknownException(ex));
        }
    }

    /**
     * Returns one line per mountpoint of this mailbox whose target is unusable, or an empty string
     * when none is. The owner is resolved through provisioning first; if it is unknown, no remote
     * call is made and the line says the account doesn't exist.
     */
    public String checkMountpoints(Account account, Mailbox mbox, OperationContext zContext) throws ZimbraException, JSONException, ZxError {
        String text = "";

        // 13 is the mountpoint item type
        for (Item item : mbox.getItemList((byte) 13, zContext)) {
            Mountpoint mp = item.toMountpoint();

            boolean isValid = false;
            boolean folderExists = false;
            Account ownerAccount = mProvisioning.getAccountById(mp.getOwnerId());
            if (ownerAccount != null) {
                // Asks the owner's mail host about the remote folder on behalf of this account: 2
                // marks the mountpoint valid, 1 means the folder exists without rights for this
                // account, and 0 leaves both flags false so the folder is reported as missing.
                byte res = checkFolderExistence(ownerAccount.getMailHost(), account.getId(), mp.getOwnerId(), mp.getRemoteId());
                if (res == 1) {
                    folderExists = true;
                }
                if (res == 2) {
                    folderExists = true;
                    isValid = true;
                }
            }

            if (!isValid) {
                // Mountpoint is invalid
                if (ownerAccount != null) {
                    String mailname = ownerAccount.getName();

                    if (folderExists) {
                        text += "Mountpoint '" + mp.getPath() + "' links to " + mp.getRemoteId() + "/" + mailname + " but the use has no rights on the destination folder.\n";
                    } else {
                        text += "Mountpoint '" + mp.getPath() + "' links to " + mp.getRemoteId() + "/" + mailname + " but the destination folder doesn't exist.\n";
                    }
                } else {
                    String mailname = mp.getOwnerId() + "(unknown name)";
                    text += "Mountpoint '" + mp.getPath() + "' links to " + mp.getRemoteId() + "/" + mailname + " but the destination account doesn't exist.\n";
                }
            }
        }

        return text;
    }

    /**
     * Returns one line per grant on this mailbox's folders that has no working counterpart, or an
     * empty string. A grant without a grantee is ignored, and a folder without an ACL is skipped
     * entirely.
     */
    public String checkFolders(Account account, Mailbox mbox, OperationContext zContext) throws ZimbraException, JSONException, ZxError {
        String text = "";

        // 1 is the folder item type
        for (Item item : mbox.getItemList((byte) 1, zContext)) {
            Folder folder = new Folder(item);

            Acl acl = folder.getACL();
            if (acl == null) {
                continue;
            }

            for (Grant grant : acl.getGrants()) {
                if (!grant.hasGrantee()) {
                    continue;
                }

                String granteeAccountId = grant.getGranteeId();
                String remoteAccountId = account.getId();
                int remotedId = folder.getId();
                boolean isValid = false;

                Account granteeAccount = mProvisioning.getAccountById(granteeAccountId);
                if (granteeAccount != null) {
                    // Asks the grantee's mail host whether the grantee has a mountpoint whose
                    // owner is this account and whose remote item is this folder's id.
                    isValid = checkMountpointExistence(granteeAccount.getMailHost(), granteeAccountId, remoteAccountId, remotedId);
                }

                // Only when no account has the id is it tried as a distribution list; a list
                // counts as valid without any mountpoint check.
                if (granteeAccount == null) {
                    DistributionList dlist = mProvisioning.getDistributionListById(granteeAccountId);

                    if (dlist != null) {
                        isValid = true;
                    }
                }

                if (!isValid) {
                    if (granteeAccount != null) {
                        String granteeAccountName = granteeAccount.getName();
                        text += "Folder '" + folder.getPath() + "' is shared to " + granteeAccountName + " but there is no mountpoint for it configured on the destination account.\n";
                    } else {
                        // The grant's stored name, when present, is appended so an id that no
                        // longer resolves can still be recognized, giving '<id>(<name>)' or
                        // '<id>(unknown name)'.
                        String granteeAccountName = granteeAccountId;
                        if (grant.getGranteeName() != null) {
                            granteeAccountName += "(" + grant.getGranteeName() + ")";
                        } else {
                            granteeAccountName += "(unknown name)";
                        }
                        text += "Folder '" + folder.getPath() + "' is shared to " + granteeAccountName + ". However, this account doesn't exist.\n";
                    }
                }
            }
        }

        return text;
    }

    /**
     * Returns 2 when the reply has ok, found and permissions all true, 1 when ok and found are
     * true without permissions, and 0 when ok is true but the folder isn't found. A reply without
     * ok throws RemoteExceptionError carrying its Exception and error fields. Absent flags count
     * as false, so {"ok":true,"found":true} yields 1.
     */
    public byte checkFolderExistence(String server, String remoteAccountId, String accountId, int itemId) throws ZxError, JSONException {
        JSONObject request = new JSONObject();
        request.put("module", "ZxCore");
        request.put("zxlink", true);
        request.put("action", "checkFolder");
        request.put("accountId", accountId);
        request.put("itemId", itemId);
        request.put("remoteAccountId", remoteAccountId);

        // The stream is closed in the finally block whatever the outcome, including when the
        // remote error is thrown.
        ZELinkStream stream = mClientHelper.sendRequestTo(request, server);
        try {
            JSONObject info = stream.getJSON();
            if (info.optBoolean("ok", false) && info.optBoolean("found", false) && info.optBoolean("permissions", false)) {
                return 2;
            }
            if (info.optBoolean("ok", false) && info.optBoolean("found", false)) {
                return 1;
            }
            if (!info.optBoolean("ok", false)) {
                throw new RemoteExceptionError(info.optString("Exception"), info.optString("error"));
            }
            return 0;
        } finally {
            stream.close();
        }
    }

    /**
     * Returns true only when the reply carries both ok and found as true; a reply with ok false or
     * absent is treated as no mountpoint rather than thrown, unlike checkFolderExistence.
     */
    public boolean checkMountpointExistence(String server, String accountId, String remoteAccountId, int remoteId) throws ZxError, JSONException {
        JSONObject request = new JSONObject();
        request.put("module", "ZxCore");
        request.put("zxlink", true);
        request.put("action", "checkMountpoint");
        request.put("accountId", accountId);
        request.put("remoteAccountId", remoteAccountId);
        request.put("remoteItemId", remoteId);

        ZELinkStream stream = mClientHelper.sendRequestTo(request, server);
        try {
            JSONObject info = stream.getJSON();
            if (info.optBoolean("ok", false) && info.optBoolean("found", false)) {
                return true;
            }
            return false;
        } finally {
            stream.close();
        }
    }
}
