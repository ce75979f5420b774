/*
 * Backs up a server's provisioning layout to one JSON snapshot per run, plus a tar.gz of
 * configuration directories, and restores from such a snapshot. doBackup gathers domains,
 * distribution lists, global, local and server config, COS and zimlets into keyed JSON sections
 * and writes them under basePath/server with one timestamp. getBackup finds the newest snapshot
 * not after a given date and wraps it, and purgeOlder deletes old snapshot files. Restore runs in
 * two phases and only for external restores. restore recreates domains, records the COS ids they
 * use, restores those COS and distribution lists, and fills a ZEBackupExtMap from backed-up ids to
 * local ids; restorePostAccount then applies domain attributes, distribution list rights and COS
 * ACEs, rewriting stored ids through that map and the COS set kept on the operation, so restore is
 * expected to run first.
 */
package com.jalretia.backup;

import com.jalretia.lib.Error.InvalidServerConfigError;
import com.jalretia.lib.Error.NonExternalRestoreOfServerConfigNotSupportedError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ReadingServerBakupError;
import com.jalretia.lib.Error.RestoringServerLayoutError;
import com.jalretia.lib.Error.SavingServerLayoutError;
import com.jalretia.lib.Error.UnableToHandleServerConfigError;
import com.jalretia.lib.Error.UnableToReadBackupDirectoryError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.FileSystemIterator;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterContainsString;
import com.jalretia.lib.filters.FilterNot;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.backup.ZEExternalRestoreOperation;
import com.jalretia.op.backup.ZEScanOperation;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Config;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Each instance wraps one parsed snapshot. The static methods create, find and purge snapshots,
 * and the instance methods read from mObject or restore from it into mProvisioning.
 */
public class ZEBackupServer {

    /**
     * Top-level keys of the snapshot JSON. doBackup writes each section under one of these and the
     * restore and accessor methods read them back by the same key, so changing one stops snapshots
     * already on disk from being read.
     */
    private static final String DOMAINS = "domains";
    private static final String DIST_LIST = "distributionsList";
    private static final String GLOBAL_CONFIG = "globalConfig";
    private static final String LOCAL_CONFIG = "localConfig";
    private static final String SERVER_CONFIG = "serverConfig";
    private static final String COS_CONFIG = "cos";
    private static final String ZIMLETS = "zimlets";

    /**
     * Timestamp pattern in snapshot file names: two-digit day, month and year, then '#', then
     * hour, minute and second, separated by underscores. getBackup parses names with this same
     * pattern, so writer and reader must agree. With one-second resolution, two backups to the
     * same basePath in the same second get the same names.
     */
    private static final String DATE_FORMAT = "dd_MM_yy#HH_mm_ss";

    /**
     * Parsed snapshot that the restore steps and accessors read their sections from.
     */
    private final JSONObject mObject;
    private final Date mDate;
    private final File mFile;
	/**
	 * Files the customization archive could not include. Only instances built by doBackup carry a
	 * collected list; the others start with an empty one.
	 */
	private List<File> skippedFiles;
	/**
	 * Used by the instance restore methods for every lookup, creation and change on the live
	 * server.
	 */
	private final Provisioning mProvisioning;

    /**
     * Starts with a fresh, empty skipped-file list.
     */
    protected ZEBackupServer(JSONObject object, Date date, File file, Provisioning provisioning) {
        this(object, date, file, new ArrayList<File>(), provisioning);
    }

    private ZEBackupServer(JSONObject object, Date date, File file, List<File> skippedFiles, Provisioning provisioning) {
        mObject = object;
        mDate = date;
        mFile = file;
        this.skippedFiles = skippedFiles;
        mProvisioning = provisioning;
    }

	/**
	 * Returns the field itself, so changes made by a caller show up in this instance.
	 */
	public List<File> getSkippedFiles() {
		return skippedFiles;
	}

	public Date getDate() {
        return mDate;
    }

    public File getFile() {
        return mFile;
    }

    public JSONObject getJSON() {
        return mObject;
    }

    /**
     * Backs up every domain: a null domain list turns off the name filter in backupDomains and
     * backupDistributionLists.
     */
    public static ZEBackupServer doBackup(String basePath, ZEScanOperation op, Provisioning provisioning) throws OperationBlockingError {
        return doBackup(basePath, null, op, provisioning);
    }

    public static ZEBackupServer doBackup(String basePath, List<String> domainList, ZEScanOperation op, Provisioning provisioning) throws OperationBlockingError {

        // Sections are added to this object in the order of the calls below and written to disk
        // only once all of them succeed.
        JSONObject serverBackup = new JSONObject();
        // One timestamp names both the customization archive and the JSON file, so the pair
        // written by a run can be matched by name.
        Date now = new Date();
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
		List<File> skipped = new ArrayList<File>();

        //Backup Server Customization
        String customizationTar = basePath + "/server/customizations_" + df.format(now) + ".tar.gz";
		// Failures of the archive step are only logged and not rethrown, so a snapshot JSON is
		// still written even when its customization archive is damaged or missing.
		try{
			File file = new File(customizationTar);
			// Creates basePath/server before the archive is written into it.
			file.getParentFile().mkdirs();
			backupServerConfigFiles(customizationTar, skipped);
		}catch(IOException ex) {
			ZELog.backup.err("Unexpected I/O error in backing up server customization files in " + customizationTar + ". File may be corrupted or nonexistent.");
		}

        // Any ZimbraException or IOException from here on aborts the backup as a
        // SavingServerLayoutError, with the original exception as its cause.
        try {
            // Domains are listed once and that list is shared by the domain and distribution list
            // steps, so both filter the same set of names.
            List<Domain> allDomainList = provisioning.getAllDomains();

            backupDomains(allDomainList, domainList, serverBackup);

            backupDistributionLists(provisioning, allDomainList, domainList, serverBackup);

            backupGlobalConfig(serverBackup, provisioning);

            // Local config comes from the LocalConfig keys of the running process rather than from
            // provisioning.
            backupLocalConfig(serverBackup);

            backupServerConfig(provisioning, serverBackup);

            backupCos(provisioning, serverBackup);

            backupZimlet(provisioning, serverBackup);


            // The JSON file gets no extension; getBackup tells it apart from the archive by
            // skipping .tar.gz entries and parses the text after "backup_" as its timestamp.
            String backupServerPath = basePath + "/server/backup_" + df.format(now);
            File file = new File(backupServerPath);
            file.getParentFile().mkdirs();
            JsonUtils.writeJSONObject(file, serverBackup);

            // Only this path hands the collected skipped-file list to the new instance.
            return new ZEBackupServer(serverBackup, now, file, skipped, provisioning);
        } catch (ZimbraException ex) {
            SavingServerLayoutError newEx = new SavingServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        } catch (IOException ex) {
            SavingServerLayoutError newEx = new SavingServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Stores one JSON object of attributes per selected domain. With domainList null every domain
     * is kept; otherwise only domains whose exact name is in the list, so "Example.org" and
     * "example.org" count as different names.
     */
    private static void backupDomains(List<Domain> allDomainList, List<String> domainList, JSONObject serverBackup) {
        JSONArray domainArray = new JSONArray();
        for (Domain domain : allDomainList) {
            if (domainList != null && !domainList.contains(domain.getName())) {
                continue;
            }

            Map<String, Object> attrMap = domain.getAttrs(false);
            JSONObject tmpObj = new JSONObject(attrMap);
            domainArray.put(tmpObj);
        }
        serverBackup.put(DOMAINS, domainArray);
    }

    /**
     * Walks the same domain selection as backupDomains and stores the attributes of every
     * distribution list of each kept domain in one flat array, without recording which domain it
     * came from.
     */
    private static void backupDistributionLists(Provisioning prov, List<Domain> allDomainList, List<String> domainList, JSONObject serverBackup) throws ZimbraException {
        JSONArray distributionListArray = new JSONArray();
        for (Domain domain : allDomainList) {
            if (domainList != null && !domainList.contains(domain.getName())) {
                continue;
            }
            List<DistributionList> dlistList = prov.getAllDistributionLists(domain);
            for (DistributionList dlist : dlistList) {
                Map<String, Object> attrMap = dlist.getAttrs(false);

                JSONObject tmpObj = new JSONObject(attrMap);
                distributionListArray.put(tmpObj);
            }
        }
        serverBackup.put(DIST_LIST, distributionListArray);
    }

    /**
     * Global config is one object, not an array, and is not filtered by domain.
     */
    private static void backupGlobalConfig(JSONObject serverBackup, Provisioning provisioning) throws ZimbraException {
        Config config = provisioning.getConfig();
        JSONObject jsonGlobalConfig = new JSONObject(config.getAttrs(false));
        serverBackup.put(GLOBAL_CONFIG, jsonGlobalConfig);
    }

    /**
     * Copies every local config key with its current value, unfiltered; getLdapMasterName later
     * reads ldap_master_url from this section.
     */
    private static void backupLocalConfig(JSONObject serverBackup) {
        JSONObject jsonLocalConfig = new JSONObject();
        List<String> keyList = LocalConfig.getAllKeys();
        for( String key : keyList) {
            jsonLocalConfig.put(key, LocalConfig.get(key));
        }
        serverBackup.put(LOCAL_CONFIG, jsonLocalConfig);
    }

    /**
     * Stores every server, unfiltered by domain; getServerId reads the zimbraId of the first entry
     * of this array.
     */
    private static void backupServerConfig(Provisioning prov, JSONObject serverBackup) throws ZimbraException {
        List<Server> serverList = prov.getAllServers();
        JSONArray jsonServerList = new JSONArray();
        for (Server server : serverList) {
            Map<String, Object> attrMap = server.getAttrs(false);
            JSONObject tmpObj = new JSONObject(attrMap);
            jsonServerList.put(tmpObj);
        }
        serverBackup.put(SERVER_CONFIG, jsonServerList);
    }

    /**
     * Stores every COS, whether or not any selected domain uses it; restoreCOS later picks out the
     * ones it needs.
     */
    private static void backupCos(Provisioning prov, JSONObject serverBackup) throws ZimbraException {
        List<Cos> cosList = prov.getAllCos();
        JSONArray jsonCosList = new JSONArray();
        for (Cos cos : cosList) {
            Map<String, Object> attrMap = cos.getAttrs(false);
            JSONObject tmpObj = new JSONObject(attrMap);
            jsonCosList.put(tmpObj);
        }
        serverBackup.put(COS_CONFIG, jsonCosList);
    }

    /**
     * Stores the attributes of every zimlet; no restore method here reads this section.
     */
    private static void backupZimlet(Provisioning prov, JSONObject serverBackup) throws ZimbraException {
        List<Zimlet> zimletList = prov.listAllZimlets();
        JSONArray jsonZimletConfigList = new JSONArray();
        for (Zimlet zimlet : zimletList) {
            Map<String, Object> attrMap = zimlet.getAttrs(false);
            JSONObject tmpObj = new JSONObject(attrMap);
            jsonZimletConfigList.put(tmpObj);
        }
        serverBackup.put(ZIMLETS, jsonZimletConfigList);
    }

	/**
	 * Walks /opt/zimbra/conf/ and keeps every path not matched by the filter on
	 * "/opt/zimbra/conf/jalretia". Each kept path maps to the archive prefix "/", and the postfix
	 * conf directory maps to "/postfix/". Keys are absolute paths, so a path seen twice is stored
	 * once.
	 */
	private static void backupServerConfigFiles(String gzippedFile, List<File> skipped) throws IOException {
		Map<String,String>dirMap = new HashMap<String,String>();
		FileSystemIterator fileSystemIterator = new FileSystemIterator(new File("/opt/zimbra/conf/"));
		Filter<File> nameFilter = new FilterNot<File>(new FilterContainsString("/opt/zimbra/conf/jalretia"));
		FilteredIterator<File> filteredIteratorOnlyDirs = new FilteredIterator<File>(nameFilter, fileSystemIterator);
		while (filteredIteratorOnlyDirs.hasNext()) {
			File file = filteredIteratorOnlyDirs.next();
			// Keys are absolute paths, so a path reached twice by the iterator leaves one entry.
			dirMap.put(file.getAbsolutePath(), "/");
		}

		// Added after the walk because this directory lies outside the walked tree.
		dirMap.put("/opt/zimbra/postfix/conf/", "/postfix/");
		// The skipped list is handed to gzipDirectories, the only call here that can add to it.
		ZEUtils.gzipDirectories(dirMap, gzippedFile, skipped);
	}

    /**
     * Deletes the snapshot file of each listed backup dated at or before the given date.
     */
    public static void purgeOlder(String basePath, Date date, Provisioning provisioning) throws OperationBlockingError {

        // Any ZxError while listing the directory becomes UnableToReadBackupDirectoryError, and
        // the original cause is not attached.
        ZEBackupServerList backupServerList = null;
        try {
            backupServerList = new ZEBackupServerList(basePath, provisioning);
        } catch (ZxError ex) {
            throw new UnableToReadBackupDirectoryError();
        }

        for (ZEBackupServer serverConfig: backupServerList) {
            // Entries the list could not build are skipped.
            if (serverConfig == null) {
                continue;
            }

            // Only backups strictly newer than date survive: a backup whose stamp equals date is
            // deleted too.
            if (serverConfig.getDate().compareTo(date) > 0) {
                continue;
            }

            // Only the file returned by getFile is deleted, and the boolean that File.delete
            // returns is not checked.
            if (serverConfig.getFile().exists()) {
                serverConfig.getFile().delete();
            }
        }



    }

    /**
     * Returns the newest snapshot dated at or before date, or the newest of all when date is null;
     * returns null when none qualifies. A missing server directory throws
     * UnableToReadBackupDirectoryError instead.
     */
    public static ZEBackupServer getBackup(String basePath, Date date, Provisioning provisioning) throws OperationBlockingError {
        try {
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            String path = basePath + "/server/";
            if (!new File(path).exists()) {
                throw new UnableToReadBackupDirectoryError();
            }

            // File.list returns null when the path is not a readable directory, and then no entry
            // is examined and null is returned.
            String[] serverList = new File(path).list();
            String backupPath = null;
            Date bestDate = null;
            if (serverList != null) {

                // Copied into an ArrayList because the list from Arrays.asList has a fixed size
                // and remove would throw.
                List<String> fileList = new ArrayList<String>(Arrays.asList(serverList));
                for (String f: serverList) {
                    if (f.endsWith(".tar.gz")) {
                        fileList.remove(f);
                    }
                }
                serverList = fileList.toArray(new String[fileList.size()]);

                // Remaining names are expected to look like "backup_" plus a stamp in DATE_FORMAT.
                for (String entry : serverList) {
                    Date cdate = null;
                    try {
                        // Any name that does not parse is skipped. DateFormat.parse reads from the
                        // start of the string and ignores any text after a valid stamp.
                        cdate = df.parse(entry.substring("backup_".length()));
                    } catch (Exception ex) {
                        continue;
                    }
                    // A snapshot stamped exactly at date is still eligible.
                    if (date != null && cdate.after(date)) {
                        continue;
                    }

                    // Keeps the latest qualifying stamp whatever the listing order. Example:
                    // stamps at 10:00, 12:00 and 14:00 with date 13:00 end with 12:00 chosen,
                    // because 14:00 is skipped by the check above.
                    if (bestDate == null) {
                        bestDate = cdate;
                        backupPath = path + "/" + entry;
                    } else if (cdate.after(bestDate)) {
                        bestDate = cdate;
                        backupPath = path + "/" + entry;
                    }
                }
            }
            if (bestDate == null) {
                return null;
            }

            File file = new File(backupPath);
            // A JSONException while reading becomes UnableToReadBackupDirectoryError with the
            // parse error as cause.
            JSONObject object = JsonUtils.readJSONObject(file);
            // A loaded snapshot carries an empty skipped-file list, since skipped files are not
            // stored in the JSON.
            return new ZEBackupServer(object, bestDate, file, new ArrayList<File>(), provisioning);
        } catch (JSONException ex) {
            OperationBlockingError newEx = new UnableToReadBackupDirectoryError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * First restore phase. It recreates domains, then COS, then distribution lists, and maps
     * backed-up ids to local ids in the operation's external map. ZimbraException and
     * JSONException are wrapped as RestoringServerLayoutError.
     */
    public void restore(boolean restoreServerConfig, List<String> domainList, ZEExternalRestoreOperation op) throws OperationBlockingError {

        ZEBackupExtMap extMap = op.getExternalMap();
        // Checked before anything is changed, so a non-external restore leaves the server
        // untouched.
        if (!op.isExternalRestore()) {
            throw new NonExternalRestoreOfServerConfigNotSupportedError(op);
        }

        try {

            // Domains must come first: restoreDomain records in op the COS ids that restoreCOS
            // later checks with hasCOS, and it adds domain ids to extMap.
            restoreDomain(domainList, extMap, op);
            if (!op.getSkipCos()) {
                restoreCOS(extMap, op);
            } else {
                ZELog.backup.info(op, "Skipping COS creation as requested.");
            }
            if (!op.getSkipDistributionList()) {
                restoreDistributionList(domainList, extMap, op);
            } else {
                ZELog.backup.info(op, "Skipping restore of distribution list as requested.");
            }


            // With restoreServerConfig true, the method throws UnableToHandleServerConfigError
            // after domains, COS and lists have already been changed; those changes are not
            // undone.
            if (!restoreServerConfig) {

                return;
            } else {
                throw new UnableToHandleServerConfigError(op);
            }
        } catch (ZimbraException ex) {
            RestoringServerLayoutError newEx = new RestoringServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        } catch (JSONException ex) {
            RestoringServerLayoutError newEx = new RestoringServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Second restore phase. For each selected domain that did not keep its backed-up id, it merges
     * the stored attributes into the live domain, rewriting ids through extMap. On version 8 and
     * above it then restores distribution list rights, and unless COS are skipped it rewrites COS
     * ACEs. It relies on extMap already holding the domain, COS and account mappings.
     */
    public void restorePostAccount(boolean restoreServerConfig, List<String> domainList, ZEExternalRestoreOperation op) throws OperationBlockingError {
        try {
            ZEBackupExtMap extMap = op.getExternalMap();
            if (!op.isExternalRestore()) {
                throw new NonExternalRestoreOfServerConfigNotSupportedError(op);
            }

            // Domains are filtered by exact name the same way as in restoreDomain.
            JSONArray domainArray = mObject.getJSONArray(DOMAINS);
            for (int n = 0; n < domainArray.length(); n++) {
                JSONObject domain = domainArray.getJSONObject(n);
                String currentDomainName = domain.getString(ProvisioningImp.A_zimbraDomainName);
                String currentDomainId = domain.getString(ProvisioningImp.A_zimbraId);
                if (domainList != null && !domainList.contains(currentDomainName)) {
                    continue;
                }

                // A domain missing at backup-restore time was created by restoreDomain in the
                // first phase under this same name.
                Domain domainObj = mProvisioning.getDomainByName(currentDomainName);

                // A domain that kept its backed-up id is the original one, so its attributes are
                // left alone.
                if(domainObj.getId().equals(currentDomainId)) {
                    ZELog.backup.info(op, "Domain attributes restore, second phase, domain " + currentDomainName + " is local: skipped");
                } else {
                    Map<String, Object> mergedAttrMap;
                    // The live attributes are merged with the stored JSON by
                    // JsonUtils.makeAttrMap, which receives zimbraId as its whitelist argument;
                    // the id fields are then sanitized below before modify.
                    Map<String, Object> attrMap = domainObj.getAttrs(false);
                    List<String> whitelist = new ArrayList<String>();
                    whitelist.add(ProvisioningImp.A_zimbraId);

                    mergedAttrMap = JsonUtils.makeAttrMap(attrMap, domain, whitelist);


                    //Sanitize restored domain
                    String galAccountId = null;

                    //zimbraGalAccountId
                    if (mergedAttrMap.containsKey(ProvisioningImp.A_zimbraGalAccountId)) {
                        // A single GAL account id is resolved through extMap when mapped and kept
                        // unchanged when it names a local account. Otherwise the attribute is
                        // dropped, and the error is counted and noted only when system accounts
                        // are not being skipped.
                        Object galAccountObj = mergedAttrMap.get(ProvisioningImp.A_zimbraGalAccountId);
                        if (galAccountObj instanceof String) {
                            galAccountId = (String)galAccountObj;
                            if (!extMap.has(galAccountId)) {
                                if (mProvisioning.getAccountById(galAccountId) == null) {
                                    galAccountId = null;
                                    if (!op.getSkipSystemAccount()) {
                                        op.incErrorCount();
                                        ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve GAL Account Id: disabled");
                                        op.addNote("domain " + currentDomainName + ": cannot resolve GAL Account Id: disabled");
                                    }
                                    mergedAttrMap.remove(ProvisioningImp.A_zimbraGalAccountId);
                                }
                            } else {
                                galAccountId = extMap.resolve(galAccountId);
                            }
                        } else {
                            // A non-string value means several GAL account ids; the attribute is
                            // dropped and the error counted unconditionally.
                            op.incErrorCount();
                            galAccountId = null;
                            ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve multiple GAL Account Id: disabled");
                            op.addNote("domain " + currentDomainName + ": cannot resolve multiple GAL Account Id: disabled");
                            mergedAttrMap.remove(ProvisioningImp.A_zimbraGalAccountId);
                        }
                    }

                    // A missing or "default" COS id is replaced by the fixed id used throughout
                    // this file for "default".
                    String defCOSId = (String)mergedAttrMap.get(ProvisioningImp.A_zimbraDomainDefaultCOSId);
                    if (defCOSId == null || defCOSId.equals("default")) {
                        defCOSId = "e00428a1-0c00-11d9-836a-000d93afea2a";
                    }

                    // For any other id: if mapped it is resolved; if neither mapped nor a local
                    // COS, the error is counted and the fixed id is used; if local but unmapped it
                    // is kept.
                    if (!defCOSId.equals("e00428a1-0c00-11d9-836a-000d93afea2a")) {

                        if (!extMap.has(defCOSId)) {
                            if (mProvisioning.getCosById(defCOSId) == null) {
                                op.incErrorCount();
                                defCOSId = "e00428a1-0c00-11d9-836a-000d93afea2a";
                                ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve COS Id: using default");
                                op.addNote("domain " + currentDomainName + ": cannot resolve COS Id: using default");
                            }

                        } else {
                            defCOSId = extMap.resolve(defCOSId);
                        }
                    } else {
                        // For the fixed id: if mapped it is resolved; if neither mapped nor local,
                        // defCOSId becomes null and the attribute is removed below. Example: a
                        // stored "default" that maps nowhere and is not on this server ends with
                        // no default COS attribute.
                        if (!extMap.has(defCOSId)) {
                            if (mProvisioning.getCosById(defCOSId) == null) {
                                op.incErrorCount();
                                ZELog.backup.err(op, "domain " + currentDomainName + ": cannot find COS Id(deleted?): using default");
                                op.addNote("domain " + currentDomainName + ": cannot find COS Id(deleted?): using default");
                                defCOSId = null;
                            }
                        } else {
                            defCOSId = extMap.resolve(defCOSId);
                        }
                    }

                    // Writes the sanitized value over whatever the merge produced, or drops the
                    // key when none is left.
                    if (defCOSId != null) {
                        mergedAttrMap.put(ProvisioningImp.A_zimbraDomainDefaultCOSId, defCOSId);
                    } else {
                        mergedAttrMap.remove(ProvisioningImp.A_zimbraDomainDefaultCOSId);
                    }

                    String domainAliasTargetId = null;
                    // An alias target that is mapped is resolved; an unmapped one must exist
                    // locally by name or id, and is then kept as is.
                    if (mergedAttrMap.containsKey(ProvisioningImp.A_zimbraDomainAliasTargetId)) {
                        String oldId = (String)mergedAttrMap.get(ProvisioningImp.A_zimbraDomainAliasTargetId);
                        if (extMap.has(oldId)) {
                            domainAliasTargetId = extMap.resolve(oldId);
                        } else {
                            if (ZEUtils.getDomainByNameOrId(mProvisioning, oldId) == null) {
                                op.incErrorCount();
                                ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve Target Alias Id: attributes won't be restored");
                                op.addNote("domain " + currentDomainName + ": cannot resolve Target Alias Id: attributes won't be restored");
                                // Skips the rest of this domain, so none of its attributes are
                                // written, not only the alias target.
                                continue;
                            }
                            domainAliasTargetId = oldId;
                        }
                    }

                    // Each entry is expected as "cosId:count". Example: "c1:5" with c1 mapped to
                    // c9 becomes "c9:5". An empty or unresolvable entry leaves a null slot in the
                    // new array, and only the first two colon-separated fields are kept.
                    if (mergedAttrMap.containsKey(ProvisioningImp.A_zimbraDomainCOSMaxAccounts)) {
                        String[] domainCOSMaxAccounts = getArray(mergedAttrMap, ProvisioningImp.A_zimbraDomainCOSMaxAccounts);
                        String[] newDomainCOSMaxAccounts = new String[domainCOSMaxAccounts.length];
                        for (int z = 0; z < domainCOSMaxAccounts.length;z++) {
                            String maxaccounts = domainCOSMaxAccounts[z];
                            if (maxaccounts.length() <= 0) {
                                continue;
                            }
                            String[] fields = maxaccounts.split(":");
                            String oldId = fields[0];
                            if (!extMap.has(oldId) && (ZEUtils.getCosByNameOrId(mProvisioning, oldId) == null)) {
                                op.incErrorCount();
                                ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve COS Id: domain admin privileges may be broken");
                                op.addNote("domain " + currentDomainName + ": cannot resolve COS Id: domain admin privileges may be broken");
                            } else {
                                String newId = extMap.resolve(oldId);
                                newDomainCOSMaxAccounts[z] = newId + ":" + fields[1];
                            }
                        }
                        // The new array has the same length as the old, so it replaces the
                        // attribute whenever at least one value was stored.
                        if (newDomainCOSMaxAccounts.length > 0) {
                            mergedAttrMap.put(ProvisioningImp.A_zimbraDomainCOSMaxAccounts, newDomainCOSMaxAccounts);
                        }
                    }

                    // Each entry's first space-separated field is taken as an account name or id.
                    // newlist starts as a copy, so unresolvable entries stay unchanged while
                    // resolved ones are rebuilt.
                    if (mergedAttrMap.containsKey(ProvisioningImp.A_zimbraACE)) {
                        String[] oldlist = getArray(mergedAttrMap, ProvisioningImp.A_zimbraACE);
                        String[] newlist = new String[oldlist.length];
                        for (int z = 0; z < oldlist.length; z++) {
                            String oldvalue = oldlist[z];
                            newlist[z] = oldvalue;
                            // Example: "a1 x y" with a1 mapped to a7 becomes "a7 x y"; only the
                            // first three fields survive the rewrite.
                            String[] fields = oldvalue.split(" ");
                            String oldId = fields[0];
                            if (!extMap.has(oldId) && (ZEUtils.getAccountByNameOrId(mProvisioning, oldId) == null)) {
                                op.incErrorCount();
                                ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve Account Id: user admin privileges may be broken");
                                op.addNote("domain " + currentDomainName + ": cannot resolve Account Id: user admin privileges may be broken");
                            } else {
                                String newId = extMap.resolve(oldId);
                                newlist[z] = newId + " " + fields[1] + " " + fields[2];
                            }
                        }
                        if (newlist.length > 0) {
                            mergedAttrMap.put(ProvisioningImp.A_zimbraACE, newlist);
                        }
                    }


                    //GAL account id and domain alias target are added after sanitizing
                    if (galAccountId != null) {
                        // Put back last so the resolved ids overwrite whatever the merge or the
                        // earlier steps left under these keys.
                        mergedAttrMap.put(ProvisioningImp.A_zimbraGalAccountId, galAccountId);
                    }
                    if (domainAliasTargetId != null) {
                        mergedAttrMap.put(ProvisioningImp.A_zimbraDomainAliasTargetId, domainAliasTargetId);
                    }

                    // Attributes the operation considers invalid are removed before writing.
                    op.removeInvalidLdapAttributes(mergedAttrMap);

                    // If the bulk modify fails with a ZimbraException, attributes are retried one
                    // by one so one rejected value does not block the rest.
                    try {
                        domainObj.modify(mergedAttrMap);
                    } catch (ZimbraException sex) {
                        ZELog.backup.warn("One or more attributes of the domain cannot be restored. We'll try to set one attribute at a time...");
                        restoreDomainAttrOneAtTime(domainObj, mergedAttrMap);
                    } catch (Exception ex) {
                        op.incErrorCount();
                        ZELog.backup.err(op, "Unable to restore attributes of domain " + currentDomainName);
                        ZELog.backup.err(op, Utils.exceptionToString(ex));
                        op.addNote("Unable to restore attributes of domain " + currentDomainName);
                    }
                }
            }

            // Applies only when the current version is at least 8.
            if (ZimbraVersion.current.isAtLeast(8)) {  //zimbra 8 distribution list is zimbraACE too
                JSONArray distributionJsArray = mObject.getJSONArray(DIST_LIST);

                for (JSONObject ds : distributionJsArray.toArray(new JSONObject[distributionJsArray.size()])) {

                    // Holds the backed-up id until it is replaced by the resolved local id when
                    // mapped.
                    String newDistributionListId = ds.getString(ProvisioningImp.A_zimbraId);
                    if (extMap.has(newDistributionListId)){
                        newDistributionListId = extMap.resolve(newDistributionListId);
                        try {
                            DistributionList distributionList = mProvisioning.getDistributionListById(newDistributionListId);
                            // Any failure while looking up the list or restoring its rights is
                            // logged as a warning for that list only, and the loop continues.
                            RestoreDLDelegatedRights restoreDLDelegatedRights = new RestoreDLDelegatedRights(mProvisioning, op);
                            restoreDLDelegatedRights.restoreDistributionListRights(distributionList, ds);
                            restoreDLDelegatedRights.setZimbraPrefAllowAddressForDelegatedSender(distributionList, ds);
                        } catch (Exception e) {
                           ZELog.backup.warn(op, "Unable to restore zimbraACE settings for ZimbraID: " + newDistributionListId);
                        }
                    } else {
                        ZELog.backup.warn(op, "Unable to restore zimbraACE settings for ZimbraID: " + newDistributionListId + " id not found.");
                    }
                }
            }

            // Second pass over COS in ACE-only mode, run after the account ids it resolves are
            // expected to be in extMap.
            if (!op.getSkipCos()) {
                restoreCOS(extMap, op, true);
            }
        } catch (ZimbraException ex) {
            RestoringServerLayoutError newEx = new RestoringServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        } catch (JSONException ex) {
            RestoringServerLayoutError newEx = new RestoringServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        }

    }

    /**
     * Normalizes a possibly single-valued attribute: a String becomes a one-element array, a
     * missing key an empty array, and any other value is cast to String[].
     */
    private String[] getArray(Map<String, Object> map, String key) {
        if (map.containsKey(key)) {
            Object obj = map.get(key);
            if (obj instanceof String) {
                String[] array = new String[1];
                array[0] = (String) obj;
                return array;
            }
            return (String[])obj;
        }
        return new String[0];
    }


    /**
     * Creates missing domains with no attributes and only their type, records in op the COS ids
     * each new or relocated domain refers to, and maps each domain's backed-up id to its local id.
     * Domain attributes are not applied here; restorePostAccount does that.
     */
    private void restoreDomain(List<String> domainList, ZEBackupExtMap extMap, ZEExternalRestoreOperation op) throws ZimbraException, JSONException, OperationBlockingError {
        JSONArray domainArray = mObject.getJSONArray(DOMAINS);
        for (int n = 0; n < domainArray.length(); n++) {
            JSONObject domain = domainArray.getJSONObject(n);
            String currentDomainName = domain.getString(ProvisioningImp.A_zimbraDomainName);
            String currentDomainId = domain.getString(ProvisioningImp.A_zimbraId);
            // Read with getString, so a stored domain lacking a type throws JSONException and
            // aborts the phase.
            String domainType = domain.getString(ProvisioningImp.A_zimbraDomainType);
            // A null domainList selects every stored domain.
            if(domainList == null || domainList.contains(currentDomainName)) {

                Domain domainObj = mProvisioning.getDomainByName(currentDomainName);
                // Created with an empty attribute map; only the type is set now.
                if (domainObj == null) {
                    domainObj = mProvisioning.createDomain(currentDomainName, new HashMap<String, Object>());
                    domainObj.setDomainTypeAsString(domainType);
                } else {
                    // A domain that still has its backed-up id is mapped to itself and skipped, so
                    // no COS ids are recorded for it.
                    if(domainObj.getId().equals(currentDomainId)) {
                        if(!extMap.has(currentDomainId)) {
                            extMap.add(currentDomainId, domainObj.getId());
                        }
                        ZELog.backup.info(op, "Domain attributes restore, domain " + currentDomainName + " is local: skipped");
                        continue;
                    }
                }

                //Collect the COS ids referenced by the domain
                if (domain.optString(ProvisioningImp.A_zimbraDomainDefaultCOSId, null) != null) {
                    // "default" is stored under the same fixed id that restorePostAccount uses for
                    // it, so hasCOS matches later.
                    String tmpCosId = domain.getString(ProvisioningImp.A_zimbraDomainDefaultCOSId);
                    if (tmpCosId.equals("default")) {
                        tmpCosId = "e00428a1-0c00-11d9-836a-000d93afea2a";
                    }
                    op.addCOS(tmpCosId);
                    op.addDomainWithCos(currentDomainName);
                }
                // Each entry is "cosId:count" and only the part before the first colon is
                // recorded. Example: "c1:5" records c1.
                JSONArray cosmaxaccounts = domain.castToJSONArray(ProvisioningImp.A_zimbraDomainCOSMaxAccounts);
                for (int z = 0; z < cosmaxaccounts.length(); z++) {
                    String whole = cosmaxaccounts.getString(z);
                    op.addCOS(whole.split(":")[0]);
                }

                // Maps the backed-up domain id to the local one, which differs whenever the domain
                // was created or already existed under another id.
                if (!extMap.has(currentDomainId)) {
                    extMap.add(currentDomainId, domainObj.getId());
                }

            }
        }
    }

    /**
     * First-phase variant: restores COS attributes rather than rewriting ACEs.
     */
    private void restoreCOS(ZEBackupExtMap extMap, ZEExternalRestoreOperation op) throws OperationBlockingError, JSONException, ZimbraException {
        restoreCOS(extMap, op, false);
    }

    /**
     * With postAccount false, the attributes of each needed COS are restored and its id is mapped.
     * With postAccount true, only the ACE grantee ids are rewritten. COS ids not recorded by
     * restoreDomain are skipped before either branch, and COS ids already in extMap are skipped
     * when postAccount is false.
     */
    private void restoreCOS(ZEBackupExtMap extMap, ZEExternalRestoreOperation op, boolean postAccount) throws ZimbraException, OperationBlockingError, JSONException {

        // Every stored COS is examined; the skips below keep only those recorded by restoreDomain
        // plus the fixed-id entry.
        JSONArray cosArray = mObject.getJSONArray(COS_CONFIG);
        for (int n = 0; n < cosArray.length(); n++) {
            JSONObject cosObj = cosArray.getJSONObject(n);
            String oldZimbraId = cosObj.getString(ProvisioningImp.A_zimbraId);


            // Below version 8 the entry with the fixed id f27456a8-… is ignored entirely.
            if (ZimbraVersion.current.lessThan(8) && oldZimbraId.equals("f27456a8-0c00-11d9-280a-286d93afea2g")) {
                continue;
            }

            Cos cos = null;
            String cosname;
            if (!oldZimbraId.equals("f27456a8-0c00-11d9-280a-286d93afea2g")) {
                if (!postAccount && extMap.has(oldZimbraId)) {
                    continue;
                }
                if (!op.hasCOS(oldZimbraId)) {
                    continue;
                }
                String oldCosName = cosObj.getString(ProvisioningImp.A_cn);
                // The restored COS gets a new name built from the stored name and the host of the
                // snapshot's LDAP master. Example: "staff" with master host "a" becomes
                // "staff_restored_a".
                cosname = oldCosName + "_restored_" + getLdapMasterName();
                try {
                    // NoSuchItemException is treated the same as a null result: the COS is absent.
                    cos = mProvisioning.getCosByName(cosname);
                } catch (NoSuchItemException ignored) {}
                if (cos == null) {
                    // The ACE pass only touches COS that already exist, so it never creates one.
                    if (postAccount) {
                        continue;
                    }
                    cos = mProvisioning.createCos(cosname, new HashMap<String, Object>());
                } else {
                    // A COS found under the restored name that already has the backed-up id is
                    // mapped to itself and left unchanged.
                    if (cos.getId().equals(oldZimbraId)) {
                        if (!extMap.has(oldZimbraId)) {
                            extMap.add(oldZimbraId, cos.getId());
                        }
                        ZELog.backup.info(op, "COS attributes restore, cos " + oldCosName + " is local: skipped");
                        continue;
                    }
                }
            } else {
                // The fixed-id entry is not renamed or created but looked up by that id;
                // defaultExternal is only the name used in log messages.
                cos = mProvisioning.getCosById("f27456a8-0c00-11d9-280a-286d93afea2g");
                cosname = "defaultExternal";
            }
            if (!postAccount) {
                ZELog.backup.info(op, "Restoring COS " + cosname + "");

                // Mapped before the attribute write, so the mapping is kept even if the write
                // below fails.
                if (!extMap.has(oldZimbraId)) {
                    extMap.add(oldZimbraId, cos.getId());
                }

                // zimbraId, zimbraMailHostPool and cn go to makeAttrMap as the whitelist, and the
                // host pool is then removed from the merged map, so this restore never writes it.
                Map<String,Object> attrMap = cos.getAttrs(false);
                List<String> whitelist = new ArrayList<String>();
                whitelist.add(ProvisioningImp.A_zimbraId);
                whitelist.add(ProvisioningImp.A_zimbraMailHostPool);
                whitelist.add(ProvisioningImp.A_cn);

                Map<String,Object> mergedAttrMap = JsonUtils.makeAttrMap(attrMap, cosObj, whitelist);
                mergedAttrMap.remove(ProvisioningImp.A_zimbraMailHostPool);

                op.removeInvalidLdapAttributes(mergedAttrMap);

                try {
                    cos.modify(mergedAttrMap);
                } catch (ZimbraException aex) {
                    ZELog.backup.warn("One or more attributes of the COS cannot be restored. We'll try to set one attribute at a time...");
                    // A ZimbraException on the bulk write falls back to single-attribute writes;
                    // any other exception is counted and noted instead.
                    restoreAttrOneAtTime(cos, mergedAttrMap);
                } catch (Exception ex) {
                    op.incErrorCount();
                    ZELog.backup.err(op, "Unable to restore attributes of cos " + cosname);
                    ZELog.backup.err(op, Utils.exceptionToString(ex));
                    op.addNote("Unable to restore attributes of cos " + cosname);
                }
            } else {

                // ACE-only pass: entries whose first field is mapped are rewritten with the local
                // id; unmapped ones are kept unchanged and each adds an error.
                if (cos.getACE().size() > 0) {

                    Collection<String> oldlist = cos.getACE();
                    List<String> newlist = new ArrayList<String>(oldlist.size());

                    for (String oldvalue : oldlist) {
                        if (oldvalue.length() <= 0) {
                            continue;
                        }
                        // Example: "a1 x y" with a1 mapped to a7 becomes "a7 x y"; fields after
                        // the third are dropped.
                        String[] fields = oldvalue.split(" ");
                        String oldId = fields[0];

                        if (extMap.has(oldId)) {
                            String newId = extMap.resolve(oldId);
                            newlist.add(newId + " " + fields[1] + " " + fields[2]);
                        } else {
                            newlist.add(oldvalue);
                            op.incErrorCount();
                            ZELog.backup.err(op, "cos " + cosname + ": cannot resolve Account Id: user admin privileges may be broken");
                            op.addNote("cos " + cosname + ": cannot resolve Account Id: user admin privileges may be broken");
                        }
                    }
                    // Empty entries are left out of newlist, so the ACE is replaced only when some
                    // non-empty entry remains.
                    if (newlist.size() > 0) {
                        cos.setACE(newlist);
                    }
                }
            }
        }
    }

    /**
     * Creates or updates each stored distribution list whose id is not yet mapped, maps its id,
     * adds missing aliases and merges its attributes. Share info is never restored but recorded on
     * the operation.
     */
    private void restoreDistributionList(List<String> domainList, ZEBackupExtMap extMap, ZEExternalRestoreOperation op) throws ZimbraException, OperationBlockingError, JSONException {
        JSONArray distributionList = mObject.getJSONArray(DIST_LIST);
        for (int n = 0; n < distributionList.length(); n++) {
            JSONObject dlistObj = distributionList.getJSONObject(n);
            String oldZimbraId = dlistObj.getString(ProvisioningImp.A_zimbraId);
            // Lists already in extMap are skipped, so a second run does not redo them.
            if (extMap.has(oldZimbraId)) {
                continue;
            }
            // The list's name comes from its zimbraMailAlias: the string itself, or the first
            // element when the value is an array; a missing value gives an empty name.
            Object dlistNameObj = dlistObj.get(ProvisioningImp.A_zimbraMailAlias);
            String dlistName;
            if (dlistNameObj == null) {
                dlistName = "";
            } else {
                if (dlistNameObj instanceof String) {
                    dlistName = (String)dlistNameObj;
                } else {
                    dlistName = dlistObj.getJSONArray(ProvisioningImp.A_zimbraMailAlias).getString(0);
                }
            }

            String dlistDomainName = dlistName.substring(dlistName.indexOf('@')+1);
            if(domainList == null || domainList.contains(dlistDomainName)) {
                DistributionList dlist = null;
                try {
                    // NoSuchItemException is treated as "not found", so the list is then created.
                    dlist = mProvisioning.getDistributionListByName(dlistName);
                } catch (NoSuchItemException ignored) {}
                // Created with default attributes; a creation failure is only warned about and the
                // list is skipped.
                if (dlist == null) {
                    try {
                        //Uses default attrs
                        dlist = mProvisioning.createDistributionList(dlistName, new HashMap<String, Object>());
                    } catch (ZimbraException ex) {
                        ZELog.backup.warn(op, "Cannot restore distribution list: " + dlistName + " - " + ex.getMessage());
                        continue;
                    }
                } else {
                    // A list that still has its backed-up id is mapped to itself and left
                    // unchanged.
                    if(dlist.getId().equals(oldZimbraId)) {
                        if(!extMap.has(oldZimbraId)) {
                            extMap.add(oldZimbraId, dlist.getId());
                        }
                        ZELog.backup.info(op, "Distribution List restore, distribution list " + dlistName + " is local: skipped");
                        continue;
                    }
                }

                // Mapped before attributes are written, so the mapping is kept even if the write
                // below fails.
                if (!extMap.has(oldZimbraId)) {
                    extMap.add(oldZimbraId, dlist.getId());
                }
                Map<String,Object> attrMap = dlist.getAttrs(false);

                ArrayList<String> whitelist = new ArrayList<String>();
                whitelist.add(ProvisioningImp.A_zimbraId);
                whitelist.add(ProvisioningImp.A_zimbraMailAlias);

                Map<String, Object> mergedAttrMap = JsonUtils.makeAttrMap(attrMap, dlistObj, whitelist);
                // Share info is always taken out of the merged map; when it was present, the list
                // name is recorded as skipped.
                if (mergedAttrMap.remove(ProvisioningImp.A_zimbraShareInfo) != null) {
                    op.addSkippedShareInfo(dlistName);
                }

                op.removeInvalidLdapAttributes(mergedAttrMap);

                //Split alias
                if (dlistObj.has(ProvisioningImp.A_zimbraMailAlias)) {
                    // Aliases are normalized to an array, and each one not already on the list is
                    // added, with failures counted as warnings rather than errors.
                    Object aliasObj = dlistObj.get(ProvisioningImp.A_zimbraMailAlias);
                    JSONArray array;

                    if (aliasObj instanceof String) {
                        array = new JSONArray();
                        array.put(aliasObj);
                    } else {
                        array = dlistObj.getJSONArray(ProvisioningImp.A_zimbraMailAlias);
                    }
                    if (array != null) {
                        for (int x = 0; x < array.length(); x++) {
                            boolean found = false;
                            String newAlias = array.getString(x);
                            // The current aliases are re-read for each candidate, so an alias
                            // added earlier in this loop is seen by later iterations.
                            Collection<String> aliasList = dlist.getAliases();
                            for (String alias : aliasList) {
                                if (alias.equals(newAlias)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                try {
                                    dlist.addAlias(newAlias);
                                } catch (ZimbraException ex) {
                                    op.incWarningCount();
                                    ZELog.backup.warn(op, "Unable to add alias '" + newAlias + "' to " + dlistDomainName);
                                }
                            }
                        }
                    }

                }

                // Attributes are written after the aliases; a ZimbraException falls back to
                // single-attribute writes, and any other failure is counted and noted.
                try {
                    dlist.modify(mergedAttrMap);
                } catch (ZimbraException sex) {
                    ZELog.backup.warn("One or more attributes of the distribution list cannot be restored. We'll try to set one attribute at a time...");
                    restoreDlistAttrOneAtTime(dlist, mergedAttrMap);
                } catch (Exception ex) {
                    op.incErrorCount();
                    ZELog.backup.err(op, "Unable to restore attributes of distribution list " + dlistName);
                    ZELog.backup.err(op, Utils.exceptionToString(ex));
                    op.addNote("Unable to restore attributes of distribution list " + dlistName);
                }
            }
        }
    }

    /**
     * Writes each non-null attribute in its own modify call, so a rejected value only costs that
     * one key; failures are logged and skipped. An empty map returns at once.
     */
    private void restoreAttrOneAtTime(Cos cos, Map<String,Object> attrs) {
        if(attrs.isEmpty()) {
            return;
        }

        for (String key : attrs.keySet()) {
            Object value = attrs.get(key);
            if (value != null) {
                HashMap<String, Object> singleAttr = new HashMap<String, Object>();
                singleAttr.put(key, value);
                try {
                    cos.modify(singleAttr);
                } catch (Exception ex) {
                    ZELog.backup.warn("Can't restore " + key + " attribute. Skipping...");
                }
            }
        }
    }

    /**
     * Same single-attribute fallback as for COS, applied to a distribution list.
     */
    private void restoreDlistAttrOneAtTime(DistributionList dlist, Map<String, Object> attrs) {
        if (attrs.isEmpty()) {
            return;
        }

        for (String key : attrs.keySet()) {
            Object value = attrs.get(key);
            if (value != null) {
                HashMap<String, Object> singleAttr = new HashMap<String, Object>();
                singleAttr.put(key, value);
                try {
                    dlist.modify(singleAttr);
                } catch (Exception ex) {
                    ZELog.backup.warn("[DList] Can't restore " + key + " attribute. Skipping...");
                }
            }
        }
    }

    /**
     * Same single-attribute fallback as for COS, applied to a domain.
     */
    private void restoreDomainAttrOneAtTime(Domain domain, Map<String, Object> attrs) {
        if (attrs.isEmpty()) {
            return;
        }

        for (String key : attrs.keySet()) {
            Object value = attrs.get(key);
            if (value != null) {
                HashMap<String, Object> singleAttr = new HashMap<String, Object>();
                singleAttr.put(key, value);
                try {
                    domain.modify(singleAttr);
                } catch (Exception ex) {
                    ZELog.backup.warn("[Domain] Can't restore " + key + " attribute. Skipping...");
                }
            }
        }
    }

    /**
     * Returns the stored domain names in snapshot order; any JSONException is rethrown as
     * ReadingServerBakupError.
     */
    public String[] domainList() throws ZxError {
        try {
            JSONArray domainArray = mObject.getJSONArray(DOMAINS);
            String[] domainNameArray = new String[domainArray.length()];
            for (int n = 0; n < domainArray.length(); n++) {
                JSONObject domain = domainArray.getJSONObject(n);
                String currentDomainName = domain.getString(ProvisioningImp.A_zimbraDomainName);
                domainNameArray[n] = currentDomainName;
            }
            return domainNameArray;
        } catch (JSONException ex) {
            ZxError newEx = new ReadingServerBakupError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Takes the zimbraId of the first stored server; a JSONException while reading it becomes
     * InvalidServerConfigError.
     */
    public String getServerId() throws OperationBlockingError {
        try {
            return mObject.getJSONArray(SERVER_CONFIG).getJSONObject(0).getString("zimbraId");
        } catch (JSONException ex) {
            OperationBlockingError newEx = new InvalidServerConfigError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Reads ldap_master_url from the snapshot's local config, not the running server, and returns
     * the host of the lexically smallest URL. Any exception, including a missing key or a
     * malformed URL, becomes InvalidServerConfigError.
     */
    public String getLdapMasterName() throws OperationBlockingError {
        try {
            String ldapMasterUrlString = mObject.getJSONObject(LOCAL_CONFIG).getString("ldap_master_url");
            List<String> ldapMasterUrls = Arrays.asList(ldapMasterUrlString.split(" "));
            Collections.sort(ldapMasterUrls);
            URI uri = new URI(ldapMasterUrls.get(0));
            return uri.getHost();
        } catch (Exception ex) {
            OperationBlockingError newEx = new InvalidServerConfigError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

	/**
	 * Builds a message listing skipped files, or returns null when the list is empty.
	 */
	public static String getSkippedFilesString(List<File> skippedFiles) {
		int size = skippedFiles.size();
		if (size == 0) {
			return null;
		}

		// Each path goes on its own line indented by seven spaces, and the text ends with a
		// newline. Example: two files /x and /y give the header, "       /x", "       /y" and a
		// final newline.
		String str = " Couldn't backup the following files:\n";
		int last = Math.min(size, size);
		for (int i=0; i<last; i++) {
			str += "       " + skippedFiles.get(i).getAbsolutePath();
			if (i < last-1) str += "\n";
		}
		if (last < size) {
			str += "\n...";
		}
		str += "\n";
		return str;
	}
}
