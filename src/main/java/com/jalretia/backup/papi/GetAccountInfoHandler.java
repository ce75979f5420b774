/*
 * Answers which backups exist for an account, identified by Zimbra ID or by name, and what each
 * one holds. handle resolves the backup directory and builds a BackupAccountFinder, whose
 * constructor turns the date query into a DateType and a matching Filter. It asks the finder for
 * the backup accounts, then getInfo wraps each one in an AccountInfo. AccountInfo.buildJson asks
 * the Filter which dates to report and emits one JSON object per date. A date query that is
 * neither a keyword nor a parsable date fails while the finder is built and is reported as
 * InvalidDateError.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBackupMetadata;
import com.jalretia.backup.ZEBackupResourceManager;
import com.jalretia.backup.ZEBackupStats;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.InvalidDateError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PathDoesNotExistsOrIsNotADirectoryError;
import com.jalretia.lib.Error.UnableToFindBackupFolderForAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.utils.FSProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetAccountInfoHandler extends ZEPAPIHandler {
    private final Provisioning mProvisioning;
    private final ZEBackupResourceManager mResourceManager;
    private final BackupProperties mBackupProperties;
    private final FSProvider mFsProvider;

    @Inject
    public GetAccountInfoHandler(Provisioning provisioning, ZEBackupResourceManager resourceManager,
            BackupProperties backupProperties, FSProvider fsProvider) {
        mProvisioning = provisioning;
        mResourceManager = resourceManager;
        mBackupProperties = backupProperties;
        mFsProvider = fsProvider;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {

        ZEPAPIResponse resp = new ZEPAPIResponse();

        final String accountQuery = context.getParameter("account");
        final String date = context.getParameter("date", "most recent");
        final Boolean printBackupStats = context.getBoolean("backupstats", false);

        // An absent or empty backup_path falls back to the configured backup path, so callers can
        // point the lookup at another backup directory.
        String backupPath = context.getParameter("backup_path", "");
        if (backupPath.isEmpty()) {
            backupPath = mBackupProperties.getBackupPath();
        }

        File backupDir = new File(backupPath);
        // The directory must exist, be a directory and be readable; otherwise the call stops
        // before any backup metadata is read.
        if ((!backupDir.exists()) || (!backupDir.isDirectory())
                || (!backupDir.canRead())) {
            return encodeError(new PathDoesNotExistsOrIsNotADirectoryError(backupPath));
        }

        JSONObject response = new JSONObject();
        BackupAccountFinder accountFinder;
        List<ZEBAccount> accounts;

        // A ParseException here means the date query was not a keyword and matched none of the
        // accepted date formats.
        try {
            accountFinder = new BackupAccountFinder(accountQuery, date, printBackupStats, backupPath,
                    mResourceManager, mProvisioning, mFsProvider);
            accounts = accountFinder.find();
        } catch (ParseException e) {
            return encodeError(new InvalidDateError(date));
        }

        // An empty list means no backup folder matched the query at all. getInfo can still throw
        // this same error when every match yields no dates.
        if (accounts == null || accounts.isEmpty()) {
            return encodeError(new UnableToFindBackupFolderForAccountError(accountQuery));
        } else {
            // The value is an array of arrays: one inner array per backup account, with one object
            // per reported date.
            response.put("account", accountFinder.getInfo(accounts));
        }

        resp.json().put("response", response);
        resp.setOk();

        return resp;
    }

    /**
     * Holds, for one backup account, the data that is the same for every reported date: its Zimbra
     * ID, every mail address seen in any stored state, the stats file contents, and its deleted
     * and local status in the live system.
     */
    static class AccountInfo {
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        private final FSProvider mFsProvider;

        private final Set<String> mAliases;
        private String mZimbraId;
        private ZEBackupStats mBackupStats;

        private boolean mLocal;

        private String mDeleted;

        private final Provisioning mProvisioning;

        private final ZEBAccount mAccount;

        public AccountInfo(FSProvider fsProvider, final Provisioning provisioning,
                ZEBAccount account) throws ZxError, JSONException {
            mFsProvider = fsProvider;
            mProvisioning = provisioning;
            mAccount = account;
            mAliases = new HashSet<String>();
            mZimbraId = mAccount.getZimbraId();

            // Reads the stats file directly inside the account's backup folder. If this throws,
            // getInfo drops the whole account.
            mBackupStats = new ZEBackupStats(mFsProvider.getFile(
                    new AbsolutePath(account.getPath()).addChild(ZEBackupStats.FILENAME_BACKUP_STAT)),
                    false);

            Account zimbraAccount = mProvisioning.getAccountById(mZimbraId);

            // The backup's own deleted flag wins. An account that is not deleted in the backup but
            // is unknown to provisioning is reported as "false (not found in Zimbra)" rather than
            // as deleted.
            if (account.isDeleted()) {
                mDeleted = String.valueOf(true);
            } else if (zimbraAccount == null) {
                mDeleted = "false (not found in Zimbra)";
            } else {
                mDeleted = String.valueOf(false);
            }

            // mLocal starts true and is only checked against the server when the account exists
            // live, so deleted or missing accounts always report local as true. A ZimbraException
            // during that check reports false.
            mLocal = true;
            if (mDeleted.equals(String.valueOf(false))) {
                try {
                    mLocal = mProvisioning.onLocalServer(zimbraAccount);
                } catch (ZimbraException e) {
                    mLocal = false;
                }
            }

            ZEBackupMetadata metadata = account.getMetadata();
            JSONArray states = metadata.getStates();
            // Each state's attrs.mail array is added to a set, so an address found in several
            // states appears once, and output order follows the HashSet rather than the states.
            for (int i = 0; i < states.size(); i++) {
                JSONArray mails = states.getJSONObject(i).getJSONObject("attrs")
                        .getJSONArray("mail");
                Collections.addAll(mAliases, mails.toArray(new String[mails.size()]));
            }
        }

        /**
         * Returns one object per date the filter offers. mAccount.setDate moves the account to
         * that date, so getRealDate and getRealEndDate describe that backup state. If the filter
         * offers no dates the array is empty and getInfo leaves the account out.
         */
        public JSONArray buildJson(boolean printBackupStats, BackupAccountFinder.Filter filter)
                throws ZxError, JSONException {
            JSONArray list = new JSONArray();
            for (Date date : filter.getAvailableDates(mAccount)) {
                mAccount.setDate(date);
                JSONObject json = new JSONObject();
                json.put("zimbra ID", mZimbraId);

                JSONArray aliases = new JSONArray();
                aliases.addAll(mAliases);
                json.put("aliases", aliases);

                json.put("start date", mDateFormat.format(mAccount.getRealDate()));
                // An end time of 0 marks a state that is still open, shown as now. FixedFilter
                // treats the same value as having no end.
                if (mAccount.getRealEndDate().getTime() == 0) {
                    json.put("end date", "now");
                } else {
                    json.put("end date", mDateFormat.format(mAccount.getRealEndDate()));
                }

                json.put("local", mLocal);
                json.put("deleted", mDeleted);

                if (printBackupStats) {
                    json.put("backupStats", convertEpochToDate(mBackupStats.getStatistics()));
                }

                list.add(json);
            }
            return list;
        }

        /**
         * Rewrites firstScan and lastScan in place, from epoch milliseconds to yyyy/MM/dd HH:mm:ss
         * text in the JVM's default time zone. For example, 0 becomes 1970/01/01 00:00:00 when
         * that zone is UTC. Absent fields stay absent.
         */
        public JSONObject convertEpochToDate(JSONObject obj) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String[] dateFields = { "firstScan", "lastScan" };

            for (String field : dateFields) {
                if (obj.containsKey(field)) {
                    Date date = new Date(obj.optLong(field));
                    obj.put(field, dateFormat.format(date));
                }
            }

            return obj;
        }
    }

    /**
     * Turns the account and date parameters into the list of backup accounts, plus the Filter that
     * decides which dates of each account are reported. The DateType is fixed at construction, so
     * one finder serves one query.
     */
    static class BackupAccountFinder {
        private final DateType mDateType;
        private final String mEmail;
        private final Provisioning mProvisioning;
        private final FSProvider mFsProvider;
        private final ZEBackupResourceManager mResourceManager;
        private final Filter mFilter;
        private final Map<String, DateType> mDateTypeMap = new HashMap<String, DateType>();
        private String mPath;
        private final boolean mPrintBackupStats;

        /**
         * Formats are tried longest first because SimpleDateFormat.parse need not consume the
         * whole string. With dd/MM/yyyy first, 25/12/2020 10:30 would parse and lose its time; as
         * ordered, it fails the first pattern and matches the second.
         */
        static private Date parseDate(String dateString) throws ParseException {
            final String acceptedFormats[] = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm",
                    "dd/MM/yyyy" };

            for (String format : acceptedFormats) {
                SimpleDateFormat df = new SimpleDateFormat(format);
                try {
                    return df.parse(dateString);
                } catch (ParseException e) {
                }
            }
            throw new ParseException(dateString, 0);
        }

        /**
         * Keywords match case-insensitively, so MOST_RECENT picks LAST. Any other text is taken as
         * a FIXED date, which createFilter parses later.
         */
        private DateType parseDateQuery(String query) {
            if (mDateTypeMap.containsKey(query.toLowerCase())) {
                return mDateTypeMap.get(query.toLowerCase());
            } else {
                return mDateTypeMap.get("fixed");
            }
        }

        static interface Filter {
            public void filter(List<ZEBAccount> list) throws JSONException, ZxError;

            public List<Date> getAvailableDates(ZEBAccount account) throws ZxError, JSONException;
        }

        public BackupAccountFinder(String email, String dateQuery, boolean printBackupStats,
                String path, ZEBackupResourceManager resourceManager, Provisioning provisioning,
                FSProvider fsProvider) throws ParseException {
            // Spaced and underscored forms map to the same type, so most recent and most_recent
            // both give LAST.
            mDateTypeMap.put("all", DateType.ALL);

            mDateTypeMap.put("least recent", DateType.FIRST);
            mDateTypeMap.put("least_recent", DateType.FIRST);

            mDateTypeMap.put("most recent", DateType.LAST);
            mDateTypeMap.put("most_recent", DateType.LAST);

            mDateTypeMap.put("fixed", DateType.FIXED);

            mPath = path;
            mProvisioning = provisioning;
            mPrintBackupStats = printBackupStats;
            // mDateType must be set before createFilter below, which uses it to choose the filter
            // and may throw ParseException for a FIXED query.
            mDateType = parseDateQuery(dateQuery);
            mEmail = email;
            mResourceManager = resourceManager;
            mFilter = mDateType.createFilter(dateQuery);
            mFsProvider = fsProvider;
        }

        public List<ZEBAccount> find()
                throws JSONException, ZimbraException, ZxError, ParseException {
            return listAllAccounts(mEmail);
        }

        private List<ZEBAccount> listAllAccounts(String accountQuery)
                throws ZimbraException, ZxError, ParseException, JSONException {
            List<ZEBAccount> accounts;
            // A Zimbra ID names at most one backup account, and one whose metadata has no state
            // counts as not found. Any other text is looked up by name and may match several
            // backup folders.
            if (ZEUtils.isZimbraId(accountQuery)) {
                ZEBAccount accountFromId = mResourceManager.getBAccountFromId(mPath, accountQuery);
                if (accountFromId == null || !accountFromId.getMetadata().hasState()) {
                    accounts = Collections.emptyList();
                } else {
                    accounts = Collections
                            .singletonList(mResourceManager.getBAccountFromId(mPath, accountQuery));
                }
            } else {
                accounts = mResourceManager.getAllBAccountsFromName(mPath, accountQuery);
            }
            return accounts;
        }

        /**
         * An exception while building one account's entry, such as an unreadable stats file, drops
         * only that account. The error is raised only when no account produced any dated entry.
         */
        public JSONArray getInfo(List<ZEBAccount> accounts)
                throws UnableToFindBackupFolderForAccountError {

            JSONArray infoArray = new JSONArray();
            for (ZEBAccount account : accounts) {
                try {
                    AccountInfo info = new AccountInfo(mFsProvider, mProvisioning, account);
                    JSONArray infoJson = info.buildJson(mPrintBackupStats, mFilter);
                    if (!infoJson.isEmpty()) {
                        infoArray.add(infoJson);
                    }
                } catch (Exception e) {
                }
            }

            if (infoArray.isEmpty()) {
                throw new UnableToFindBackupFolderForAccountError(mEmail);
            }
            return infoArray;
        }

        /**
         * Maps the date query to a Filter. FIRST and LAST report one date per account, ALL reports
         * every available date, and FIXED reports the parsed date only if the account had a state
         * then.
         */
        enum DateType {
            FIRST, LAST, ALL, FIXED;

            public Filter createFilter(String dateQuery) throws ParseException {
                switch (this) {
                case FIRST:
                    return new FirstFilter();
                case LAST:
                    return new LastFilter();
                case ALL:
                    return new AllFilter();
                case FIXED:
                    Date date = BackupAccountFinder.parseDate(dateQuery);
                    return new FixedFilter(date);
                }
                return null;
            }

            /**
             * Keeps in the list only the one account whose date wins compareDates against a
             * running best that starts at defaultDate. Comparisons are strict, so on a tie the
             * earlier account in the list is kept, and an account dated exactly at the default is
             * never chosen.
             */
            public abstract class DateFilter implements Filter {

                abstract boolean compareDates(Date stateDate, Date lastDate);

                @Override
                public void filter(List<ZEBAccount> list)
                        throws OperationBlockingError, JSONException {

                    Date lastDate = defaultDate();

                    ZEBAccount matchAccount = null;
                    for (ZEBAccount account : list) {
                        Date stateDate = getBaccountDate(account);
                        if (compareDates(stateDate, lastDate)) {
                            lastDate = stateDate;
                            matchAccount = account;
                        }
                    }
                    list.clear();
                    if (matchAccount != null) {
                        list.add(matchAccount);
                    }
                }

                protected abstract Date getBaccountDate(ZEBAccount account) throws OperationBlockingError;

                protected abstract Date defaultDate();
            }

            public class FirstFilter extends DateFilter {

                @Override
                protected Date defaultDate() {
                    // Starting from the current time with before() makes the earliest backup date
                    // win; a date later than now can never be chosen.
                    return new Date();
                }

                @Override
                boolean compareDates(Date stateDate, Date firstDate) {
                    return stateDate.before(firstDate);
                }

                @Override
                protected Date getBaccountDate(ZEBAccount account) throws OperationBlockingError {
                    return account.getRealDate();
                }

                @Override
                public List<Date> getAvailableDates(ZEBAccount account)
                        throws ZxError, JSONException {
                    return Collections.singletonList(account.getFirstDate());
                }

            }

            public class LastFilter extends DateFilter {

                @Override
                protected Date defaultDate() {
                    // Starting from epoch 0 with after() makes the latest backup date win.
                    return new Date(0);
                }

                @Override
                protected Date getBaccountDate(ZEBAccount account) throws OperationBlockingError {
                    return account.getRealDate();
                }

                @Override
                boolean compareDates(Date stateDate, Date lastDate) {
                    return stateDate.after(lastDate);
                }

                @Override
                public List<Date> getAvailableDates(ZEBAccount account)
                        throws ZxError, JSONException {
                    return Collections.singletonList(account.getLastDate());
                }
            }

            public static class AllFilter implements Filter {

                @Override
                public void filter(List<ZEBAccount> list) {
                    // Sorts by each account's first metadata date, oldest first. The checked
                    // OperationBlockingError is rethrown unchecked, keeping only its message,
                    // because Comparator.compare cannot declare it.
                    Collections.sort(list, new Comparator<ZEBAccount>() {
                        @Override
                        public int compare(ZEBAccount o1, ZEBAccount o2) {
                            try {
                                return o1.getMetadata().getFirstDate()
                                        .compareTo(o2.getMetadata().getFirstDate());
                            } catch (OperationBlockingError e) {
                                throw new RuntimeException(e.getMessage());
                            }
                        }
                    });
                }

                @Override
                public List<Date> getAvailableDates(ZEBAccount account)
                        throws OperationBlockingError {
                    return account.getMetadata().availableDates();
                }
            }

            public class FixedFilter implements Filter {

                private final Date mDate;

                public FixedFilter(Date date) {
                    mDate = date;
                }

                @Override
                public void filter(List<ZEBAccount> list) throws ZxError, JSONException {
                    List<ZEBAccount> accountsMatch = new ArrayList<ZEBAccount>();
                    for (ZEBAccount account : list) {
                        if (isBackupValidForDate(account)) {
                            accountsMatch.add(account);
                        }
                    }
                    list.clear();
                    list.addAll(accountsMatch);
                }

                @Override
                public List<Date> getAvailableDates(ZEBAccount account)
                        throws OperationBlockingError {
                    // setDate changes the account's current state before hasState is asked, so the
                    // answer is whether a state existed at mDate. buildJson later sets the same
                    // date again.
                    account.setDate(mDate);
                    if (account.hasState()) {
                        return Collections.singletonList(mDate);
                    }
                    return Collections.emptyList();
                }

                private boolean isBackupValidForDate(ZEBAccount account)
                        throws OperationBlockingError {
                    Date startDate = account.getRealDate();
                    Date endDate = account.getRealEndDate();

                    // A state is valid when it starts at or before mDate and is still open (end
                    // time 0) or ends strictly after mDate. For a state from 1 Jan to 10 Jan, an
                    // mDate of 1 Jan passes and 10 Jan fails.
                    return (mDate.after(startDate) || mDate.equals(startDate))
                            && (endDate.getTime() == 0 || endDate.after(mDate));
                }

            }
        }
    }
}
