/*
 * Rewrites references to old account ids after a restore, using an old-to-new id map collected
 * from every server. doOperation first calls retrieveMap, which asks each server for the map file
 * named by the import map parameter and merges the answers. It then stores the result in the
 * operation context, where hasZimbraId and resolveZimbraId read it, so the fix methods must run
 * only after that step. For each account on the local server it rewrites child-account attributes,
 * folder ACL grantees and mountpoints whose owner no longer exists, and on version 8 or later it
 * rewrites grants on accounts and distribution lists. Each step returns report text, and the
 * assembled report is stored at the end for the completion notification.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.EmptyMergedMapError;
import com.jalretia.lib.Error.MiltipleItemMappingError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.utils.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Flag;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Grants;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Targetby;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

/**
 * A backup-group operation that runs only on the local server's accounts and reports what it
 * changed.
 */
public class ZEFixShares extends ZEBackupOperation {

    /**
     * Operation name passed to the base class; the human-readable description given with it is
     * "Shares Fix".
     */
    public static final String OPERATION_NAME = "FixShares";
    /**
     * Context key for the report text that ntOperationCompleted reads back.
     */
    public static final String KEY_REPORT = "report";
    /**
     * Context key holding the merged map from old id to new id.
     */
    public static final String KEY_ZIMBRA_IDMAP = "zimbraIdMap";
    /**
     * Parameter key holding the file name requested from each server by retrieveMap.
     */
    public static final String KEY_IMPORT_MAP_NAME = "importMapName";

    /**
     * Used for every directory lookup, grant change and server list in this operation.
     */
    private final Provisioning mProvisioning;
    /**
     * Sends the link requests used by retrieveMap and resolveItemId.
     */
    private final ZEClientHelper mClientHelper;

    public ZEFixShares(
            Account requester,
            String origin,
            Provisioning prov,
            BackupProperties backupProperty,
            ChatBackupHelper chatBackupHelper,
            ConfigAccessor configAccessor
    ) {
        // The provisioning object is passed on to the base class and is also kept locally in
        // mProvisioning.
        super(
                requester,
                origin,
                OPERATION_NAME,
                "Shares Fix",
                prov,
                backupProperty,
                chatBackupHelper,
                configAccessor
        );
        mProvisioning = prov;
        mClientHelper = new ZEClientHelper();
    }

    /**
     * The completion notification carries the report, so it is always requested.
     */
    @Override
    public boolean mustNotify() {
        return true;
    }

    /**
     * The report lives in the context rather than in a field, so it is dumped together with the
     * rest of the context in debug output.
     */
    protected void setReport(String report) {
        getContext().setAttr(KEY_REPORT, report);
    }

    /**
     * Reads back the text that doOperation stored once all accounts and domains were processed.
     */
    protected String getReport() {
        return getContext().getString(KEY_REPORT);
    }

    /**
     * Returns null both for an unknown id and for an id mapped to null, so callers that need to
     * tell these apart check hasZimbraId first.
     */
    public String resolveZimbraId(String zimbraId) {
        Map<String, String> map = (Map<String, String>) getContext().getAttr(KEY_ZIMBRA_IDMAP);
        return map.get(zimbraId);
    }

    /**
     * Reads the map from the context, so it only works after setZimbraIdMap has run.
     */
    public boolean hasZimbraId(String zimbraId) {
        Map<String, String> map = (Map<String, String>) getContext().getAttr(KEY_ZIMBRA_IDMAP);
        return map.containsKey(zimbraId);
    }

    /**
     * Called by doOperation only after the merged map is known to be non-empty.
     */
    protected void setZimbraIdMap(Map<String, String> map) {
        getContext().setAttr(KEY_ZIMBRA_IDMAP, map);
    }

    /**
     * Stored as a parameter, not in the context, because it is an input that retrieveMap sends as
     * the requested file name.
     */
    public void setImportMapName(String mapName) {
        setParameter(KEY_IMPORT_MAP_NAME, mapName);
    }

    public String getImportMapName() {
        return (String) getParameter(KEY_IMPORT_MAP_NAME);
    }

    /**
     * Builds the completion message from the operation id, host, operation info and the report,
     * plus optional debug dumps.
     */
    @Override
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {
        String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
        String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";
        text += getDescName() + " Completed.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        text += "\n";
        text += getOperationInfo();
        text += "\n";

        // A non-empty report is copied as-is; an empty one means no account or list produced any
        // text.
        if (getReport().length() > 0) {
            text += getReport();
        } else {
            text += "Nothing done.\n";
        }

        // The context dump includes the whole id map stored under KEY_ZIMBRA_IDMAP.
        if (debugInfo) {
            text += "- debug info -\n";
            text += "\n";
            text += " -- parameters --\n";
            text += TextUtils.dumpMap(getParametersMap());
            text += "\n";
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }

        return new ZESimpleNotification(
                getNotificationGroup(),
                subject,
                text,
                getOperationCompletedNotificationLevel(),
                getUUId().toString(),
                additionalNotificationEmails()
        );
    }

    /**
     * Places the operation in both the backup and the fix groups.
     */
    @Override
    public OperationGroupSet getOperationGroups() {
        return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.FIX);
    }

    /**
     * Replaces mapped ids in place, keeping each element's position, and returns how many were
     * replaced; for ["a","b"] with a mapped to x the list becomes ["x","b"] and 1 is returned.
     */
    public int fixIdArray(ArrayList<String> idList) {
        int numChanged = 0;
        final ListIterator<String> iterator = idList.listIterator();
        while (iterator.hasNext()) {
            final String id = iterator.next();
            if (hasZimbraId(id)) {
                final String newId = resolveZimbraId(id);
                // An id that is a key but maps to null is left untouched and not counted.
                if (newId != null) {
                    numChanged++;
                    // Removing and then adding through the iterator puts the new id where the old
                    // one was, and the next call to next() continues after it, so a replaced id is
                    // not checked again.
                    iterator.remove();
                    iterator.add(newId);
                }
            }
        }
        return numChanged;
    }

    /**
     * Adds the entries of newmap to map; a key already present with an equal value is accepted,
     * while a different value throws, so {a:x} merged with {a:x, b:y} gives {a:x, b:y} but merging
     * {a:z} aborts.
     */
    protected void mergeMaps(HashMap<String, String> map, HashMap<String, String> newmap) throws OperationBlockingError {
        String key;
        for (final String keys : newmap.keySet()) {
            key = keys;
            if (map.containsKey(key)) {
                if (!map.get(key).equals(newmap.get(key))) {
                    throw new MiltipleItemMappingError(this, key);
                }
            } else {
                map.put(key, newmap.get(key));
            }
        }
    }

    /**
     * Collects the map file from every server in the list and merges them into one map, which is
     * empty if no server answered with a map.
     */
    public HashMap<String, String> retrieveMap() throws OperationBlockingError {

        HashMap<String, String> map = new HashMap<String, String>();

        final JSONObject request = new JSONObject();
        request.put("module", "ZxBackup");
        request.put("action", "getBackupFile");
        request.put("zxlink", true);
        request.put("filename", getImportMapName());

        // Each server is tried independently; a failure on one server is logged and the loop moves
        // on to the next.
        for (final String server : ZEConfig.getServerList(mProvisioning)) {
            try {
                ZELinkStream stream = mClientHelper.sendRequestTo(request, server);
                try {
                    JSONObject answer = stream.getJSON();
                    if (answer.getBoolean("ok")) {
                        // On success the map is read from the data stream that follows the JSON
                        // answer.
                        byte[] content = stream.nextDataStream().getContent();
                        ObjectInputStream objStream = openMapStream(content);
                        HashMap<String, String> newmap = (HashMap<String, String>) objStream.readObject();
                        ZELog.backup.info(this, "Merging map from " + server);
                        mergeMaps(map, newmap);
                    } else {
                        if (answer.has("error")) {
                            ZELog.backup.warn(this, "Error from " + server + ": " + answer.getString("error"));
                        } else {
                            // An answer without "error" is read for "exception"; if that key is
                            // missing too, getString throws and the answer is logged as invalid.
                            ZELog.backup.warn(this, "Exception from " + server + ": " + answer.getString("exception"));
                        }
                    }
                } finally {
                    // The stream is closed whether the map was merged or an error was thrown.
                    stream.close();
                }
            } catch (OperationBlockingError ex) {
                // A mapping conflict from mergeMaps is not swallowed like other failures, so the
                // whole operation stops instead of using a map with conflicting entries.
                throw ex;
            } catch (JSONException ex) {
                ZELog.backup.warn(this, "Invalid answer from " + server);
                ZELog.backup.warn(this, Utils.exceptionToString(ex));
            } catch (Exception ex) {
                ZELog.backup.warn(this, "Unable to retrieve map file from server " + server);
                ZELog.backup.debug(this, Utils.exceptionToString(ex));
            }
        }

        return map;
    }

    /**
     * Deserializes the received bytes but resolves only HashMap and String classes, so any other
     * class in the data makes readObject throw InvalidClassException. retrieveMap catches that in
     * its generic handler and skips the server.
     */
    private static ObjectInputStream openMapStream(byte[] content) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(content)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                final String name = desc.getName();
                if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in map file");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Proxy classes are always refused, independent of the interfaces listed.
                throw new InvalidClassException("Unexpected proxy class in map file");
            }
        };
    }

    /**
     * Fetches and stores the id map, walks every domain and its accounts, and stores the combined
     * report; other failures are wrapped as a blocking error.
     */
    @Override
    public void doOperation() throws OperationBlockingError {
        try {
            HashMap<String, String> map = retrieveMap();
            // An empty merged map stops the operation before any account is touched.
            if (map.isEmpty()) {
                throw new EmptyMergedMapError(this);
            }

            setZimbraIdMap(map);

            String report = "";
            // One context is created here and shared by the folder and mountpoint fixes of every
            // account.
            OperationContext zContext = mProvisioning.createZContext();
            for (final Domain domain : mProvisioning.getAllDomains()) {

                for (final Account account : ZEUtils.getAllZimbraAccounts(domain, mProvisioning)) {
                    // Checked once per account, so whatever this check does to the operation
                    // happens between accounts, never in the middle of one.
                    checkOperationState();

                    // Check if the given account is on the current server
                    if (!mProvisioning.onLocalServer(account)) {
                        continue;
                    }

                    try {
                        Mailbox mbox = Mailbox.getByAccount(account, true);
                        String accountText = "";
                        // Order per account: child attributes, folder ACLs, mountpoints, then
                        // account grants; fixChildAccounts and the grant fix catch their own
                        // errors and return text.
                        accountText += fixChildAccounts(account);
                        // An exception escaping fixFolders or fixMountpoints lands in the catch
                        // below and discards this account's text gathered so far. Changes already
                        // written, such as child account attributes, remain in place.
                        accountText += fixFolders(account, mbox, zContext);
                        accountText += fixMountpoints(account, mbox, zContext);
                        if (ZimbraVersion.current.isAtLeast(8)) {
                            accountText += fixOldGranteeIdOfAccount(account);
                        }


                        // Only accounts that produced some text appear in the report, each under
                        // its own header.
                        if (accountText.length() > 0) {
                            report += "Account " + account.getName() + ":\n";
                            report += accountText + "\n\n";
                        }
                    } catch (Exception e) {
                        ZELog.backup.warn(this, "Cannot get mailbox for account " + account + ". Skipping.");
                        ZELog.backup.debug(this, Utils.exceptionToString(e));
                        report += "Account " + account.getName() + ": skipped due to an exception.\n";
                        report += "Exception " + Utils.exceptionToString(e) + "\n";
                    }
                }
                // Distribution list grants are handled once per domain, after all of its accounts.
                if (ZimbraVersion.current.isAtLeast(8)) {
                    report += fixOldGranteeIdDistributionList(domain);
                }
            }
            // Reached only when every domain has been processed; an earlier exception leaves the
            // report unset.
            setReport(report);
        } catch (OperationBlockingError ex) {
            // Blocking errors pass through unchanged rather than being wrapped again below.
            throw ex;
        } catch (Exception ex) {
            // Any other failure becomes a blocking error, with the original exception kept in its
            // detail.
            throw new OperationBlockingError(this, new UnknownException(ex));
        }
    }

    /**
     * Remaps three multi-valued id attributes on a copy of each list and writes all changed ones
     * in a single modify call. Any failure is logged and returned as report text, not rethrown.
     */
    public String fixChildAccounts(Account account) {
        String text = "";
        try {
            // Fix zimbraChildAccount value
            final ArrayList<String> childAccountArray = new ArrayList<String>(account.getChildAccount());
            final int childAccountArrayChanged = fixIdArray(childAccountArray);

            // Fix zimbraPrefChildVisibleAccount value
            final ArrayList<String>  prefChildVisibleAccount = new ArrayList<String>(account.getPrefChildVisibleAccount());
            final int prefChildVisibleAccountChanged = fixIdArray(prefChildVisibleAccount);

            // Fix zimbraChildVisibleAccount value
            final ArrayList<String> childVisibleAccount = new ArrayList<String>(account.getChildVisibleAccount());
            final int childVisibleAccountChanged = fixIdArray(childVisibleAccount);

            // Modify account if needed
            final HashMap<String, Object> attrs = new HashMap<String, Object>();
            // Only attributes with at least one replaced id are written, and nothing is written
            // when none changed.
            if (childAccountArrayChanged > 0) {
                attrs.put(ProvisioningImp.A_zimbraChildAccount, childAccountArray);
            }
            if (prefChildVisibleAccountChanged > 0) {
                attrs.put(ProvisioningImp.A_zimbraPrefChildVisibleAccount, prefChildVisibleAccount);
            }
            if (childVisibleAccountChanged > 0) {
                attrs.put(ProvisioningImp.A_zimbraChildVisibleAccount, childVisibleAccount);
            }
            if (!attrs.isEmpty()) {
                account.modify(attrs);
            }

            // Write stats
            if (childAccountArrayChanged > 0) {
                text += "Fixed " + childAccountArrayChanged + " child accounts.\n";
            }

        } catch (Exception ex) {
            ZELog.backup.warn(this, "Exception while trying to fix child accounts on account: " + account.getName());
            ZELog.backup.debug(this, "Exception: " + Utils.exceptionToString(ex));
            text += "Exception while trying to fix child accounts on account: " + account.getName() + ".\n";
        }
        return text;
    }

    /**
     * Recreates mountpoints whose owner id is in the map but no longer names an account, pointing
     * them at the new owner and the remote item id resolved on that owner's mail host. The old
     * mountpoints are deleted only after the scan of the item list is finished.
     */
    public String fixMountpoints(Account account, Mailbox mbox, OperationContext zContext) throws JSONException, ZxError, ZimbraException {
        String text = "";
        final List<Mountpoint> mpOldList = new LinkedList<Mountpoint>();
        // Item type 13: mountpoints
        for (final Item item : mbox.getItemList((byte) 13, zContext)) {
            Mountpoint mp = item.toMountpoint();
            // Both conditions are needed: an id that still resolves to an account is left alone
            // even if it appears in the map.
            if (hasZimbraId(mp.getOwnerId()) && mProvisioning.getAccountById(mp.getOwnerId()) == null) {
                final String resolvedZimbraId = resolveZimbraId(mp.getOwnerId());
                final Account ownerAccount = mProvisioning.getAccountById(resolvedZimbraId);
                if (ownerAccount != null) {
                    final int resolvedItemId = resolveItemId(ownerAccount.getMailHost(), resolvedZimbraId, mp.getOwnerId(), mp.getRemoteId());
                    // resolveItemId returns 0 when the owner's server did not find the item, and
                    // then no change is made.
                    if (resolvedItemId != 0) {

                        int folderId = mp.getFolderId();
                        String name = mp.getName();

                        try {
                            // Renomino per evitare conflitti
                            mbox.rename(zContext, mp.getId(), mp.getType(), "old_" + name, folderId);

                            // The new mountpoint reuses the old name, folder, view, flags and
                            // color, with the uncached bit cleared from the flags.
                            Mountpoint newmp = mbox.createMountpoint(
                                    zContext,
                                    folderId,
                                    name,
                                    resolvedZimbraId,
                                    resolvedItemId,
                                    null,
                                    mp.getDefaultView(),
                                    mp.getFlagBitmask() & ~Flag.BITMASK_UNCACHED, // Removing uncached flag
                                    item.getColor()
                            );

                            // Queued only after creation succeeded; if creation throws after the
                            // rename, the old mountpoint keeps its "old_" name and is not deleted.
                            mpOldList.add(mp);

                            text += "Mountpoint '" + newmp.getPath() + "' fixed.\n";
                        } catch (ZimbraException ex) {
                            ZELog.backup.debug(this, "Exception: " + Utils.exceptionToString(ex));
                            text += "Unable to fix mountpoint " + mp.getPath() + " of account " + account.getName() + ": " + Utils.exceptionToString(ex) + "\n";
                        }
                    } else {
                        text += "Unable to fix mountpoint '" + mp.getPath() + "': not enough data.\n";
                    }
                } else {
                    text += "Unable to fix mountpoint '" + mp.getPath() + "' destination account doesn't exist.\n";

                }
            }
        }
        // Cancello i vecchi mountpoint
        for (final Mountpoint mp : mpOldList) {
            // Each deletion failure is reported separately, and the remaining old mountpoints are
            // still deleted.
            try {
                mbox.delete(zContext, mp.getId(), mp.getType());
            } catch (ZimbraException ex) {
                ZELog.backup.debug(this, "Exception: " + Utils.exceptionToString(ex));
                text += "Unable to remove old mountpoint " + mp.getPath() + " of account " + account.getName() + ": " + Utils.exceptionToString(ex) + "\n";
            }
        }
        return text;
    }

    /**
     * For each folder, builds a new ACL from its grants, swapping grantee ids that are in the map
     * but no longer name an account, and writes it only when at least one grantee was swapped.
     */
    public String fixFolders(Account account, Mailbox mbox, OperationContext zContext) throws ZimbraException, JSONException, ZxError {
        String text = "";
        // Item type 1: folders
        for (final Item item : mbox.getItemList((byte) 1, zContext)) {
            Folder folder = (Folder) item;
            boolean changed = false;
            Acl newAcl = new Acl();
            Acl acl = folder.getACL();
            if (acl != null) {
                // Itero tutti i grants per ottenere le rules della cartella
                List<String> restoredGrantee = new LinkedList<String>();
                List<Grant> grantList = acl.getGrants();
                for (final Grant grant : grantList) {
                    // Only the first grant per grantee id is copied, so when the ACL is rewritten
                    // any later grants for the same grantee are dropped.
                    if (restoredGrantee.contains(grant.getGranteeId())) {
                        continue;
                    }
                    restoredGrantee.add(grant.getGranteeId());

                    try {
                        // Controllo il nuovo ID di un account
                        if (grant.hasGrantee() && hasZimbraId(grant.getGranteeId()) && mProvisioning.getAccountById(grant.getGranteeId()) == null) {
                            final String newZimbraId = resolveZimbraId(grant.getGranteeId());
                            newAcl.grantAccess(newZimbraId, grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
                            changed = true;
                        } else {
                            newAcl.grantAccess(grant.getGranteeId(), grant.getGranteeType(), grant.getGrantedRights(), grant.getPassword());
                        }
                    } catch (Exception ex) {
                        ZELog.backup.warn(this, "Exception while trying to grant rights from folder of account: " + account.getName());
                        ZELog.backup.debug(this, "Exception: " + Utils.exceptionToString(ex));
                        // A failure here returns at once with only this message: text from earlier
                        // folders is dropped and the remaining folders are not processed.
                        return "Exception while trying to grant rights from folder of account: " + account.getName() + ".\n";
                    }
                }

                try {
                    // An unchanged folder keeps its original ACL, including any duplicate grants
                    // skipped above.
                    if (changed) {
                        // Setto le nuove ACL
                        mbox.setPermissions(zContext, folder.getId(), newAcl);
                    }
                } catch (Exception ex) {
                    ZELog.backup.warn(this, "Exception while trying to set rights to folder of account: " + account.getName());
                    ZELog.backup.debug(this, "Exception: " + Utils.exceptionToString(ex));
                    text += "Exception while trying to set rights to folder of account: " + account.getName() + "\n.";
                }
            }
        }
        return text;
    }

    /**
     * cerco l'id reale di un oggetto tra cui ha una relazione di sharing
     */
    public int resolveItemId(String server, String accountId, String zimbraId, int itemId) throws JSONException, ZxError {
        // Asks the given server for the id of the item in the new account that matches itemId of
        // the old account. It returns resolvedId only when the answer is both ok and found, and 0
        // otherwise, which fixMountpoints treats as not found.
        final JSONObject request = new JSONObject();
        request.put("module", "ZxBackup");
        request.put("zxlink", true);
        request.put("action", "resolveItemId");
        request.put("accountId", accountId);
        request.put("zimbraId", zimbraId);
        request.put("itemId", itemId);

        ZELinkStream stream = mClientHelper.sendRequestTo(request, server);
        try {
            JSONObject info = stream.getJSON();
            if (info.optBoolean("ok", false) && info.optBoolean("found", false)) {
                return info.getInt("resolvedId");
            } else {
                // not found
                return 0;
            }

        } finally {
            // Closed in every case, including when getJSON or getInt throws.
            stream.close();
        }
    }

    /**
     * Fix the zimbraAce of distribution list on the provisioning
     */
    public String fixOldGranteeIdDistributionList(Domain domain) throws ZimbraException{
        // For each distribution list of the domain, fetches the grants that target it by name and
        // passes them to fixGrantee, adding their messages.
        String result = "";
        for (DistributionList distributionList : mProvisioning.getAllDistributionLists(domain)) {
            try {
                String targetName = distributionList.getName();
                Grants grants = mProvisioning.getGrants(TargetType.dl, Targetby.name, targetName, false);
                result = result + fixGrantee(grants);
                ZELog.backup.debug(result);
            } catch (Exception e) {
                // The domain header is added only when result is still empty at the time of a
                // failure, so a failure that follows earlier messages gets no header.
                if (result.isEmpty()){
                    result = result + "Distributions List of domain: " + domain.getName() + ":\n";
                }
                result = result + "Unable to fix zimbraACE settings for Distribution List Name: " + distributionList.getName() + "\n";
                ZELog.backup.warn("Unable to fix zimbraACE settings for Distribution List Name: " + distributionList.getName());
            }
        }
        return result;
    }

    /**
     * Fix the zimbraAce of an account on the provisioning
     */
    public String fixOldGranteeIdOfAccount(Account account) {
        // Fetches the grants targeting this account by name and repairs them through fixGrantee;
        // any exception becomes a report line with its message.
        String result = "";
        try {
            String targetName = account.getName();
            Grants grants = mProvisioning.getGrants(TargetType.account, Targetby.name, targetName, false);
            result = result + fixGrantee(grants);
            ZELog.backup.debug(result);
        } catch (Exception e) {
            result = result + "Unable to fix zimbraACE settings for Account: " + account.getName() + "\nException: " + e.getMessage() + "\n";
            ZELog.backup.warn("Unable to fix zimbraACE settings for Account: " + account.getName() + " Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns a string with error description
     * Check if a zimbraAce row contains a deleted Grantee
     * Fix a zimbraAce row
     */
    private String fixGrantee(Grants grants){
        // For each ACE, looks up a group grantee as a distribution list and a user grantee as an
        // account by name, and leaves other grantee types unchecked. When the lookup throws and
        // the old grantee id is in the map, the same right is granted to the new id and the old
        // entry is then removed. Every failure adds a message.
        String result = "";
        Set<ACE> aces = grants.getACEs();
        Iterator<ACE> acesIterator = aces.iterator();
        JSONArray zimbraAceArray = new JSONArray();
        while (acesIterator.hasNext()) {
            ACE current = acesIterator.next();
            try {
                // Lookups throw when the grantee no longer exists
                if (current.granteeType().equals(GranteeType.GT_GROUP.getCode())) {
                    mProvisioning.getDistributionListByName(current.granteeName());
                } else if (current.granteeType().equals(GranteeType.GT_USER.getCode())) {
                    mProvisioning.getAccountByName(current.granteeName());
                }
            } catch (Exception e){
                if (hasZimbraId(current.granteeId())) {
                    try {
                        String newGranteeId = resolveZimbraId(current.granteeId());
                        // Granting comes before removal, so if the grant throws the old entry
                        // stays and only a message is added.
                        mProvisioning.grantRight(current.targetType(), Targetby.name, current.targetName(), current.granteeType(), GrantedBy.id, newGranteeId, current.right());
                        mProvisioning.removeGranteeId(current.targetName(), current.granteeId(), current.granteeType(), current.right());
                    }catch (Exception secondEx){
                        result = result + "Unable to fix zimbraACE settings for grantee ID: " + current.granteeId() + " id not found.";
                    }
                } else {
                    // A grantee that failed the lookup and has no entry in the map cannot be
                    // repaired and is only reported.
                    result = result + "Unable to fix zimbraACE settings for grantee ID: " + current.granteeId() + " id not found.";
                }
            }
        }
        return result;
    }
}
