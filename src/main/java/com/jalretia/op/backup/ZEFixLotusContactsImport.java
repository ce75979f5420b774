/*
 * Repairs contacts that carry a single tag whose name joins several tag names with semicolons. For
 * each target account, fixAccount lists the contacts outside the trash, wraps each such contact in
 * a ContactFixer that splits the combined name into separate tags, and registers it with an
 * AccountFixer. A contact whose fixer equals one already registered is queued for deletion
 * instead, and every combined tag is queued for deletion. AccountFixer.fix then deletes the queued
 * tags and contacts before creating the split tags and retagging the remaining contacts. Counters,
 * fixed account names and per-account warnings stay in fields for the completion notification, and
 * all work is skipped unless the running Zimbra version is at least 8.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.utils.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Contact;
import org.openzal.zal.Item;
import org.openzal.zal.MailItemType;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.Tag;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class ZEFixLotusContactsImport extends ZEBackupOperation {

    public static final String OPERATION_NAME = "FixLotusContactsImport";
    private final Provisioning mProvisioning;
    private final String mAccountName;
    /**
     * Colors assigned to newly created tags in turn, indexed by the running count of created tags
     * modulo seven.
     */
    private final String[] mColors = new String[]{"#5AAC86", "#39C9C9", "#D69F48", "#4A7EC4", "#CC5454", "#CDCF2A", "#9E72C2"};
    /**
     * Maps an account name to the message of its failure; a later failure for the same name
     * replaces the earlier one.
     */
    private final Map<String, String> mWarnings = new HashMap<String, String>();
    /**
     * Names of accounts that fixAccount finished; being a set, an account named twice in the
     * request is listed once.
     */
    private final Set<String> mFixedAccounts = new HashSet<String>();
    /**
     * Both counters are shared by all accounts of the run and incremented in ContactFixer.fix;
     * mCountTags also picks each new tag's color.
     */
    private int mCountTags = 0;
    private int mCountContacts = 0;
    public static final String KEY_REPORT = "report";

    protected void setReport(String report) {
        getContext().setAttr(KEY_REPORT, report);
    }

    @Override
    public boolean mustNotify() {
        return true;
    }

    public ZEFixLotusContactsImport(final Account requester, final String origin, final Provisioning provisioning,
            final BackupProperties backupProperties, ChatBackupHelper chatBackupHelper, final String accountName,
            final ConfigAccessor configAccessor) {
        super(requester, origin, OPERATION_NAME, "Fix Lotus Contacts Import Issues", provisioning, backupProperties, chatBackupHelper, configAccessor);
        mProvisioning = provisioning;
        mAccountName = accountName;
    }

    protected List<Contact> findContacts(Mailbox mailbox, OperationContext octxt) throws ZimbraException {
        if (ZimbraVersion.current.isAtLeast(8)){
            List<Contact> contacts = new LinkedList<Contact>();
            // 6 is the contact item type; contacts in folder 3 (trash) are skipped
            for (Item item : mailbox.getItemList((byte) 6, octxt)){
                if (item.getFolderId() != 3){
                     contacts.add(item.toContact());
                }
            }
            return contacts;
        }
        else {
            // Below version 8 no contact is returned, so nothing is processed.
            return Collections.emptyList();
        }
    }

    protected int fixAccount(Account account) {
        int count = 0;
        if (ZimbraVersion.current.isAtLeast(8)){
            Mailbox mbox;
            AccountFixer accountFixer;
            List <Contact> contacts;

            // A failure while opening the mailbox or listing contacts records its message as a
            // warning and returns before the account is marked as fixed.
            try {
                mbox = Mailbox.getByAccount(account);
                OperationContext octxt = mbox.newOperationContext();
                accountFixer = new AccountFixer(mbox, octxt);
                contacts = findContacts(mbox, octxt);
            } catch (Throwable e) {
                mWarnings.put(account.getName(), e.getMessage());
                return count;
            }

            for (Contact contact : contacts) {
                String[] tags = contact.getTags();

                // Only contacts with exactly one tag containing a semicolon are touched; a contact
                // with no tag, several tags or one plain tag is left alone.
                if (tags.length == 0 || tags.length > 1 || !tags[0].contains(";")) {
                    continue;
                }

                ContactFixer contactFixer = new ContactFixer(account, contact, mbox);
                // The set rejects a fixer equal to one already registered (same sort name, folder,
                // name, email addresses and split tags), so that contact is queued for deletion as
                // a duplicate and only the first copy is retagged.
                if (!accountFixer.addContactFixer(contactFixer)){
                    accountFixer.addContact(contact);
                }
                // Each combined tag is queued once however many contacts carry it, since the queue
                // is a set.
                accountFixer.addTag(tags[0]);
            }
            try
            {
                accountFixer.fix();
            } catch (ZimbraException e) {
                mWarnings.put(account.getName(), e.getMessage());
            }
         }
        // Reached also when the version check skipped all work; the early return above is the only
        // path that leaves the name out.
        mFixedAccounts.add(account.getName());
        return count;
    }

    protected void visitAllAccounts() throws ZimbraException {
        // Every provisioned account is visited, but system accounts and system resources are
        // filtered out before fixAccount.
        mProvisioning.visitAllAccounts(new SimpleVisitor<Account>() {

            @Override
            public void visit(Account account) throws ZimbraException {
                if (ZimbraVersion.current.isAtLeast(8)){
                    // Skip system accounts
                    if (!account.isIsSystemAccount() && !account.isIsSystemResource())
                        fixAccount(account);
                }
            }
        });

    }

    /**
     * An unknown name is recorded as a warning and skipped, so the other names of a comma list are
     * still processed.
     */
    protected void visitAccount(String accountName) throws ZimbraException, OperationBlockingError {
        Account account = mProvisioning.getAccountByName(accountName);

        if (account == null) {
            mWarnings.put(accountName, "account not found");
            return;
        }
        fixAccount(account);
     }

    @Override
    protected void doOperation() throws OperationBlockingError {
        try {
           // An empty name targets every account, a name without commas targets that account, and
           // otherwise each comma-separated piece is looked up as given, so spaces around commas
           // stay part of the name; 'a@x,b@x' fixes two accounts.
           if (mAccountName.length() == 0) {
                visitAllAccounts();
            }
            else if (!mAccountName.contains(","))
             {
                visitAccount(mAccountName);
            }
            else
            {
                 String[] accounts = mAccountName.split(",");
                 for (String account : accounts)
                     visitAccount(account);
            }

        } catch (ZimbraException ex) {
                // The cause is attached through initCause, and the success report is not set on
                // this path.
                OperationBlockingError newEx = new OperationBlockingError(this);
                newEx.initCause(ex);
                throw newEx;

        }
        // Set whenever no ZimbraException escaped, even if some accounts ended up with warnings.
        setReport("Successfully fixed imported contacts\n\n");
    }

    protected String getReport() {
        return getContext().getString(KEY_REPORT);
    }

    @Override
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {
        String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";

        String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";
        text += getDescName() + " Completed.\n";
        if (mFixedAccounts.size() > 0)
        {
            text += "\nFixed accounts: ";
            for (String account : mFixedAccounts)
            {
                text += account + ", ";
            }
            // The loop leaves a trailing ', ' that the anchored pattern turns into a newline:
            // names a and b give 'a, b, ' and then 'a, b' plus a line break. Set iteration order
            // decides the listing order.
            text = text.replaceAll(", $", "\n");
            text += "Fixed contacts: " + mCountContacts + "\n";
            text += "Fixed tags: " + mCountTags + "\n";
        }
        if (mWarnings.size() > 0)
        {
            text += "\nSkipped accounts:\n";
            for (String account : mWarnings.keySet())
            {
                text += " " + account + ": " + mWarnings.get(account)+ "\n";
            }
        }
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        text += "\n";
        text += getOperationInfo();
        text += "\n";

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
                OperationGroup.FIX);
    }

    /**
     * Holds one contact and the separate tag names parsed from its combined tag; equality between
     * fixers decides which contacts are duplicates of each other.
     */
    private class ContactFixer
    {
        private final Set<String> mTags = new HashSet<String>();
        private final Account mAccount;
        private final OperationContext mOctxt;
        private final Contact mContact;
        private final Mailbox mMailbox;

        public ContactFixer(Account account, Contact contact, Mailbox mailbox)
        {
            mAccount = account;
            mContact = contact;
            mMailbox = mailbox;
            mOctxt = mailbox.newOperationContext();
            String[] tags = contact.getTags();
            // Whitespace around each semicolon is removed before splitting, and StringUtils.split
            // drops empty tokens, so 'A ; B;;A' becomes 'A;B;;A' and then the set {A, B}. Only the
            // first tag is read, which fixAccount guarantees is the only one.
            String tagsString = tags[0].replaceAll("\\s*;\\s*", ";");
            mTags.addAll(Arrays.asList(StringUtils.split(tagsString, ';')));
        }

        public void fix() throws ZimbraException {
            if (ZimbraVersion.current.isAtLeast(8)){
                for (String name : mTags)
                {
                     // A failed creation is ignored so one tag cannot stop the others; the
                     // counter, and with it the color index, advances only on success. The eighth
                     // tag created in a run uses index 7 % 7 = 0, the first color.
                     try {
                         mMailbox.createTag(mOctxt, name.trim(), new Item.Color(mColors[mCountTags % mColors.length]));
                         mCountTags++;
                     } catch (ZimbraException e) {
                     }

                }
                // Replaces the contact's tags with the full split set, whether or not each tag was
                // created in the loop above.
                mMailbox.setTags(mOctxt, mContact.getId(), MailItemType.CONTACT.toByte(), mTags);
                mCountContacts++;
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            ContactFixer other = (ContactFixer)obj;
            // Sort name and folder are compared only on version 8 or later; if reading them
            // throws, the two fixers count as different.
            if (ZimbraVersion.current.isAtLeast(8)){
                try {
                    if  (!mContact.getSortName().equals(other.getContact().getSortName()))
                        return false;
                    if (mContact.getFolderId() != other.getContact().getFolderId())
                        return false;
                } catch (ZimbraException e) {
                    return false;
                }
            }
            if (!mContact.getName().equals(other.getContact().getName()))
                return false;
            if (!mContact.getEmailAddresses().equals(other.getContact().getEmailAddresses()))
                return false;
            if (!mTags.equals(other.getTags()))
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Equal fixers have equal email collections and equal tag sets, so their sizes and
            // this sum match, keeping the hash consistent with equals.
            return mTags.size() + mContact.getEmailAddresses().size();
        }

        private Contact getContact()
        {
            return mContact;
        }

        public Account getAccount() {
            return mAccount;
        }

        public Set<String> getTags()
        {
            return mTags;
        }
    }

    /**
     * Collects one account's pending work: combined tags to delete, duplicate contacts to delete,
     * and fixers for the contacts to retag.
     */
    private class AccountFixer
    {
        private final Set<String> mBrokenTags;
        private final Set<Contact> mBrokenContacts;
        private final Set<ContactFixer> mContactFixers;
        private final Mailbox mMailbox;
        private final OperationContext mOctxt;

        public AccountFixer(Mailbox mailbox, OperationContext octxt)
        {
            mMailbox = mailbox;
            mOctxt = octxt;
            mBrokenTags = new HashSet<String>();
            mBrokenContacts = new HashSet<Contact>();
            mContactFixers = new HashSet<ContactFixer>();
        }

        public void fix() throws ZimbraException
        {
            // Deletions run before any new tag is created; a lookup or delete that throws aborts
            // the rest, leaving later tags, contacts and fixers unprocessed.
            if (ZimbraVersion.current.isAtLeast(8)){
                for (String tag : mBrokenTags)
                {
                    Tag tagItem = mMailbox.getTagByName(mOctxt, tag);
                    mMailbox.delete(mOctxt, tagItem.getId(), (byte) 3);
                }
                for (Contact contact : mBrokenContacts)
                    mMailbox.delete(mOctxt, contact.getId(), (byte) 6);
                for (ContactFixer contactFixer : mContactFixers)
                {
                    contactFixer.fix();
                }
            }
        }

        public void addTag(String tag)
        {
            mBrokenTags.add(tag);
        }

        public void addContact(Contact contact)
        {
            mBrokenContacts.add(contact);
        }

        /**
         * Returns false when an equal fixer is already held, which fixAccount uses to detect
         * duplicate contacts.
         */
        public boolean addContactFixer(ContactFixer contactFixer) {
            return mContactFixers.add(contactFixer);
        }
    }
}
