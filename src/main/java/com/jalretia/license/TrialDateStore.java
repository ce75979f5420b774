/*
 * Keeps the trial start date in two places: the custom metadata of one local mailbox's inbox, and
 * the ZEConfig store. Reads return the later of the two, so losing or clearing one copy does not
 * reset the date. The mailbox is the spam account's if that account is on this server, otherwise
 * an admin's, otherwise the one with the lowest id. Writing the date registers a redolog handler
 * for that mailbox, and a custom-data change there makes the handler write the last known date
 * back to both places.
 */
package com.jalretia.license;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZERedologHandler;
import com.jalretia.lib.ZERedologNotifier;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.redolog.RedoLogInput;
import org.openzal.zal.redolog.Redolog;
import org.openzal.zal.redolog.op.RedoableOp;

public class TrialDateStore {
    private final Provisioning mProvisioning;
    private final ZERedologNotifier mRedologNotifier;
    private final AdminFinder mAdminFinder;
    /**
     * Id of the mailbox the handler watches; it is reset each time a date is written to a mailbox.
     */
    private int mTrialMailboxId;
    /**
     * The one handler from this store currently registered with the notifier; it is replaced on
     * each mailbox write.
     */
    private TRedoLogHandler mLastTrialRedologHandler;

    /**
     * Metadata section and key inside the inbox; the value key is also the ZEConfig key.
     */
    private static final String KEY_JALRETIA_SECTION = "fg";
    private static final String KEY_JALRETIA_VALUE   = "vt13";

    /**
     * Caches the id of an account whose admin flag is set, and re-resolves it when the cached
     * account is gone or no longer an admin.
     */
    private class AdminFinder
    {
        private String mCurrentAccountAdmin = null;

        /**
         * Looks up the cached id first. A failed lookup or a missing admin flag triggers
         * updateAdminUser and then a second lookup with the refreshed id.
         */
        public Account getRealAdminUser() throws ZimbraException
        {
            Account adminAccount = null;
            try
            {
                adminAccount = mProvisioning.getAccountById(
                        mCurrentAccountAdmin
                );
            }
            catch(Exception ignored)
            {}

            if(adminAccount == null ||
                    ! adminAccount.getBooleanAttr(ProvisioningImp.A_zimbraIsAdminAccount, false))
            {
                updateAdminUser();
                adminAccount = mProvisioning.getAccountById(
                        mCurrentAccountAdmin
                );
            }
            return adminAccount;
        }

        /**
         * Keeps the cache if it still resolves to an admin. Otherwise it walks getAllAdminAccounts
         * and caches the first account whose admin flag is true. If none qualifies, the cached id
         * stays as it was.
         */
        public void updateAdminUser() throws ZimbraException
        {
            Account adminAccount = null;
            try
            {
                adminAccount = mProvisioning.getAccountByName(
                        mCurrentAccountAdmin
                );
            }
            catch(Exception ignored)
            {}

            if(adminAccount == null ||
                    ! adminAccount.getBooleanAttr(ProvisioningImp.A_zimbraIsAdminAccount, false))
            {
                List<Account> adminList = mProvisioning.getAllAdminAccounts();
                for (Account tmpAdmin : adminList)
                {
                    if (tmpAdmin.getBooleanAttr(ProvisioningImp.A_zimbraIsAdminAccount, false))
                    {
                        adminAccount = tmpAdmin;
                        mCurrentAccountAdmin = adminAccount.getId();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Rewrites the stored trial date when the watched mailbox's custom data changes; operations on
     * other mailboxes and other op codes are ignored.
     */
    private class TRedoLogHandler implements ZERedologHandler{
        private int mMailboxId;

        TRedoLogHandler(int mailboxId){
            this.mMailboxId = mailboxId;
        }

        @Override
        public void handleRedologOp(RedoableOp op, RedoLogInput in)
        {

            switch (Redolog.getOpCode(op))
            {
                // custom data of the trial mailbox was modified: write the date back
                case 8:
                    if(mMailboxId == op.getMailboxId()){
                        TrialDateStore.this.writeCurrentTrialDate();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    public TrialDateStore(Provisioning provisioning, ZERedologNotifier redologNotifier){
        this.mProvisioning = provisioning;
        this.mRedologNotifier = redologNotifier;
        this.mAdminFinder = new AdminFinder();
    }

    /**
     * Prefers the spam account named in the server config. If that account is not on this server,
     * or its lookup throws, it falls back to the admin account. A result that is not on the local
     * server is replaced by null.
     */
    @Nullable
    private Account getBestAccountMatch() throws ZimbraException{
        //First try get the spam user
        final String accountName = mProvisioning.getConfig().getAttr(ProvisioningImp.A_zimbraSpamIsSpamAccount);
        Account account;
        try {
            account = mProvisioning.getAccountByName(accountName);
            if(!mProvisioning.onLocalServer(account)){
                account=this.mAdminFinder.getRealAdminUser();
            }
        }catch (Throwable ignore){
            //So that cover setting not found
            account=this.mAdminFinder.getRealAdminUser();
        }

        if(!mProvisioning.onLocalServer(account)){
            account = null;
        }

        return account;
    }
    /**
     * Uses the account from getBestAccountMatch. Without one, it falls back to the lowest mailbox
     * id, so ids {7, 3, 12} give mailbox 3. If there are no mailboxes, or anything throws, it
     * returns null, and callers skip mailbox storage.
     */
    @Nullable
    private Mailbox getBestMailboxMatch(){
        try {
            Account bestAccount = this.getBestAccountMatch();
            Mailbox mbox;
            if (bestAccount != null) {
                mbox = Mailbox.getByAccount(bestAccount);
            } else {
                //So that we're guaranteed that the list is ascending
                final int[] ids = new MailboxManagerImp().getMailboxIds();
                if (ids.length > 0) {
                    Arrays.sort(ids);
                    int lower = ids[0];
                    mbox = Mailbox.getById(lower);
                } else {
                    mbox = null;
                }
            }
            return mbox;
        }catch (Exception ignore){
            //So that pretend it doesn't exists
            return null;
        }
    }

    /**
     * Swaps out the previous handler, so at most one handler from this store is registered, tied
     * to the mailbox written most recently.
     */
    private void refreshRedologHandler(Mailbox mbox){
        this.mTrialMailboxId = mbox.getId();
        if(this.mLastTrialRedologHandler != null) {
            this.mRedologNotifier.removeHandler(this.mLastTrialRedologHandler);
        }

        this.mLastTrialRedologHandler = new TRedoLogHandler(this.mTrialMailboxId);
        this.mRedologNotifier.addHandler(mLastTrialRedologHandler);
    }

    /**
     * returns the current trial date or null in case the date isn't available (or is corrupt)
     *
     * @return  trial date or null
     */
    @Nullable
    private Calendar getTrialDateFromMailbox(){
        //TODO clean the exceptions
        try{
            Mailbox mbox = this.getBestMailboxMatch();
            if (mbox == null) {
                return null;
            }

            OperationContext zContext = mProvisioning.createZContext();
            // folder id 2 is the inbox
            Folder inbox = mbox.getFolderById(zContext, 2);
            Item.CustomMetadata customMetadata = inbox.getCustomData(KEY_JALRETIA_SECTION);
            String value = customMetadata.get(KEY_JALRETIA_VALUE);
            //Value tampered
            if ((value == null) || (value.length() <= 0)) {
                return null;
            }
            // Non-numeric text throws NumberFormatException, which is caught below, so a corrupt
            // value reads as absent.
            long milliseconds = Long.valueOf(value);
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(milliseconds);
            return date;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Write the trial date in the mailbox
     *
     * @param calendar
     */
    private void writeTrialDateInMailbox(@NotNull Calendar calendar){
        try {
            Mailbox mbox = this.getBestMailboxMatch();
            if(mbox != null) {
                // Each write re-selects the mailbox and points the handler at it before the data
                // is written. If the best match has changed, the date and its watcher move to the
                // new mailbox.
                this.refreshRedologHandler(mbox);
                Item.CustomMetadata newMetadata = new Item.CustomMetadata(KEY_JALRETIA_SECTION);
                newMetadata.put(KEY_JALRETIA_VALUE, String.valueOf(calendar.getTimeInMillis()));
                OperationContext zContext = mProvisioning.createZContext();
                // inbox folder (id 2), item type 1 (folder)
                mbox.setCustomData(zContext, 2, (byte) 1, newMetadata);
            }
        }catch (ZimbraException ignore){
            //Doesn't matter
        }
    }

    /**
     * returns the current trial date or null in case the date isn't available (or is corrupt)
     *
     * @return  trial date or null
     */
    @Nullable
    private Calendar getTrialDateFromConfig(){
        try {
            String value = ZEConfig.get(KEY_JALRETIA_VALUE, null);
            //Value tampered
            if ((value == null) || (value.length() <= 0)) {
                return null;
            }
            // Same parsing rule as the mailbox copy: non-numeric text is treated as absent.
            long milliseconds = Long.valueOf(value);
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(milliseconds);
            return date;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Write the trial date in the config
     *
     * @param calendar
     */
    private void writeTrialDateInConfig(@NotNull Calendar calendar){
        ZEConfig.set(KEY_JALRETIA_VALUE, String.valueOf(calendar.getTimeInMillis()));
        ZEConfig.flush();
    }

    /**
     * Last date passed to writeTrialDate, which the redolog handler replays; it is null until the
     * first write.
     */
    private Calendar mCurrentTrialDate;

    private void writeCurrentTrialDate(){
        this.writeTrialDate(this.mCurrentTrialDate);
    }

    /**
      * Write the trial date in the mailbox and in the config
      *
      * @param calendar
     */
    public void writeTrialDate(@NotNull Calendar calendar){
        // Stored as a clone, so a caller that later mutates its Calendar does not change the
        // replayed date. Mailbox failures are swallowed, so the config copy is written either way.
        this.mCurrentTrialDate = (Calendar)calendar.clone();
        this.writeTrialDateInMailbox(calendar);
        this.writeTrialDateInConfig(calendar);
    }

    /**
     * check if a readable trial date exists in the mailbox or in the config
     *
     * @return  true if it exists
     */
    public boolean hasTrialDate() {
        // Both stores are read fresh on every call; nothing is cached.
        Calendar mboxDate = this.getTrialDateFromMailbox();
        Calendar mboxFromConfig = this.getTrialDateFromConfig();
        return  (mboxDate != null) || (mboxFromConfig!=null);
    }

    /**
     * returns the latest stored trial date or zero date in case no date is available (or is corrupt).
     *
     * @return  trial date
     */
    @NotNull
    public Calendar getTrialDate() {
        Calendar mboxDate = this.getTrialDateFromMailbox();
        Calendar mboxFromConfig = this.getTrialDateFromConfig();

        Calendar latest;
        // When both copies exist, the later one wins. For example, a mailbox value of 5000 ms and
        // a config value of 3000 ms return the mailbox date. Equal values return the config copy.
        if (mboxDate != null && mboxFromConfig != null) {
            latest = (mboxDate.compareTo(mboxFromConfig) > 0) ? mboxDate : mboxFromConfig;
        }else if(mboxDate == null && mboxFromConfig == null){
            // With neither copy readable, it returns a calendar built from all-zero fields rather
            // than null, earlier than any stored date.
            latest = new GregorianCalendar(0, 0, 0, 0, 0, 0);
        }else{
            latest = (mboxDate != null) ? mboxDate : mboxFromConfig;
        }
        return latest;
    }
}
