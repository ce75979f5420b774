/*
 * Manages one account's folder in a backup tree, at base/accounts/<id>, holding its metadata
 * states and stat fields, a lazily built backup map and a chosen date. During a scan,
 * synchronize(Account, ...) dumps attributes, identities, signatures, data sources, group
 * memberships, chat and account config to JSON and adds a new state only when something changed.
 * synchronize(Item, ...) hands items to ZEBItem objects obtained from the resource manager. A
 * restore runs restoreAccountInfo to create or update the target account with limits zeroed, then
 * restoreAccountInfoPostItems after items to resolve folder ids through the destination map and
 * set the limits. mCurrentState is loaded lazily by assertState for mDate and cleared by setDate,
 * and close flushes metadata and map.
 */
package com.jalretia.backup;

import com.jalretia.core.config.AccountConfig;
import com.jalretia.core.config.AccountConfigMigrator;
import com.jalretia.lib.Error.BackupTooOldError;
import com.jalretia.lib.Error.InvalidBackupDateError;
import com.jalretia.lib.Error.InvalidOperationOnMetadataError;
import com.jalretia.lib.Error.MissingMidAttributeError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.RestoringAccountError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.Error.UnableToDeleteIdOnAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.license.LicenseManagerImp;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.ZEOperation;
import com.jalretia.op.backup.ZEBackupOperation;
import com.jalretia.op.backup.ZERestoreOperation;
import com.jalretia.op.backup.ZEScanOperation;
import com.jalretia.utils.JsonUtils;
import com.jalretia.utils.PackageVendor;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Contact;
import org.openzal.zal.DataImport;
import org.openzal.zal.DataSource;
import org.openzal.zal.DataSourceManager;
import org.openzal.zal.DataSourceType;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Identity;
import org.openzal.zal.Item;
import org.openzal.zal.LdapUtil;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Signature;
import org.openzal.zal.Targetby;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

/**
 * Backup Account Object.
 *
 * This class gives tools to access to a specified account metadata {@link ZEBackupMetadata}.
 * It also gives convenience getters for easy access of metadata's content, since the most
 * of the stored informations is actually Json-encoded.
 * The metadata that this class holds lets also the access (read and write) to backup maps
 * and backup items.
 *
 * The objects of this class should be obtained by using the stated factory method.
 */
public class ZEBAccount implements ZELogger
{
   /**
    * Id of the account as stored in the backup; it names the account directory and is the
    * namespace key when old ids are resolved in backup maps.
    */
   private String                    mZimbraId;
   /**
    * Absolute directory base/accounts/<id> built by the static getPath; the items tree and the two
    * metadata files live below it.
    */
   private String                    mPath;
   /**
    * Backup root exactly as passed in; it is used again to build the map and to look up colleague
    * accounts.
    */
   private String                    mBasePath;
   private final Provisioning        mProvisioning;
   private final ZENotifier mZeNotifier;
   /**
    * Store of all saved states and stat fields; dropUnusedStates sets it to null, after which
    * setDate and hasState throw RuntimeException whenever they need it.
    */
   private ZEBackupMetadata          mMetadata;
   /**
    * Cache of the state selected for mDate; null until assertState fills it, and reset to null by
    * setDate when the date changes.
    */
   private JSONObject                mCurrentState;
   /**
    * Created on the first getMap call and flushed by close; null means no map was touched and
    * nothing is written.
    */
   private ZEBackupMap               mMap;
   /**
    * Date used to pick the state; null is passed through to mMetadata.getState, the same call
    * synchronize uses to read the previous state.
    */
   private Date                      mDate;

   /**
    * Class constructor. Not available. Please use the factory method.
    *
    * @param path           Base path for standard backup hierarchy.
    * @param zimbraId       Zimbra ID for the account that backs up.
    * @param provisioning   Zimbra mProvisioning for managing domains and accounts at a mid-low level
    * @param zeNotifier   JalreTia mNotifier for creating notifications
    */
   private ZEBAccount( String path, String zimbraId, Provisioning provisioning, ZENotifier zeNotifier )
   {
      mZimbraId       = zimbraId;
      mBasePath       = path;
      mProvisioning   = provisioning;
      mZeNotifier     = zeNotifier;
      // The root is made absolute here, so mPath stays valid even if mBasePath is relative.
      mPath           = getPath( path, zimbraId );
      // Only File handles are built; reading of the state is deferred to assertState and hasState.
      mMetadata       = new ZEBackupMetadata( new File( mPath + "/account_info" ), new File( mPath + "/account_stat" ) );
      // Map, state and date start empty, so a new object first works against whatever state
      // getState(null) selects.
      mMap            = null;
      mCurrentState   = null;
      mDate           = null;
   }

    @Override
    public String toString() {
        // Builds a multi-line debug dump of id, paths and date; a null date prints as "(null)"
        // instead of calling the formatter.
        String ret = "";
        // The pattern puts the day first, so 5 March 2021 at 14:07:09 prints as 05/03/2021
        // 14:07:09.
        SimpleDateFormat fm = new SimpleDateFormat(
            "dd/MM/yyyy HH:mm:ss" );

        ret += "Account ZimbraId: " + mZimbraId + "\n";
        ret += "Path: " + mPath + "\n";
        ret += "Base Path: " + mBasePath + "\n";
        ret += "Date: " + (mDate == null ? "(null)" : fm.format( mDate ) ) + "\n";

        return ret;
    }

    /**
    * Get backup map relative to this account.
    *
    * @return    BackupMap object.
    */
   public ZEBackupMap getMap() throws OperationBlockingError
   {
      // The instance is cached so every caller shares one map and close flushes exactly that one.
      if ( mMap != null )
         return mMap;
      // The map is keyed by the backup root and this account's id, not by mPath.
      mMap = new ZEBackupMap( mBasePath, mZimbraId );
      return mMap;
   }

   /**
    * Provides logger name.
    *
    * @see ZELog
    * @return    Logger name.
    */
   @Override
   public String getLoggerName()
   {
      return "BackupModule - Account";
   }

   /**
    * Changes the date to be used for state retrieval for this account.
    * The date can change the hierarchy of the account, since multiple states are
    * stored inside the metadata, if requested by the backup operation.
    *
    * @param date    Date of the state to be retrieved.
    */
   public void setDate( Date date )
   {
      // True only on a real change, including null to a date and back; setting the same date again
      // keeps the cached state. Example: mDate null and setDate(null) does nothing.
      if ( (date == null && date != mDate) || (date != null && !date.equals( mDate ) ) ) {
         // Once dropUnusedStates has released the metadata, a different state can no longer be
         // loaded, so a date change is refused here.
         if ( mMetadata == null )
            throw new RuntimeException( "Internal Error: Invalid backup account usage" );
         // Clearing the cache makes the next assertState load the state matching the new date.
         mCurrentState   = null;
         mDate           = date;
      }
   }

   /**
    * Get the date requested for state retrieval.
    *
    * @return    Date set with setDate(), or null.
    */
   public Date getDate()
   {
      return mDate;
   }

   /**
    * Get the real date of the creation of the state. This can be different from the getDate()
    * method, since the state chosen might not match exactly the required date, returning
    * anyways an older version.
    *
    * @return    Date of the state, if this is not the same as the date required by method setDate(), it represent an older one.
    */
   public Date getRealDate() throws OperationBlockingError
   {
      // Loads the state for mDate if not cached; throws InvalidOperationOnMetadataError when there
      // is none.
      assertState();
      // start_date is stored as epoch milliseconds; a missing value gives 0, that is a Date at the
      // epoch rather than an exception.
      return new Date( mCurrentState.optLong( "start_date", 0 ) );
   }

    public Date getRealEndDate() throws OperationBlockingError
    {
        // Same rule for end_date: missing gives Date(0), which stateIsBefore treats as "no end
        // date".
        assertState();
        return new Date( mCurrentState.optLong( "end_date", 0 ) );
    }

   /**
    * Checks if the account instance as a state for the required date.
    *
    * @return    True if there exist a state, false otherwise.
    */
   public boolean hasState() throws OperationBlockingError
   {
      // A cached state answers without touching the metadata.
      if ( mCurrentState != null )
         return true;
      // Metadata is null only after dropUnusedStates; with no cache either, no answer is possible.
      if ( mMetadata == null )
         throw new RuntimeException( "Internal Error: Invalid backup account usage" );
      // Only asks whether a state exists for mDate; it does not fill mCurrentState, so callers
      // still call assertState before reading it.
      return mMetadata.hasState( mDate );
   }

   /**
    * Factory method for accounts.
    *
    * @param path            Base path for standard backup hierarchy.
    * @param zimbraId        Zimbra ID for the account that backs up.
    * @param provisioning    Zimbra mProvisioning for managing domains and accounts at a mid-low level
    * @param zeNotifier    JalreTia mNotifier for creating notifications
    */
   public static ZEBAccount fromId( String path, String zimbraId, Provisioning provisioning, ZENotifier zeNotifier )
   {
      // Each call builds a fresh object; shared instances come from the resource manager through
      // getColleague.
      return new ZEBAccount( path, zimbraId, provisioning, zeNotifier );
   }

   /**
    * Convenience method to obtain the account list for this backup.
    *
    * @param path    Base path for standard backup hierarchy.
    */
   public static String[] list( String path )
   {
      // File.list returns null when the accounts directory is missing or unreadable, so callers
      // must handle null as well as an empty array.
      return new File( path, "accounts" ).list();
   }

   /**
    * Returns item ids marked deleted, read from files ending in ".del" in the two-level items
    * tree. When the whole account is deleted at the chosen date, every stored item counts.
    */
   public Set<Integer> deletedItemList() throws OperationBlockingError
   {
      // A deleted account makes all items deleted; itemList(false) returns live ids and stripped
      // ".del" ids alike.
      if ( isDeleted() )
         return itemList( false );

      // Layout is items/<subdir>/<id> or <id>.del; a missing items directory gives null and an
      // empty result.
      String[] firstLevelDirList = new File( mPath, "items" ).list();
      HashSet<Integer> idList = new HashSet<Integer>();
      if ( firstLevelDirList != null ) {
         for( int n = 0; n < firstLevelDirList.length; n++ ) {
            String str = firstLevelDirList[n];
            String[] strIdList = new File( mPath + "/items", str ).list();
            // The null check skips first-level entries that are plain files or unreadable
            // directories.
            for( int m = 0; strIdList != null && m < strIdList.length; m++ ) {
               String itemId = strIdList[m];
               if ( itemId.endsWith( ".del" ) ) {
                  // Strips the four-character suffix, so "1234.del" becomes "1234".
                  itemId = itemId.substring( 0, itemId.length() - 4 );
                  try {
                     // Names that are not decimal integers, such as "x.del", throw
                     // NumberFormatException and are silently left out.
                     idList.add( new Integer( itemId ) );
                  } catch( java.lang.NumberFormatException ex ) {
                     ;
                  }
               }
            }
         }
      }
      return idList;
   }

   /**
    * Convenience method for the getting the item list contained inside the account object.
    *
    * @return     List of items, as integers, having the same id as the Zimbra ones.
    */
   public Set<Integer> itemList()
   {
      // Includes deleted items, because ignoreDeleted is false.
      return itemList( false );
   }
   /**
    * Convenience method for the getting the item list contained inside the account object.
    *
    * @param   ignoreDeleted  Set to false if you want the deleted items too.
    *
    * @return  List of items, as integers, having the same id as the Zimbra ones.
    */
   public Set<Integer> itemList( boolean ignoreDeleted )
   {
      // Reads the same two-level items tree; no items directory means an empty set.
      String[] firstLevelDirList = new File( mPath, "items" ).list();
      if ( firstLevelDirList == null )
         return new HashSet<Integer>();
      Set<Integer> idList = new HashSet<Integer>();
      for( int n = 0; n < firstLevelDirList.length; n++ ) {
         String str = firstLevelDirList[n];
         String[] strIdList = new File( mPath + "/items", str ).list();
         if ( strIdList != null ) {
            for( int m = 0; m < strIdList.length; m++ ) {
               String itemId = strIdList[m];
               // A ".del" entry is either skipped or reduced to its id, so "57.del" yields 57;
               // since the result is a set, "57" and "57.del" together still give one 57.
               if ( itemId.endsWith( ".del" ) ) {
                  if ( ignoreDeleted )
                     continue;
                  itemId = itemId.substring( 0, itemId.length() - 4 );
               }
               // Non-numeric names, such as stray files, are dropped without notice.
               try {
                  idList.add( new Integer( itemId ) );
               } catch( java.lang.NumberFormatException ex ) {
                  ;
               }
            }
         }
      }
      return idList;
   }

   /**
    * Same listing as itemList(boolean), but first-level entries are filtered to directories and
    * unreadable ones are reported on the operation's log.
    */
   public Set<Integer> itemList( boolean ignoreDeleted, final ZEOperation op )
   {
      // The filter keeps plain files in items out of the list, so no list() is attempted on them.
      String[] firstLevelDirList = new File( mPath, "items" ).list( new FilenameFilter()
      {
         public boolean accept( File parentDir, String name )
         {
            return new File( parentDir, name ).isDirectory();
         }
      } );
      if ( firstLevelDirList == null )
         return new HashSet<Integer>();
      Set<Integer> idList = new HashSet<Integer>();
      for( int n = 0; n < firstLevelDirList.length; n++ ) {
         String str = firstLevelDirList[n];
         String[] strIdList = new File( mPath + "/items", str ).list();
         // After the filter, a null listing means a directory that cannot be read; the error is
         // logged and the scan goes on, so the result may be partial.
         if ( strIdList == null ) {
            // Possibly not enough permission? (We need r-x)
            ZELog.backup.err( op, "Cannot access folder " +  new File( mPath + "/items", str ).getAbsolutePath() + ". Are you sure you have read access to it?" );
         } else {
            for( int m = 0; m < strIdList.length; m++ ) {
               String itemId = strIdList[m];
               if ( itemId.endsWith( ".del" ) ) {
                  if ( ignoreDeleted )
                     continue;
                  itemId = itemId.substring( 0, itemId.length() - 4 );
               }
               try {
                  idList.add( new Integer( itemId ) );
               } catch( java.lang.NumberFormatException ex ) {
                  ;
               }
            }
         }
      }
      return idList;
   }

    /**
     * Blocks reading old backup data under a trial license. It returns early when PackageVendor
     * reports isZimbraVersion, when the license is not a TrialLicense, or when there is no state
     * for the date.
     */
    public void trialCheck(ZEOperation op) throws OperationBlockingError {
        if (PackageVendor.sInstance.isZimbraVersion()) {
            return;
        }

        License license = LicenseManagerImp.getInstance().getLicense();

        // hasState only checks for existence; the assertState below actually loads the state.
        if ( license instanceof TrialLicense && this.hasState()) {
            TrialLicense trialLicense = (TrialLicense) license;

            assertState();
            long start_date;
            try {
                // A state without start_date skips the check instead of failing.
                start_date = mCurrentState.getLong( "start_date" );
            } catch ( JSONException ex ) {
                return;
            }

            // Compares license start with state start; 30*24*60*60*1000L is 2,592,000,000 ms, and
            // the L keeps the product in long, since it exceeds the int range. Example: data taken
            // 40 days before license start gives 40 days, above 30, so the operation is refused;
            // data newer than the license start gives a negative difference.
            if (trialLicense.getStartDate().getTimeInMillis() - start_date > 30 * 24 * 60 * 60 * 1000L) {
                ZESimpleNotification simpleNotification = new ZESimpleNotification(
                    NotificationGroup.TRIAL,
                    "JalreTia ZxBackup - Operation Not Completed",
                    "This is an automated notification from ZxBackup.\n" +
                        "The operation couldn't be completed because you are trying to import data exported more than 30 days ago.\n"+
                        "This is not allowed while running on Trial Mode.\n" +
                        "Please obtain and upload a valid JalreTia Suite license in order to bypass this limitation.",
                    SeverityLevel.CRITICAL,
                    null,
                    Collections.<String>emptySet() );
                // The notification goes out before the throw, so it is sent even though
                // BackupTooOldError aborts the operation.
                mZeNotifier.notify( simpleNotification );
                throw new BackupTooOldError(op);
            }
        }
    }

    /**
    * Restore an account to a destination mail.
    *
    * @param dstAccount       Destination mailaddress for the restored account.
    * @param newPassword      Password for the restored account.
    * @param forceLocalServer Create the account on the current server.
    * @param op               Restore operation.
    *
    * @throws OperationBlockingError Throws this error when initializing or restoring fails.
    */
   public Account restoreAccountInfo( String dstAccount, String newPassword, boolean forceLocalServer, ZERestoreOperation op ) throws OperationBlockingError
   {
      // Everything runs inside one try whose handler catches Throwable, so any failure, JSON or
      // runtime, ends as a RestoringAccountError with the cause attached.
      try {
         // Maps source ids to destination ids for external restores; this method adds the account
         // mapping and reads COS and child-account mappings from it.
         ZEBackupExtMap extMap = op.getExternalMap();

         // No state for the requested date is reported with the operation's human-readable date
         // before anything is created.
         if ( ! hasState() )
            throw new InvalidBackupDateError( op, getZimbraId(), op.getHumanDate() );
         assertState();

       // May throw BackupTooOldError under a trial license; it runs before any account or domain
       // is created.
       trialCheck(op);

         JSONObject jsonAttrs          = mCurrentState.getJSONObject( "attrs" );
         // An existing destination account is reused and overwritten with backed-up attributes;
         // only a missing one is created.
         Account newAccount            = mProvisioning.getAccountByName( dstAccount );
         if ( newAccount == null ) {
            Map<String, Object> attrs  = null;
            // The current server is set as mail host only at creation; zimbraMailHost is later
            // removed from attrs, so the modify below does not move the account.
            if ( forceLocalServer ) {
               attrs = new HashMap<String, Object>();
               attrs.put( ProvisioningImp.A_zimbraMailHost, ZEConfig.getCurrentServer() );
            }
            boolean isResource            = false;
            // An objectClass entry equal to "zimbraCalendarResource" makes the account be created
            // as a calendar resource.
            String[] objClass = getAttributeArray( "objectClass" );
            for( int n = 0; n < objClass.length; n++ ) {
               if ( objClass[n].equals( "zimbraCalendarResource" ) ) {
                  isResource = true;
                  break;
               }
            }
            // create the account first time we see it
            String domainName = getDomainName();
            Domain domainObj = mProvisioning.getDomainByName( domainName );
            if ( domainObj == null )
               domainObj = mProvisioning.createDomain( domainName, new HashMap<String,Object>() );
            if (isResource) {
               if ( attrs == null )
                  attrs = new HashMap<String, Object>();
               // Resources get displayName and zimbraCalResType at creation; if either is missing,
               // getString throws JSONException and the outer handler aborts the restore.
               String[] resAttrList = new String[] { "displayName", "zimbraCalResType" };
               for( int n = 0; n < resAttrList.length; n++ ) {
                  attrs.put( resAttrList[n], jsonAttrs.getString( resAttrList[n] ) );
               }
               newAccount = mProvisioning.createCalendarResource( dstAccount, newPassword, attrs );
            } else {
               newAccount = mProvisioning.createAccount( dstAccount, newPassword, attrs );
            }
         }

         // The mapping is added only once, so an earlier mapping for this id is kept.
         if (op.isExternalRestore() && !extMap.has(getZimbraId())) {
            extMap.add(getZimbraId(), newAccount.getId());
         }

         // The list naming zimbraId and objectClass is handed to JsonUtils.makeAttrMap together
         // with the account's current attributes and the backed-up ones.
         java.util.List<String> whitelist = new java.util.ArrayList<String>();
         whitelist.add( ProvisioningImp.A_zimbraId );
         whitelist.add( "objectClass" );

         Map<String, Object> newAttrs  = newAccount.getAttrs( false );
         Map<String, Object> attrs     = JsonUtils.makeAttrMap( newAttrs, jsonAttrs, whitelist );
         String[] objClass = getAttributeArray( "objectClass" );
         // On version 8 and above, organizationalPerson is dropped and inetOrgPerson ensured.
         // Example: [organizationalPerson, zimbraAccount] becomes [zimbraAccount, inetOrgPerson].
         if ( ZimbraVersion.current.isAtLeast( 8 ) ) {
            // Copied into a LinkedList because the list from Arrays.asList has a fixed size and
            // remove on it would throw UnsupportedOperationException.
            java.util.List<String> objClassList = new java.util.LinkedList<String>( Arrays.asList( objClass ) );
            objClassList.remove( "organizationalPerson" );
            if ( ! objClassList.contains( "inetOrgPerson" ) )
               objClassList.add( "inetOrgPerson" );
            objClass = objClassList.toArray( new String[ objClassList.size() ] );
         }

         // The adjusted array replaces whatever makeAttrMap put for objectClass.
         attrs.put( "objectClass", objClass );
         // With a non-empty password the password and its modified time are taken from the
         // account's current attributes, read before this modify, so the backed-up values do not
         // replace them.
         if ( newPassword != null && newPassword.length() > 0 ) {
            attrs.put( ProvisioningImp.A_userPassword, newAttrs.get( ProvisioningImp.A_userPassword ) );
            attrs.put( ProvisioningImp.A_zimbraPasswordModifiedTime, newAttrs.get( ProvisioningImp.A_zimbraPasswordModifiedTime ) );
         }

         // Host, transport and address attributes are kept as the destination account has them;
         // aliases are added one by one further down.
         attrs.remove( ProvisioningImp.A_zimbraMailHost );
         attrs.remove( ProvisioningImp.A_zimbraMailTransport );
         attrs.remove( ProvisioningImp.A_mail );
         attrs.remove( ProvisioningImp.A_zimbraMailDeliveryAddress );
         attrs.remove( ProvisioningImp.A_zimbraMailAlias );
         attrs.remove( "uid" );

         // Only forces TRUE; when the option is off, the backed-up value stays.
         if( op.getHideInGAL() ){
            attrs.put(ProvisioningImp.A_zimbraHideInGal, "TRUE");
         }

         {  // Parse the restore admin for later setting of the right
            // Either global or domain admin flag equal to exactly "TRUE" marks the account; the
            // destination name is what gets recorded on the operation.
            boolean isAdmin = false;
            if ( attrs.containsKey( ProvisioningImp.A_zimbraIsAdminAccount ) ) {
               String value = (String)attrs.get( ProvisioningImp.A_zimbraIsAdminAccount );
               if ( value.equals( "TRUE" ) )
                  isAdmin = true;
            }
            if ( attrs.containsKey( ProvisioningImp.A_zimbraIsDomainAdminAccount  ) ) {
               String value = (String)attrs.get( ProvisioningImp.A_zimbraIsDomainAdminAccount );
               if ( value.equals( "TRUE" ) )
                  isAdmin = true;
            }

            if ( isAdmin )
               op.addRestoredAdmin( dstAccount );
         }
         // Child-account values collected below are only written through LdapUtil, and only on
         // versions below 8.
         Map<String, Object> childAccountAttr = new HashMap<String, Object>();
         // COS and child-account ids are translated only for external restores; otherwise the
         // backed-up values are kept as they are.
         if ( op.isExternalRestore() ) {
            if ( attrs.containsKey( ProvisioningImp.A_zimbraCOSId ) ) {
               String oldId = (String)attrs.get( ProvisioningImp.A_zimbraCOSId );
               // A COS value equal to the default COS name is replaced by the fixed id string that
               // the fallback below also looks up in extMap.
               if ( oldId.equals( ProvisioningImp.DEFAULT_COS_NAME ) ) {
                  // Try to replace with DEFAULT_ID
                  oldId = "e00428a1-0c00-11d9-836a-000d93afea2a";
               }
               if ( ZimbraVersion.current.isAtLeast( 8 ) ) {
                 if ( oldId.equals( ProvisioningImp.DEFAULT_EXTERNAL_COS_NAME ) ) {
                    // Try to replace with DEFAULT_ID
                    oldId = "f27456a8-0c00-11d9-280a-286d93afea2g";
                 }
               }
               // Resolution chain: mapped COS, else the mapped fixed default id, else the
               // attribute is removed so the server's global default applies. Example: an unmapped
               // COS with a mapped default raises the warning count by one, and with neither
               // mapped by two.
               if ( extMap.has( oldId ) ) {
                  attrs.put( ProvisioningImp.A_zimbraCOSId, extMap.resolve( oldId ) );
               } else {
                  op.incWarningCount();
                  ZELog.backup.warn( op, "Cannot find COS for account " + dstAccount + ": falling back to original default" );
                  if ( extMap.has( "e00428a1-0c00-11d9-836a-000d93afea2a" ) ) {
                     String newId = extMap.resolve( "e00428a1-0c00-11d9-836a-000d93afea2a" );
                     attrs.put( ProvisioningImp.A_zimbraCOSId, newId );
                  } else {
                     op.incWarningCount();
                     ZELog.backup.warn( op, "Cannot find restored default COS for account " + dstAccount + ": using current global default" );
                     attrs.remove( ProvisioningImp.A_zimbraCOSId );
                  }
               }
            } else {
               // Without a COS attribute the default mapping is applied only when the operation
               // says the domain has no COS; resolve can return null here, which only warns.
               if ( op.domainHasCos( this.getDomainName() ) == false ) {
                  String newId = extMap.resolve( "e00428a1-0c00-11d9-836a-000d93afea2a" );
                  if ( newId != null )
                     attrs.put( ProvisioningImp.A_zimbraCOSId, newId );
                  else {
                     op.incWarningCount();
                     ZELog.backup.warn( op, "Cannot find restored default COS for account " + dstAccount + ": using current global default" );
                  }
               }
            }

            // A COS id that does not exist on this server is dropped, so the modify does not fail
            // on it.
            String currentCosId = (String)attrs.get( ProvisioningImp.A_zimbraCOSId );
            if ( currentCosId != null && mProvisioning.getCosById(currentCosId) == null ) {
                op.incWarningCount();
                ZELog.backup.warn( op, "Cannot find restored COS for account " + dstAccount + ": using default" );
                attrs.remove( ProvisioningImp.A_zimbraCOSId );
            }

            {   // Child accounts
               // Each child id is translated through extMap; unmapped ids are kept unchanged with
               // a warning. Example: [A, B] with only A mapped gives [A', B].
               java.util.List<String> childAccountList = new java.util.LinkedList<String>();
               String[] childAccountArray = getAttributeArray( ProvisioningImp.A_zimbraChildAccount );
               for( int n = 0; childAccountArray != null && n < childAccountArray.length; n++ ) {
                  if ( extMap.has( childAccountArray[n] ) ) {
                     String newId = extMap.resolve( childAccountArray[n] );
                     childAccountList.add( newId );
                     ZELog.backup.debug( op, "Resolved Child Account: " + childAccountArray[n] + " => " + newId );
                  } else {
                     op.incWarningCount();
                     ZELog.backup.warn( op, "Unable to resolve Child Account: " + childAccountArray[n] );
                     childAccountList.add( childAccountArray[n] );
                  }
               }
               if ( ! childAccountList.isEmpty() )
                  childAccountAttr.put( ProvisioningImp.A_zimbraChildAccount, childAccountList );
            }

            {   // Visible child accounts (preference)
               // Same translation for the preference listing visible child accounts.
               java.util.List<String> childVisibleAccountList = new java.util.LinkedList<String>();
               String[] childVisibleAccountArray = getAttributeArray( ProvisioningImp.A_zimbraPrefChildVisibleAccount );
               for( int n = 0; childVisibleAccountArray != null && n < childVisibleAccountArray.length; n++ ) {
                  if ( extMap.has( childVisibleAccountArray[n] ) ) {
                     String newId = extMap.resolve( childVisibleAccountArray[n] );
                     childVisibleAccountList.add( newId );
                     ZELog.backup.debug( op, "Resolved Visible Child Account: " + childVisibleAccountArray[n] + " => " + newId );
                  } else {
                     op.incWarningCount();
                     ZELog.backup.warn( op, "Unable to resolve Visible Child Account: " + childVisibleAccountArray[n] );
                     childVisibleAccountList.add( childVisibleAccountArray[n] );
                  }
               }
               if ( ! childVisibleAccountList.isEmpty() )
                  childAccountAttr.put( ProvisioningImp.A_zimbraPrefChildVisibleAccount, childVisibleAccountList );
            }

            {   // Visible child accounts
               // Same translation for the non-preference visible child accounts attribute.
               java.util.List<String> childVisibleAccountList = new java.util.LinkedList<String>();
               String[] childVisibleAccountArray = getAttributeArray( ProvisioningImp.A_zimbraChildVisibleAccount );
               for( int n = 0; childVisibleAccountArray != null && n < childVisibleAccountArray.length; n++ ) {
                  if ( extMap.has( childVisibleAccountArray[n] ) ) {
                     String newId = extMap.resolve( childVisibleAccountArray[n] );
                     childVisibleAccountList.add( newId );
                     ZELog.backup.debug( op, "Resolved Visible Child Account: " + childVisibleAccountArray[n] + " => " + newId );
                  } else {
                     op.incWarningCount();
                     ZELog.backup.warn( op, "Unable to resolve Visible Child Account: " + childVisibleAccountArray[n] );
                     childVisibleAccountList.add( childVisibleAccountArray[n] );
                  }
               }
               if ( ! childVisibleAccountList.isEmpty() )
                  childAccountAttr.put( ProvisioningImp.A_zimbraChildVisibleAccount, childVisibleAccountList );
            }

         }

         // Removed here and set from the backup in restoreAccountInfoPostItems.
         attrs.remove( ProvisioningImp.A_zimbraInterceptAddress );

         // Child-account attributes stay out of the main modify; on versions below 8 they go
         // through childAccountAttr instead.
         attrs.remove( ProvisioningImp.A_zimbraChildVisibleAccount );
         attrs.remove( ProvisioningImp.A_zimbraPrefChildVisibleAccount );
         attrs.remove( ProvisioningImp.A_zimbraChildAccount );
         // restoreAllowSenders sets this attribute later, after resolving which senders exist
         // locally.
         if ( ZimbraVersion.current.isAtLeast( 8 ) )
            attrs.remove( ProvisioningImp.A_zimbraAllowFromAddress );

         // Clear limits for now, they are restored in restoreAccountInfoPostItems
         if ( ! ProvisioningImp.A_zimbraMailQuota.isEmpty() ) {
            // Each guard skips a limit whose attribute name constant is empty, the same check
            // restoreAccountLimit makes; the zero is stored as a Long.
            attrs.put( ProvisioningImp.A_zimbraMailQuota, 0L );
         }
         if ( ! ProvisioningImp.A_zimbraContactMaxNumEntries.isEmpty() ) {
            attrs.put( ProvisioningImp.A_zimbraContactMaxNumEntries, 0L );
         }
         if ( ! ProvisioningImp.A_zimbraMailSignatureMaxLength.isEmpty() ) {
            attrs.put( ProvisioningImp.A_zimbraMailSignatureMaxLength, 0L );
         }

         // The operation gets the complete map before it is sent, so its attribute filtering
         // applies to both the bulk and the one-at-a-time path.
         op.removeInvalidLdapAttributes(attrs);

         // A single bulk modify is tried first; on any exception the attributes are retried one at
         // a time, so one rejected attribute does not lose the rest.
         try {
            newAccount.modify( attrs );
         }
         catch( Exception ex ) {
            ZELog.backup.warn( op, "One or more attributes of the account cannot be restored. We'll try to set one attribute at a time..." );
            restoreAttrOneAtTime(newAccount, attrs);
         }

         // A failure here counts as an error, not a warning, yet the restore continues.
         if ( ZimbraVersion.current.lessThan( 8  ) ) {
            try {
               if ( ! childAccountAttr.isEmpty() )
                  LdapUtil.modifyAttrs( newAccount, childAccountAttr );
            } catch( Exception ex ) {
               op.incErrorCount();
               ZELog.backup.warn( op, "Unable to restore child accounts of account " + dstAccount );
               ZELog.backup.warn( op, Utils.exceptionToString( ex ) );
            }
         }

         // Aliases can be stored as one string or as a JSON array; each is added only if the
         // account lacks it, and a failed add counts as a warning.
         if ( ! op.getSkipAliases() ) {
            if ( jsonAttrs.has( ProvisioningImp.A_zimbraMailAlias ) ) {
               Object aliasObj = jsonAttrs.get( ProvisioningImp.A_zimbraMailAlias );
               if ( aliasObj instanceof String ) {
                  boolean found = false;
                  String newAlias = (String)aliasObj;
                  java.util.Collection<String> aliasList = newAccount.getMailAlias();
                  for( String alias : aliasList ) {
                     if ( alias.equals( newAlias ) ) {
                        found = true;
                        break;
                     }
                  }
                  if ( ! found ) {
                     try {
                        newAccount.addAlias( newAlias );
                     } catch( ZimbraException ex ) {
                        op.incWarningCount();
                        ZELog.backup.info( op, "Unable to add alias '" + newAlias + "' to " + dstAccount );
                     }
                  }
               } else {
                  JSONArray array = jsonAttrs.getJSONArray( ProvisioningImp.A_zimbraMailAlias );
                  if ( array != null ) {
                     for( int n = 0; n < array.length(); n++ ) {
                        boolean found = false;
                        String newAlias = array.getString( n );
                        // Aliases are re-read for each entry, so an alias just added is seen and a
                        // repeated entry in the array is not added twice.
                        java.util.Collection<String> aliasList = newAccount.getMailAlias();
                        for( String alias : aliasList ) {
                           if ( alias.equals( newAlias ) ) {
                              found = true;
                              break;
                           }
                        }
                        if ( ! found ) {
                           try {
                              newAccount.addAlias( newAlias );
                           } catch( ZimbraException ex ) {
                              op.incWarningCount();
                              ZELog.backup.warn( op, "Unable to add alias '" + newAlias + "' to " + dstAccount );
                           }
                        }
                     }
                  }
               }
            }
         } else {
            ZELog.backup.info( op, "Skipping restore of aliases as required." );
         }

         // Maps backed-up signature ids to the new ids; identities' default signature and the
         // account's own signature id are translated through it.
         HashMap<String,String> signatureMap = new HashMap<String,String>();
         if ( mCurrentState.has( "signatures" ) ) {
            ArrayList<String> signatureWhiteList = new ArrayList<String>();
            signatureWhiteList.add( ProvisioningImp.A_zimbraSignatureId );
            signatureWhiteList.add( ProvisioningImp.A_zimbraSignatureName );
            signatureWhiteList.add( ProvisioningImp.A_zimbraCreateTimestamp );
            JSONArray signatures = mCurrentState.getJSONArray( "signatures" );
            for( int n = 0; n < signatures.length(); n++ ) {
               JSONObject signature = signatures.getJSONObject( n );
               // Only id, name and create timestamp are named in the list given to makeAttrMap;
               // newAttrs is reused for each signature.
               newAttrs = JsonUtils.makeAttrMap( new HashMap<String,Object>(), signature, signatureWhiteList );
               try {
                  Signature newSignature = null;
                  // A signature without a name is created under the account's mail address.
                  String signatureName = signature.optString( ProvisioningImp.A_zimbraSignatureName, newAccount.getMail() );
                  // A lookup exception counts as "not found", so the signature is created.
                  try { newSignature = newAccount.getSignatureByName( signatureName ); } catch (ZimbraException ex) { }
                  if (newSignature == null)
                     newSignature = newAccount.createSignature( signatureName, newAttrs );
                  else
                     newAccount.modifySignature( newSignature.getId(), newAttrs );
                  // If the backed-up signature has no id, getString throws JSONException, which
                  // this handler does not catch, so the whole restore fails.
                  signatureMap.put( signature.getString( ProvisioningImp.A_zimbraSignatureId ), newSignature.getAttr( ProvisioningImp.A_zimbraSignatureId ) );
               } catch( ZimbraException ex ) {
                  op.incWarningCount();
                  ZELog.backup.warn( op, "Unable to add signature '" + signature.getString( ProvisioningImp.A_zimbraSignatureName ) + "' to " + dstAccount );
                  ZELog.backup.debug( op, "Unable to add signature exception: " + Utils.exceptionToString( ex ) );
               }
            }
         }

         // identities
         if ( mCurrentState.has( "identities" ) ) {
            java.util.List<String> identityWhiteList = new java.util.ArrayList<String>();
            identityWhiteList.add( ProvisioningImp.A_zimbraPrefIdentityName );
            identityWhiteList.add( ProvisioningImp.A_zimbraCreateTimestamp );
            JSONArray identities = mCurrentState.getJSONArray( "identities" );
            for( int n = 0; n < identities.length(); n++ ) {
               JSONObject identity = identities.getJSONObject( n );
               newAttrs = JsonUtils.makeAttrMap( new HashMap<String,Object>(), identity, identityWhiteList );

               // An identity whose id equals the account id is neither created nor modified here;
               // fixIdentitiesFolderId skips it the same way.
               if (getZimbraId().equals(identity.getString( ProvisioningImp.A_zimbraPrefIdentityId ))) {
                  ZELog.backup.info("Skipping identity: " + newAttrs.get( ProvisioningImp.A_zimbraPrefIdentityId ));
                  continue;
               }

               try {
                  // The default signature id is translated when mapped; an unmapped id is left as
                  // stored.
                  if ( signatureMap.containsKey( newAttrs.get( ProvisioningImp.A_zimbraPrefDefaultSignatureId ) ) ) {
                     String newSignatureId = signatureMap.get( newAttrs.get( ProvisioningImp.A_zimbraPrefDefaultSignatureId ) );
                     newAttrs.put( ProvisioningImp.A_zimbraPrefDefaultSignatureId, newSignatureId );
                  }
                  Identity newIdentity = null;
                  String identityName = identity.getString( ProvisioningImp.A_zimbraPrefIdentityName );

                  // A failed lookup is logged and treated as absent, so the identity is created.
                  try {
                     newIdentity = newAccount.getIdentityByName( identityName );
                  } catch (ZimbraException ex) {
                     ZELog.backup.err( Utils.exceptionToString( ex ) );
                  }

                  if (newIdentity == null) {
                     newIdentity = newAccount.createIdentity( identityName, newAttrs );
                  } else {
                     // An existing identity is updated by name through provisioning rather than
                     // through the account.
                     mProvisioning.modifyIdentity( newAccount, identityName, newAttrs );
                  }
               } catch( ZimbraException ex ) {
                  op.incWarningCount();
                  ZELog.backup.warn( op, "Unable to add identity '" + identity.getString( ProvisioningImp.A_zimbraPrefIdentityName ) + "' to " + dstAccount );
                  ZELog.backup.debug( op, "Unable to add identity exception: " + Utils.exceptionToString( ex ) );
               }
            }
         }

         // An account signature id absent from the map, including the case of no backed-up
         // signatures, is cleared instead of left pointing at nothing.
         if ( signatureMap.containsKey( newAccount.getSignatureId() ) ) {
            String newSignatureId = signatureMap.get( newAccount.getSignatureId() );
            newAccount.setSignatureId( newSignatureId );
         }
         else {
            // erase all traces of possibly defunct signature id
            newAccount.unsetSignatureId();
         }

         // Group memberships are restored only for addresses the new account owns; the backed-up
         // primary address maps to the new name. Example: backed up as a@x and restored as b@y,
         // the entry {a@x, g@x} adds b@y to g@x.
         if ( mCurrentState.has( "groups" ) ) {
            String originalMailAddress = getMailName();

            // Built after aliases are restored, so restored aliases count as owned addresses.
            java.util.Set<String> allAddrsSet = new HashSet<String>( newAccount.getMailAlias() );
            allAddrsSet.add( newAccount.getName() );

            JSONArray groups = mCurrentState.getJSONArray( "groups" );
            for ( int n = 0 ; n < groups.length(); n++ ) {
               JSONObject obj = groups.getJSONObject( n );
               String address = obj.getString( "address" );
               String groupName = obj.getString( "groupName" );

               if ( address.equals( originalMailAddress ) ) {
                  address = newAccount.getName();
               }

               if ( allAddrsSet.contains( address ) ) {
                  DistributionList dlist = mProvisioning.getDistributionListByName( groupName );
                  // A list missing on this server is skipped silently; an existing member is not
                  // added again.
                  if ( dlist != null && !dlist.getAllMembersSet().contains( address ) ) {
                     dlist.addMembers( Collections.singletonList( address ) );
                  }
               }
            }
         }

      // Chat failures are only logged, with no warning count.
      if ( !PackageVendor.sInstance.isZimbraVersion() && mCurrentState.has( "chat" ) ) {
            // Restore chat relationships, if present in the dump.
            JSONObject chat = mCurrentState.getJSONObject("chat");

            try {
               op.getChatBackupHelper().restoreFromJson(newAccount, chat);
            } catch (Exception ex) {
               ZELog.backup.warn("Unable to restore JalreTia chat relationships for user: " + dstAccount);
            }
         }

         if ( mCurrentState.has( "accountConfig" ) ) {
            JSONObject originalConfigJson = mCurrentState.getJSONObject("accountConfig");
            // The mailbox of the new account receives the backed-up configuration through the
            // migrator.
            Mailbox mbox = Mailbox.getByAccount(newAccount);
            new AccountConfigMigrator(mbox, originalConfigJson).migrate(true);
         }

         ZELog.backup.info( op, "Account " + dstAccount + " restored" );
         return newAccount;
      } catch( Throwable ex ) {
         // lastAccountId records which backup account failed so the caller can report it.
         op.getContext().setAttr( "lastAccountId", mZimbraId );
         OperationBlockingError newEx = new RestoringAccountError( op, dstAccount );
         newEx.initCause( ex );
         throw newEx;
      }
   }

   /**
    * Sends each attribute in its own modify, one call per attribute; null values are skipped and
    * rejected ones are logged, so the account may end up partially updated.
    */
   private void restoreAttrOneAtTime(Account account, Map<String, Object> attrs ) {

    if( attrs.isEmpty() ) return;

    for( String key : attrs.keySet() ) {

       Object value = attrs.get(key);
       if( value == null ) continue;

       Map<String, Object> singleAttr = new HashMap<String, Object>();
       singleAttr.put(key, value);

       try {
          account.modify( singleAttr );
       }
       catch ( Exception ex ) {
          ZELog.backup.warn( "Can't restore " + key + " attribute. Skipping..." );
       }
    }
   }

   /**
    * Rewrites member references of restored contact groups. Ids come from the operation's
    * contact-group set for this account, are resolved through the destination account's map, and
    * each contact is modified only when the fixer returns a different object.
    */
   public void fixContactGroups( Mailbox newMbox, ZEBAccount dstbaccount, OperationContext context, ZERestoreOperation op ) throws OperationBlockingError
   {
      ZEBackupMap map = dstbaccount.getMap();
      ContactGroupFixer fixer = new ContactGroupFixer( op.getExternalMap(), map );

      Set<Integer> oldIdSet = op.getContactGroupSet( this.getZimbraId() );
      for( int oldId : oldIdSet ) {
         // Groups whose old id was not restored into the map are skipped.
         Integer newId = map.resolve( this.getZimbraId(), oldId );
         if ( newId == null )
            continue;

         Contact contact = newMbox.getContactById( context, newId.intValue() );
         ParsedContact pc = new ParsedContact( contact );
         ParsedContact newPc = fixer.resolveMembers( this.getZimbraId(), pc );
         // Compared by reference: the fixer returning the same object means no member changed and
         // no write is made.
         if ( pc != newPc )
            newMbox.modifyContact( context, newId.intValue(), newPc );
      }
   }

   /**
    * For a non-empty key, a value that parses as long is put as a Long; a missing or unparseable
    * value puts the empty string instead. Example: "1073741824" becomes 1073741824L.
    */
   private void restoreAccountLimit(String key, JSONObject jsonAttrs, Map<String, Object> attrs) {
      if (!key.isEmpty()) {
         if (jsonAttrs.has(key)) {
            try {
               long limit = jsonAttrs.getLong( key );
               attrs.put( key, limit );
               return;
            } catch ( JSONException e ) {
               ZELog.backup.err(Utils.exceptionToString(e));
            }
         }
         attrs.put(key, "");
      }
   }

   /**
    * Runs after items, because data source and identity folder ids must resolve through the
    * destination map. Order: allowed senders on version 8 and above, data sources, identity
    * folders, then limits.
    */
   public void restoreAccountInfoPostItems( Account newAccount, ZEBAccount dstBAccount, ZERestoreOperation op ) throws OperationBlockingError
   {
      if (ZimbraVersion.current.isAtLeast(8))
         restoreAllowSenders(newAccount, dstBAccount, op);

      restoreDataSources(newAccount, dstBAccount, op);

      fixIdentitiesFolderId(newAccount, dstBAccount, op);

      // Loads the state if not done yet; each helper above asserts it too.
      assertState();
      try {
         JSONObject jsonAttrs          = mCurrentState.getJSONObject( "attrs" );

         Map<String, Object> attrs = new HashMap<String, Object>();

         // Puts back the three limits zeroed in restoreAccountInfo.
         restoreAccountLimit(ProvisioningImp.A_zimbraMailQuota, jsonAttrs, attrs);
         restoreAccountLimit(ProvisioningImp.A_zimbraContactMaxNumEntries, jsonAttrs, attrs);
         restoreAccountLimit(ProvisioningImp.A_zimbraMailSignatureMaxLength, jsonAttrs, attrs);

         // Outgoing sieve script only from version 7 on.
         if ( ZimbraVersion.current.isAtLeast(7) && jsonAttrs.has(ProvisioningImp.A_zimbraMailOutgoingSieveScript) ) {
            String zimbraMailSieveScript = jsonAttrs.getString( ProvisioningImp.A_zimbraMailOutgoingSieveScript );
            attrs.put( ProvisioningImp.A_zimbraMailOutgoingSieveScript, zimbraMailSieveScript );
         }

         // Sets the intercept address removed in the first pass.
         if ( jsonAttrs.has( ProvisioningImp.A_zimbraInterceptAddress ) ) {
            String zimbraInterceptAddress = jsonAttrs.getString(ProvisioningImp.A_zimbraInterceptAddress);
            attrs.put(ProvisioningImp.A_zimbraInterceptAddress, zimbraInterceptAddress);
         }

         if ( newAccount.isIsSystemResource() ) {
            // System resources are flagged as system accounts.
            newAccount.setIsSystemAccount( true );
         }

         // One modify for all collected values; ZimbraException and JSONException become
         // RestoringAccountError, while other exceptions propagate unchanged.
         if ( ! attrs.isEmpty() )
            newAccount.modify( attrs );
      } catch( ZimbraException ex ) {
         op.getContext().setAttr( "lastAccountId", mZimbraId );
         OperationBlockingError newEx = new RestoringAccountError( op, newAccount.getName() );
         newEx.initCause( ex );
         throw newEx;
      } catch( JSONException ex ) {
         op.getContext().setAttr( "lastAccountId", mZimbraId );
         OperationBlockingError newEx = new RestoringAccountError( op, newAccount.getName() );
         newEx.initCause( ex );
         throw newEx;
      }
   }

   /**
    * First restores delegated rights, where failures only warn. Then each zimbraAllowFromAddress
    * entry naming a local account grants the restored account sendAs on it; entries with no local
    * account are kept as allow-from addresses.
    */
   private void restoreAllowSenders(Account newAccount, ZEBAccount dstBAccount, ZERestoreOperation op) throws OperationBlockingError {
      if (ZimbraVersion.current.isAtLeast(8)) {
         assertState();
         LinkedList<String> filteredSenders = new LinkedList<String>();
         try {
            JSONObject attrs = mCurrentState.getJSONObject( "attrs" );
            RestoreAccountDelegatedRights restoreDelegatedRights = new RestoreAccountDelegatedRights(mProvisioning, op);
            try {
               restoreDelegatedRights.restoreAccountRights(newAccount, attrs);
               restoreDelegatedRights.setZimbraPrefAllowAddressForDelegatedSender(newAccount, attrs);
            } catch (Exception e) {
               ZELog.backup.warn( op, "Unable to restore zimbraACE settings for " + newAccount.getName() +
                   ": " + e.getMessage());
            }
            if (attrs.has( ProvisioningImp.A_zimbraAllowFromAddress ) ) {
               JSONArray allowedSenders = attrs.getJSONArray( ProvisioningImp.A_zimbraAllowFromAddress );
               // The JSON array is iterated directly; each entry is turned into a string with
               // String.valueOf.
               for (Object o : allowedSenders) {
                  String accountMail = String.valueOf( o );
                  try {
                     Account allowedAccount = mProvisioning.getAccountByName( accountMail );
                     if (allowedAccount != null) {
                        // Target is the allowed account and grantee the restored account, so the
                        // restored account may send as the allowed one.
                        String targetType = TargetType.account.getCode();
                        String right = RightConstants.RT_sendAs;
                        mProvisioning.grantRight( targetType, Targetby.name, allowedAccount.getName(),
                            GranteeType.GT_USER.getCode(), GrantedBy.name, newAccount.getName(), right );
                        java.util.Collection<String> currAddrs = allowedAccount.getMultiAttr(
                            ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender );
                        Set<String> addrsLowercase = new HashSet<String>( currAddrs.size() );
                        for( String address : currAddrs ) {
                           addrsLowercase.add( address.toLowerCase() );
                        }
                        Map<String,Object> map = new HashMap<String,Object>();
                        // The "+" prefix on the attribute name asks for the value to be added to
                        // the multi-valued attribute rather than replacing it; here the allowed
                        // account's own name is added.
                        Utils.addToMultiMap( map, "+" + ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, allowedAccount.getName() );
                        mProvisioning.modifyAttrs( allowedAccount, map );
                     } else {
                        // Senders not found locally are kept as allowed from addresses.
                        filteredSenders.add( accountMail );
                     }
                  } catch( ZimbraException ex ) {
                     ZELog.backup.warn( op, "Unable to restore zimbraPrefAllowAddressForDelegatedSender settings for " + newAccount.getName() + ": " + ex.getMessage() );
                  }
               }
            }
            // Called only when some senders are not local, so an empty list never clears the
            // attribute.
            if ( ! filteredSenders.isEmpty() ) {
               try {
                  newAccount.setAllowFromAddress( filteredSenders );
               } catch( ZimbraException ex ) {
                  ZELog.backup.warn( op, "Unable to restore zimbraAllowFromAddress settings for " + newAccount.getName() );
               }
            }
         }
         catch( JSONException ex ) {
            // Missing "attrs" or a malformed array aborts with RestoringAccountError.
            op.getContext().setAttr( "lastAccountId", mZimbraId );
            OperationBlockingError newEx = new RestoringAccountError( op, newAccount.getName() );
            newEx.initCause( ex );
            throw newEx;
         }
      }
   }

   /**
    * For each backed-up data source, decrypts the password with the old id, resolves its folder
    * through the destination map, then creates or modifies it. A failing data source only warns; a
    * JSON error aborts the whole step.
    */
   private void restoreDataSources(Account newAccount, ZEBAccount dstBAccount, ZERestoreOperation op) throws OperationBlockingError {
      assertState();
      try {
         if ( mCurrentState.has( "datasources" ) ) {
            java.util.List<String> datasourceWhiteList = new java.util.ArrayList<String>();
            datasourceWhiteList.add( ProvisioningImp.A_zimbraDataSourceId );
            datasourceWhiteList.add( ProvisioningImp.A_zimbraDataSourceName );
            datasourceWhiteList.add( ProvisioningImp.A_zimbraDataSourceFolderId );
            datasourceWhiteList.add( ProvisioningImp.A_zimbraDataSourcePassword );
            datasourceWhiteList.add( ProvisioningImp.A_zimbraCreateTimestamp );
            JSONArray datasources = mCurrentState.getJSONArray( "datasources" );

            for( int n = 0; n < datasources.length(); n++ ) {
               JSONObject datasource = datasources.getJSONObject( n );

               Map<String, Object> newAttrs = JsonUtils.makeAttrMap( new HashMap<String,Object>(), datasource, datasourceWhiteList );

               try {
                  String datasourceName = datasource.getString( ProvisioningImp.A_zimbraDataSourceName );

                  String oldDatasourceId = datasource.getString( ProvisioningImp.A_zimbraDataSourceId );
                  String oldEncryptedPassword = null;
                  if (datasource.has( ProvisioningImp.A_zimbraDataSourcePassword ))
                     oldEncryptedPassword = datasource.getString(ProvisioningImp.A_zimbraDataSourcePassword);
                  String dencryptedPassword = null;
                  if ( oldEncryptedPassword != null ) {
                     try {
                        // Decryption is keyed on the old data source id; on failure it is logged
                        // and the data source is restored without a password.
                        dencryptedPassword = DataSource.decryptData(oldDatasourceId, oldEncryptedPassword);
                     } catch ( Exception e ) {
                        ZELog.backup.err( Utils.exceptionToString( e ) );
                     }
                  }
                  // A password longer than the allowed maximum is dropped, so the data source is
                  // restored with no password rather than rejected.
                  if ( dencryptedPassword != null && dencryptedPassword.length() > ProvisioningImp.DATASOURCE_PASSWORD_MAX_LENGTH ) {
                    ZELog.backup.warn("Datasource password too long for '" +
                            datasource.getString( ProvisioningImp.A_zimbraDataSourceName ) + "', skipping password restore");
                    dencryptedPassword = null;
                  }

                  // The data source is restored only when its folder was restored; otherwise it is
                  // warned about and skipped.
                  int oldFolderId = datasource.getInt( ProvisioningImp.A_zimbraDataSourceFolderId );
                  if ( dstBAccount.getMap().has( mZimbraId, oldFolderId ) ) {
                     int folderId = dstBAccount.getMap().resolve( mZimbraId, oldFolderId );
                     newAttrs.put( ProvisioningImp.A_zimbraDataSourceFolderId, String.valueOf( folderId ) );

                     DataSource newDatasource = null;
                     // A lookup exception is treated as absence and leads to creation.
                     try { newDatasource = newAccount.getDataSourceByName( datasourceName ); } catch ( ZimbraException ex ) { }

                     if ( newDatasource == null ) {
                        // Type comes from the stored type attribute, else from objectClass; with
                        // neither, continue moves on to the next data source.
                        String dataSourceType = datasource.optString(ProvisioningImp.A_zimbraDataSourceType, null);
                        if (dataSourceType == null) {
                           dataSourceType = getDataSourceType(datasource);
                           if (dataSourceType == null) {
                              ZELog.backup.err( op, "Unable to add datasource '" + datasourceName + "'. Can't retrieve its type." );
                              continue;
                           }
                        }
                        DataSourceType type = DataSourceType.fromString(dataSourceType);
                        // A new data source gets the plain decrypted password in its attributes.
                        if ( dencryptedPassword != null )
                           newAttrs.put( ProvisioningImp.A_zimbraDataSourcePassword, dencryptedPassword );
                        newDatasource = newAccount.createDataSource( type, datasourceName, newAttrs, false );

                        // For GAL data sources the import runs right after creation when
                        // getDataImport reports a GAL import.
                        if ( type.name().equals( DataSourceType.gal ) ) {
                           DataImport dataImport = DataSourceManager.getDataImport( newDatasource );
                           if ( dataImport.isGalImport() )
                              dataImport.importGal( newDatasource.getFolderId(), true, true );
                        }
                     } else {
                        String id = newDatasource.getId();
                        // An existing data source has its password re-encrypted with its own id,
                        // mirroring decryption with the old id above.
                        if ( dencryptedPassword != null )
                           newAttrs.put( ProvisioningImp.A_zimbraDataSourcePassword, DataSource.encryptData( id, dencryptedPassword ) );
                        newAccount.modifyDataSource( newDatasource.getId(), newAttrs );
                     }
                  } else {
                    ZELog.backup.warn( op, "Unable to add datasource '" + datasourceName + "'. Datasource folder doesn't exist." );
                  }
               }
               catch( ZimbraException ex ) {
                  ZELog.backup.warn( op, "Unable to add datasource '" + datasource.getString( ProvisioningImp.A_zimbraDataSourceName ) + "' to " + newAccount.getName() );
                  ZELog.backup.debug( op, "Unable to add datasource exception: " + Utils.exceptionToString( ex ) );
               }
            }
         }
      }
      catch( JSONException ex ) {
         op.getContext().setAttr( "lastAccountId", mZimbraId );
         OperationBlockingError newEx = new RestoringAccountError( op, newAccount.getName() );
         newEx.initCause( ex );
         throw newEx;
      }
   }

   /**
    * Static lookup from objectClass name to data source type string, filled once when the class
    * loads.
    */
   private static final Map<String,String> objectClassToDataSourceType = new HashMap<String,String>();
   static {
       objectClassToDataSourceType.put(DataSourceType.pop3_OCName, DataSourceType.pop3);
       objectClassToDataSourceType.put(DataSourceType.imap_OCName, DataSourceType.imap);
       objectClassToDataSourceType.put(DataSourceType.rss_OCName, DataSourceType.rss);
       objectClassToDataSourceType.put(DataSourceType.gal_OCName, DataSourceType.gal);
   }

   /**
    * Scans objectClass entries in order and returns the first one with a mapping. Example: an
    * array whose second entry is DataSourceType.pop3_OCName gives DataSourceType.pop3. A missing
    * array, an unknown value or a JSON error gives null.
    */
   private String getDataSourceType( JSONObject datasource ) {
       try {
           JSONArray objectClass = datasource.getJSONArray("objectClass");
           int size = objectClass.length();
           for( int i =0 ; i < size; i++ ) {
               Object obj = objectClass.get( i );
               if ( obj == null )
                   continue;
               String str = obj.toString();
               if ( objectClassToDataSourceType.containsKey( str ) )
                   return objectClassToDataSourceType.get( str );
           }
       } catch( JSONException e ) {

       }

      return null;
   }

   /**
    * Second pass over identities after items: the when-in-folder id is translated through the
    * destination map and only identities that already exist are modified. The identity whose id
    * equals the account id is skipped, as in restoreAccountInfo.
    */
   public void fixIdentitiesFolderId(Account newAccount, ZEBAccount dstBAccount, ZERestoreOperation op) throws OperationBlockingError {
      assertState();
      try {
         // identities
         if ( mCurrentState.has( "identities" ) ) {
            java.util.List<String> identityWhiteList = new java.util.ArrayList<String>();
            identityWhiteList.add( ProvisioningImp.A_zimbraPrefIdentityName );
            identityWhiteList.add( ProvisioningImp.A_zimbraCreateTimestamp );
            JSONArray identities = mCurrentState.getJSONArray( "identities" );
            for( int n = 0; n < identities.length(); n++ ) {
               JSONObject identity = identities.getJSONObject( n );
               Map<String, Object> newAttrs = JsonUtils.makeAttrMap( new HashMap<String,Object>(), identity, identityWhiteList );

               if (identity.getString( ProvisioningImp.A_zimbraPrefIdentityId ).equals(getZimbraId()))
                  continue;

               if ( identity.has( ProvisioningImp.A_zimbraPrefWhenInFolderIds ) ) {
                  // getInt expects one numeric folder id; any other value throws JSONException,
                  // which becomes RestoringAccountError.
                  int oldWhenInFolderId = identity.getInt( ProvisioningImp.A_zimbraPrefWhenInFolderIds );
                  ZELog.backup.info("Resolving identity folder: " + oldWhenInFolderId + "...");
                  // An unresolved folder only warns; the identity is still modified with the other
                  // attributes.
                  if ( dstBAccount.getMap().has( mZimbraId, oldWhenInFolderId ) ) {
                     int newWhenInFolderId = dstBAccount.getMap().resolve( mZimbraId, oldWhenInFolderId );
                     ZELog.backup.info("Resolved in: " + newWhenInFolderId);
                     newAttrs.put( ProvisioningImp.A_zimbraPrefWhenInFolderIds, String.valueOf( newWhenInFolderId ) );
                  } else
                     ZELog.backup.warn("Identity folder not resolved.");
               }

               Identity newIdentity = null;
               String identityName = identity.getString( ProvisioningImp.A_zimbraPrefIdentityName );

               try {
                  // A missing identity is not created here; only restoreAccountInfo creates
                  // identities.
                  newIdentity = newAccount.getIdentityByName( identityName );
                  if (newIdentity != null)
                     mProvisioning.modifyIdentity( newAccount, identityName, newAttrs );
               }
               catch( ZimbraException ex ) {
                  ZELog.backup.err( Utils.exceptionToString( ex ) );
               }
            }
         }
      }
      catch( JSONException ex ) {
         op.getContext().setAttr( "lastAccountId", mZimbraId );
         OperationBlockingError newEx = new RestoringAccountError( op, newAccount.getName() );
         newEx.initCause( ex );
         throw newEx;
      }
   }

   /**
    * Synchronize the current account informations. This method creates a new state in the account.
    *
    * @param account     Zimbra account, source (Zimbra) informations for the backup.
    * @param mbox        Zimbra mailbox, source (Zimbra) mailbox information for the backup.
    * @param newSequence New sequence number.
    * @param op          Operation object that can be used to provide statistics or termination signals.
    *
    * @throws OperationBlockingError Throws this error when the backup of the account fails and should come handled by a middle-upper level.
    */
   public void synchronize( Account account, Mailbox mbox, int newSequence, ZEScanOperation op ) throws OperationBlockingError
   {
      // Builds the account's current JSON sections and compares them with the previous state; an
      // unchanged account only has its sequence advanced.
      try {

         // A trial-license refusal is an OperationBlockingError, so it reaches the rethrow handler
         // at the end.
         trialCheck(op);

         // Removes this id from the scan's list of existing backup accounts before anything can
         // fail.
         op.removeFromExistingBAccountList( getZimbraId() );
         JSONObject accountMetadata = dumpAccountMetadata( account );
         JSONArray identities = dumpAccountIdentities( account );
         JSONArray signatures = dumpAccountSignatures( account );
         JSONArray datasources = dumpAccountDatasources( account );
         JSONArray groups = dumpAccountGroups( account );
         JSONObject chat;
         // Export runs where op.isZxMig() is true store an empty chat object instead of dumping
         // chat.
         if( op.isExport() && op.isZxMig()) {
            chat = new JSONObject();
         } else {
            chat = dumpAccountChat(mProvisioning, op, account);
         }
         JSONObject accountConfig = dumpAccountConfig(op, account, mbox);

         // Passing null reads the previous state; no previous state means a new account.
         JSONObject lastState = mMetadata.getState( null );
         if ( lastState != null ) {
            // if we have a previous state check if it is different
            boolean differs = false;
            JSONObject oldJSONAttrs = lastState.getJSONObject( "attrs" );
            if ( ! accountMetadata.equals( oldJSONAttrs ) )
               differs = true;
            else {
                // A previous state missing any section counts as changed, so states written before
                // a section existed are replaced once.
                if (!( lastState.has( "identities" ) &&
                    lastState.has( "signatures" ) &&
                    lastState.has( "datasources" ) &&
                    lastState.has( "identities" ) &&
                    lastState.has( "groups" ) &&
                    lastState.has( "chat" ) &&
                    lastState.has( "accountConfig" ) )) {
                    differs = true;
                } else {
                    // Sections are compared in order and the first difference decides; later
                    // sections are not read.
                    JSONArray oldIdentities = lastState.getJSONArray( "identities" );
                    if (!identities.equals( oldIdentities )) {
                        differs = true;
                    } else {
                        JSONArray oldSignatures = lastState.getJSONArray( "signatures" );
                        if (!signatures.equals( oldSignatures )) {
                            differs = true;
                        } else {
                            JSONArray oldDatasources = lastState.getJSONArray( "datasources" );
                            if (!datasources.equals( oldDatasources )) {
                                differs = true;
                            } else {
                                JSONArray oldGroups = lastState.getJSONArray( "groups" );
                                if (!groups.equals( oldGroups )) {
                                    differs = true;
                                } else {
                                    JSONObject oldChat = lastState.getJSONObject( "chat" );
                                    if (!chat.equals( oldChat )) {
                                        differs = true;
                                    } else {
                                        JSONObject oldAccountConfig = lastState.getJSONObject( "accountConfig" );
                                        if (!accountConfig.equals(oldAccountConfig)) {
                                            differs = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Nothing changed: no new state, only the sequence moves on.
            if ( ! differs ) {
               // No, we do not need a new metadata state
               setLastSequence( newSequence );
               return;
            }
            else {
               ZELog.backup.debug( "Updated account: " + account.getName() );
               // Context counters separate updated accounts from new ones.
               op.getContext().inc( "numUpAccounts" );
            }
         }
         else {
            ZELog.backup.debug( "New account: " + account.getName() );
            op.getContext().inc( "numNewAccounts" );
         }

         JSONObject newState = mMetadata.createNewState();
         // The mailbox id is stored as a string under "mid", which getMailboxId reads back.
         newState.put( "mid", String.valueOf( mbox.getId() ) );
         newState.put( "attrs", accountMetadata );
         newState.put( "identities", identities );
         newState.put( "signatures", signatures );
         newState.put( "datasources", datasources );
         newState.put( "groups", groups );
         newState.put( "chat", chat );
         newState.put( "accountConfig", accountConfig );
         // The state is added before the sequence is set, so the sequence advances only once the
         // state is recorded.
         mMetadata.addNewState( newState );
         setLastSequence( newSequence );
      }
      catch( ZimbraException ex ) {
         // Zimbra and JSON errors only warn and skip the account for this scan, without advancing
         // its sequence; blocking errors are tagged with the operation and lastAccountId and
         // rethrown.
         ZELog.backup.warn( op, "Exception on synchronize account: " + Utils.exceptionToString( ex ) );
      }
      catch( JSONException ex ) {
         ZELog.backup.warn( op, "Exception on synchronize account: " + Utils.exceptionToString( ex ) );
      }
      catch( OperationBlockingError ex ) {
         op.getContext().setAttr( "lastAccountId", mZimbraId );
         ex.setOperation( op );
         throw ex;
      }
   }

   /**
    * Marks the account deleted by adding a state that holds only "deleted": true. isDeleted
    * returning true, including when there is no state, makes this a no-op; both counters are
    * raised on a real deletion.
    */
   public void delete( ZEScanOperation op ) throws OperationBlockingError
   {
      if ( isDeleted() )
         return;
      op.getContext().inc( "numDeletedAccounts" );
      try {
         ZELog.backup.info( op, "Marking account " + getMailName() + " as deleted" );
         JSONObject newState = mMetadata.createNewState();
         newState.put( "deleted", Boolean.valueOf( true ) );
         mMetadata.addNewState( newState );
         op.getContext().inc( "numUpAccounts" );
      }
      catch( OperationBlockingError ex ) {
         op.getContext().setAttr( "lastAccountId", mZimbraId );
         ex.setOperation( op );
         throw ex;
      }
   }

   /**
    * No state for the chosen date counts as deleted, so a date before the first backup reports the
    * account as deleted.
    */
   public boolean isDeleted() throws OperationBlockingError
   {
      if ( hasState() ) {
         assertState();
         return mCurrentState.optBoolean( "deleted", false );
      }
      return true;
   }

   /**
    * Reads zimbraIsSystemResource from the stored attributes; no state, no attrs or any exception
    * gives false.
    */
   public boolean isSystemResource() throws OperationBlockingError
   {
      if ( hasState() ) {
         assertState();
         try {
            JSONObject jsonAttrs = mCurrentState.getJSONObject( "attrs" );
            return jsonAttrs.optBoolean( "zimbraIsSystemResource", false );
         } catch( Exception ex ) {
            ;
         }
      }
      return false;
   }

   /**
    * Synchronize the new items inside the selected account. This method assume that all the items
    * already synced remained in the same state as at the previous sync, since only newly received items
    * can be synced. This method call might create a new state in the account.
    *
    * @param item  The new item to be synched.
    * @param mbox  Mailbox object containing the item to be synchronized
    * @param op    Operation state, containing statistics and marking the operation state
    *
    * @see ZEBItem#synchronize(Item,ZEScanOperation)
    * @see ZEScanOperation
    *
    * @throws OperationBlockingError This error is thrown when unrecoverable errors occours
    * @throws TrivialIOError         This error is thrown when read/write on the backup fails
    */
   public void synchronize( Item item, Mailbox mbox, ZEScanOperation op ) throws OperationBlockingError, TrivialIOError
   {
      // Backs up one item from a mailbox, creating the account state first when none exists. The
      // item is marked seen and counted before any work, so a skipped item still counts.
      try {
         op.removeFromExistingItemList( item.getId() );
         op.getContext().inc("numBackuppedItems");

         if ( ! hasState() ) {
            // create a new state
            synchronize( mbox.getAccount(), mbox, 0, op );
         }

         // Conversations are expanded into their messages, and each message is stored under its
         // own id; other types are stored directly.
         switch ( item.getType() ) {
            case 4: // conversation

               OperationContext zContext = mProvisioning.createZContext();
               Iterator<Message> it = mbox.getMessagesByConversation( zContext, item.getId() ).iterator();

               while( it.hasNext() ) {

                  Item message      = it.next();
                  ZEBItem bitem     = getBItem( message.getId() );

                  // Each ZEBItem is closed in finally, even when synchronize throws.
                  try {
                     bitem.synchronize( message, op );
                  } finally {
                     bitem.close();
                  }
               }

               break;

            case 12: // virtual conversation, the message id is the negated item id

               // Example: item id -317 is stored and read as message 317.
               ZEBItem bitem     = getBItem( -item.getId() );

               try {
                  zContext          = mProvisioning.createZContext();
                  Item message      = mbox.getMessageById( zContext, -item.getId() );
                  bitem.synchronize( message, op );
               } finally {
                 bitem.close();
               }

               break;

            default:

               bitem = getBItem( item.getId() );

               try {
                  bitem.synchronize( item, op );
               } finally {
                 bitem.close();
               }
               break;
         }
      } catch( NoSuchItemException ex ) {
         ZELog.backup.warn( this, "Item " + item.getId() + " for account " + mbox.getAccountId() + " skipped cause it no longer exists." );
      } catch( ZimbraException ex ) {
         OperationBlockingError newEx = new OperationBlockingError( op );
         newEx.initCause( ex );
         throw newEx;
      }
   }

   /**
    * This method handles batch deletion of items from the current account.
    *
    * @param itemList        List of the items to be deleted.
    * @param op              Operation state, containing statistics and marking the operation state
    *
    * @see ZEBItem#delete(ZEOperation)
    *
    * @throws OperationBlockingError This error is thrown when unrecoverable errors occours
    */
   public void deleteItems( Set<Integer> itemList, ZEScanOperation op ) throws OperationBlockingError
   {
      // Deletes each id through its ZEBItem, checking the operation state between items so a
      // stopped operation ends the loop.
      java.util.Iterator<Integer> it = itemList.iterator();
      while( it.hasNext() ) {
         op.checkOperationState();
         int id = it.next();

         try {
            // Negative ids are made positive, so -42 maps to item 42, matching how virtual
            // conversations are stored.
            ZEBItem bitem = getBItem( id > 0 ? id : -id );
            try {
               bitem.delete( op );
            } finally {
               bitem.close();
            }
         }
         catch( OperationBlockingError ex ) {
            // The wrapped error carries the id as given, which may be negative, and the account
            // id.
            OperationBlockingError newEx = new UnableToDeleteIdOnAccountError( op, id, getZimbraId() );
            newEx.initCause( ex );
            throw newEx;
         }
      }
   }

   /**
    * Factory method for the item object.
    *
    * @param itemId  Id of the item that one wants to manage.
    */
   public ZEBItem getBItem( int itemId )
   {
      // Items come from the shared resource manager; callers close them, as the loops above do in
      // finally.
      return BackupModule.getResourceManager().getBItem( this, itemId );
   }

   /**
    * Factory method for the account object.
    *
    * @param zimbraId  Id of the requested account.
    */
   public ZEBAccount getColleague( String zimbraId )
   {
      // The colleague is looked up under the same backup root as this account.
      return BackupModule.getResourceManager().getBAccountFromId( mBasePath, zimbraId );
   }


   /**
    * Closes the current account, saving its metadata and map on the backup filesystem.
    */
   public void close() throws OperationBlockingError
   {
      // Only flushes; cached state and date stay as they are.
      flush();
   }

   public String getPath()
   {
      return mPath;
   }
   public String getBasePath()
   {
      return mBasePath;
   }
   public static String getPath( String path, String zimbraId )
   {
      // Example: ("backup", "abc") gives <working dir>/backup/accounts/abc; "/" is used as
      // separator on every platform.
      path = new File( path ).getAbsolutePath();
      return path + "/accounts/" + zimbraId;
   }

   public void assertState() throws OperationBlockingError
   {
      // Lazy load: the first call reads the state for mDate and later calls reuse it until setDate
      // clears it.
      if ( mCurrentState == null ) {
         mCurrentState = mMetadata.getState( mDate );
         // Throws when no state exists for the date, so every getter that reads mCurrentState
         // fails the same way.
         if ( mCurrentState == null )
            throw new InvalidOperationOnMetadataError( getPath() );
      }
   }

   public ZEBackupMetadata getMetadata()
   {
      return mMetadata;
   }

   public String getAttribute( String key ) throws OperationBlockingError
   {
      // A missing "attrs" object or key is caught as JSONException and returns null.
      assertState();
      try {
         JSONObject accountInfo = mCurrentState.getJSONObject( "attrs" );
         return accountInfo.getString( key );
      } catch( JSONException ex ) {
         return null;
      }
   }

   public String[] getAttributeArray( String key ) throws OperationBlockingError
   {
      // Always returns an array: a JSON array is converted, a scalar becomes one element and a
      // missing key an empty array. Example: "objectClass": "zimbraAccount" gives
      // ["zimbraAccount"]. JSON errors become OperationBlockingError.
      assertState();
      try {
         JSONObject accountInfo = mCurrentState.getJSONObject( "attrs" );
         if ( accountInfo.has( key ) ) {
            Object obj = accountInfo.get( key );
            if ( obj instanceof JSONArray ) {
               JSONArray jsonArray = accountInfo.getJSONArray( key );
               return JsonUtils.jsonArrayToArray( jsonArray );
            } else {
               String[] list = new String[1];
               list[0] = accountInfo.getString( key );
               return list;
            }
         }
      } catch( JSONException ex ) {
         OperationBlockingError newEx = new OperationBlockingError();
         newEx.initCause( ex );
         throw newEx;
      }
      return new String[ 0 ];
   }

   public boolean hasAlias( String mail ) throws OperationBlockingError
   {
      // Exact, case-sensitive match against the delivery address, then against each alias.
      String accountMail = getAttribute( ProvisioningImp.A_zimbraMailDeliveryAddress );
      if ( accountMail != null && accountMail.equals( mail ) )
         return true;

      String[] aliasList = getAttributeArray( ProvisioningImp.A_zimbraMailAlias );
      if ( aliasList != null ) {
         for( int n = 0; n < aliasList.length; n++ ) {
            String alias = aliasList[n];
            if ( alias.equals( mail ) ) {
               return true;
            }
         }
      }
      return false;
   }

   public boolean stateIsBefore( Date cdate ) throws OperationBlockingError
   {
      // No state gives false rather than an exception.
      if ( ! hasState() )
         return false;
      assertState();

      try {
         // A non-zero end_date is preferred; otherwise start_date is used, and a missing
         // start_date becomes OperationBlockingError. Example: end_date 0 and start before cdate
         // gives true.
         long endDateMs = mCurrentState.optLong( "end_date", 0 );
         if ( endDateMs != 0 ) {
            Date endDate = new Date( endDateMs );
            return endDate.before( cdate );
         }

         long startDateMs = mCurrentState.getLong( "start_date" );
         Date startDate = new Date( startDateMs );
         return startDate.before( cdate );
      } catch( JSONException ex ) {
         OperationBlockingError newEx = new OperationBlockingError();
         newEx.initCause( ex );
         throw newEx;
      }
   }

   public boolean stateIsAfter( Date cdate ) throws OperationBlockingError
   {
      if ( ! hasState() )
         return false;
      assertState();

      try {
         // Only start_date is compared here, unlike stateIsBefore.
         long startDateMs = mCurrentState.getLong( "start_date" );
         Date startDate = new Date( startDateMs );
         return startDate.after( cdate );
      } catch( JSONException ex ) {
         OperationBlockingError newEx = new OperationBlockingError();
         newEx.initCause( ex );
         throw newEx;
      }
   }

   public int getLastSequence() throws OperationBlockingError
   {
      try {
         // Stat field "sequence" defaults to "0"; a non-numeric value also gives 0.
         return Integer.valueOf( mMetadata.getStatField( "sequence", "0" ) );
      }
      catch( java.lang.NumberFormatException ex ) {
         return 0;
      }
   }

   public void setLastSequence( int sequence ) throws OperationBlockingError
   {
      // Stored as a decimal string in the stat fields, not in any state.
      mMetadata.setStatField( "sequence", Integer.valueOf( sequence ).toString() );
   }

   public String getDomainName() throws OperationBlockingError
   {
      String mailName = getMailName();
      // Everything after the first '@'; without '@', indexOf gives -1 and substring(0) returns the
      // whole string, for example the zimbra id when getMailName falls back to it.
      return mailName.substring( mailName.indexOf( '@' ) + 1 );
   }

   public String getMailName() throws OperationBlockingError
   {
      assertState();

      // With several delivery addresses, prefer the one matching the uid.
      String[] mailnames = getAttributeArray( ProvisioningImp.A_zimbraMailDeliveryAddress );
      // With several delivery addresses, the first one that starts with uid plus '@', compared
      // case-insensitively, wins. Example: uid "Ann" and ["x@d", "ann@d"] give "ann@d"; with no
      // match the zimbra id is returned.
      if ( mailnames.length > 1 ) {
         String uid = null;
         uid = getAttribute( "uid" ).toLowerCase() + "@";

         for( String mailname : mailnames ) {
            if ( mailname.toLowerCase().startsWith( uid ) ) {
               return mailname;
            }
         }
      } else {
         if ( mailnames.length == 1 )
            return mailnames[0];
      }
      // Also reached when no delivery address is stored.
      return getZimbraId();
   }
   public String getZimbraId()
   {
      return mZimbraId;
   }

   public long getMailboxId() throws OperationBlockingError
   {
      assertState();

      try {
         // States written by delete() hold no "mid", so reading it there gives
         // MissingMidAttributeError.
         return mCurrentState.getLong( "mid" );
      } catch ( JSONException ex ) {
         throw new MissingMidAttributeError();
      }
   }
   // The flush method will save the metadata on the filesystem
   private void flush() throws OperationBlockingError
   {
      // Each part is flushed only if present: metadata is absent after dropUnusedStates, and the
      // map is absent until getMap.
      if ( mMetadata != null )
         mMetadata.flush();
      if ( mMap != null )
         mMap.flush();
   }

   private static JSONObject dumpAccountMetadata( Account account )
   {
      Map<String, Object> attrMap = account.getAttrs( false );
      // Leaving out the last logon time keeps a login alone from making synchronize record a new
      // state.
      attrMap.remove( ProvisioningImp.A_zimbraLastLogonTimestamp );
      return new JSONObject( attrMap );
   }

   private static JSONArray dumpAccountIdentities( Account account ) throws ZimbraException
   {
      JSONArray array = new JSONArray();
      // One JSON object per identity, built from its own attributes.
      for ( Identity identity : account.getAllIdentities() ) {
         Map<String, Object> attrMap = identity.getAttrs( false );
         array.put( new JSONObject( attrMap ) );
      }
      return array;
   }

   private static JSONArray dumpAccountSignatures( Account account ) throws ZimbraException
   {
      JSONArray array = new JSONArray();
      // One JSON object per signature; the stored ids are what restoreAccountInfo maps to new ids.
      for ( Signature signature : account.getAllSignatures() ) {
         Map<String, Object> attrMap = signature.getAttrs( false );
         array.put( new JSONObject( attrMap ) );
      }
      return array;
   }

   private static JSONArray dumpAccountDatasources( Account account ) throws ZimbraException
   {
      JSONArray array = new JSONArray();
      // Stored attributes include the encrypted password and folder id that restoreDataSources
      // later decrypts and resolves.
      for ( DataSource datasource : account.getAllDataSources() ) {
         Map<String, Object> attrMap = datasource.getAttrs( false );
         array.put( new JSONObject( attrMap ) );
      }
      return array;
   }

   private JSONObject dumpAccountConfig(ZEScanOperation op, Account account, Mailbox mbox) {
      // The AccountConfig dump of the mailbox is stored under "accountConfig" and compared on the
      // next scan.
      AccountConfig accountConfig = new AccountConfig(mbox);
      return accountConfig.dumpJSON();
   }

   private static JSONObject dumpAccountChat(Provisioning provisioning, ZEBackupOperation op, Account account)  {
      // Any Throwable is caught so chat never stops an account backup; the fallback is an object
      // with an empty "relationships" array.
      try {
         return op.getChatBackupHelper().dumpToJson(account);
      } catch (Throwable ex) {
         ZELog.backup.warn("Error in backing up account's chat: " + ex.getMessage());
      }

      return new JSONObject().put("relationships", new JSONArray());
   }

   private static JSONArray dumpAccountGroups( Account account ) throws ZimbraException
   {
      JSONArray array = new JSONArray();
      // For each list, one entry per member alias and one for the primary name. Example: account
      // a@d with alias b@d, both in list L, gives two entries.
      java.util.List<DistributionList> dlistList = account.getDistributionLists( true, null );
      for ( DistributionList distributionList : dlistList ) {
         Set<String> members = distributionList.getAllMembersSet();
         for ( String alias : account.getMailAlias() ) {
            if ( members.contains( alias ) ) {
               JSONObject obj = new JSONObject();
               obj.put( "address", alias );
               obj.put( "groupName", distributionList.getName() );
               array.put( obj );
            }
         }
         if ( members.contains( account.getName() ) ) {
            JSONObject obj = new JSONObject();
            obj.put( "address", account.getName() );
            obj.put( "groupName", distributionList.getName() );
            array.put( obj );
         }
      }
      return array;
   }

   public Date getFirstDate() throws ZxError, JSONException
   {
      // Delegates to the metadata; the chosen date plays no part.
      return getMetadata().getFirstDate();
   }
   public Date getLastDate() throws ZxError, JSONException
   {
      // Delegates to the metadata, like getFirstDate.
      return getMetadata().getLastDate();
   }

   public boolean isExternalAccount() throws OperationBlockingError
   {
      // Same pattern as isSystemResource, reading zimbraIsExternalVirtualAccount; no state or any
      // error gives false.
      if (hasState()) {
         assertState();
         try {
            JSONObject jsonAttrs = mCurrentState.getJSONObject("attrs");
            return jsonAttrs.optBoolean("zimbraIsExternalVirtualAccount", false);
         } catch (Exception ex) {
            ;
         }
      }
      return false;
   }

   public void dropUnusedStates() throws OperationBlockingError {
      // Loads the current state first so getters keep working on the cache after the metadata is
      // released; afterwards close does not flush metadata and a date change throws.
      assertState();
      mMetadata = null;
   }
}
