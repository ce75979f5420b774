/*
 * Verifies a restore by comparing an account's backup with the live mailbox it was restored into,
 * recording every mismatch as an anomaly instead of stopping at the first one. exec fills two
 * id-keyed maps, one from the legacy backup store for the backup id and one from the read-only
 * Zimbra store for the target account, counting items in each as it goes. It then translates each
 * backup id through the account's backup id map and compares the pair. MIME items are compared by
 * calendar parts and content digest; other items are compared by their metadata states. Items left
 * only on the restore side must end in a tag state. All checks report to a shared exception
 * receiver, which the notification factories and the public accessors read.
 */
package com.jalretia.backup.v2.restore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.ZEBackupMap;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupStatistics;
import com.jalretia.backup.v2.BackupStoreLockManager;
import com.jalretia.backup.v2.ItemMetadataVisitor;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.SpaceThresholdProvider;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStore;
import com.jalretia.backup.v2.legacybackupstore.LimitedMetadataReader;
import com.jalretia.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.backup.v2.zimbrastore.ZimbraStoreReadOnly;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.calendar.Calendar;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.mobile.v2.engine.mime.MimeCalendarExtractor;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.BackupStoreExceptionReceiverImpl;
import com.jalretia.op.backup.GenericOperationStopperFactory;
import com.jalretia.op.backup.visitors.CountItemsVisitor;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.utils.ExceptionReceiver;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.ZimbraVersion;

public class CheckRestoreOperation extends BaseOperation
{
  /**
   * Name under which the operation is registered and reported.
   */
  public static final String OPERATION_NAME = "doCheckRestore";
  /**
   * Feedback provider supplied by the caller and returned unchanged by getFeedbackProvider.
   */
  private final FeedbackProviderImpl mFeedbackProvider;
  /**
   * Stopper built in the constructor from this operation's own id, so stop requests are keyed to
   * this run.
   */
  private final GenericOperationStopper mOperationStopper;
  /**
   * Progress text passed unchanged to both notification builder factories.
   */
  public static final String sProgressTemplate =
                                 " -- \n Scanning account: ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n"
                               + " Scanning item:    ${0,numCheckedItems}\n"
                               + " Last account:     ${,lastAccount}\n"
                               + " Checked digest:   ${0,numCheckedDigests}\n"
                               + " Anomalies:        ${0,errors}";

  /**
   * Collects every anomaly found by the checks; exec, the notification factories and the public
   * accessors all share this one receiver.
   */
  private ExceptionReceiver mExceptions;
  private BackupProperties  mBackupProperties;
  private LegacyBackupStore mBackupStore;
  private ZimbraStoreReadOnly mZimbraStore;
  /**
   * Source identity in the backup, used both to read the backup store and as the source side of
   * the id map lookup.
   */
  private ZimbraId          mBackupId;
  /**
   * Target account whose live items form the restore side of the comparison.
   */
  private ZimbraId          mZimbraId;

  /**
   * Per-run values are supplied by the assisted factory and the rest by injection; the constructor
   * needs no ordering beyond the super call.
   */
  @Inject
  public CheckRestoreOperation(
      @Assisted ZEPAPIContext context,
      @Assisted ZxVFS zxVFS,
      @Assisted String backupId,
      @Assisted Account zimbraId,
      @Assisted FeedbackProviderImpl feedbackProvider,
      BackupProperties backupProperties,
      ZimbraStoreReadOnly zimbraStore,
      SpaceThresholdProvider spaceThresholdProvider,
      ConfigAccessor configAccessor,
      BackupStoreLockManager lockManager,
      LimitedMetadataReader metadataReader
                           ) throws JSONException, KeyNotFoundError
  {
    // Requester falls back to the literal "zimbra" when the context carries no authenticated
    // account, for example a system-originated run.
    super(new OperationInfo(new OperationId(),
                            OPERATION_NAME,
                            "Check Restore",
                            ModuleName.BACKUP,
                            true,
                            true,
                            context.getSet("notificationMails"),
                            context.getOrigin(),
                            context.getAuthAccount() == null? "zimbra" : context.getAuthAccount().getName(),
                            new OperationGroupSet(OperationGroup.COHERENCY),
                            true,
                            true
          )
    );

    mBackupProperties = backupProperties;
    // A new legacy store is built over the caller's virtual filesystem for each run rather than
    // being injected, so each operation reads through its own store instance.
    mBackupStore      = new LegacyBackupStore(zxVFS, spaceThresholdProvider, configAccessor, lockManager, metadataReader);
    mZimbraStore      = zimbraStore;
    mBackupId         = new ZimbraId(backupId);
    mZimbraId         = new ZimbraId(zimbraId.getId());
    mFeedbackProvider = feedbackProvider;
    // Built after super so that getOperationInfo() already holds the generated operation id.
    mOperationStopper = new GenericOperationStopperFactory().buildGenericOperationStopper(getOperationInfo().getId());
    mExceptions 	  = new BackupStoreExceptionReceiverImpl();
  }

  /**
   * Exports only the notification recipients, origin and requester; the backup id and target
   * account are not part of the exported parameters.
   */
  @Override
  @NotNull
  public Container exportParameters()
  {
    OperationInfo operationInfo = getOperationInfo();

    Container container = new ContainerImpl();
    container.putListString("additionalNotificationAddresses",operationInfo.getAdditionalNotificationAddresses());
    container.putString("origin",operationInfo.getOrigin());
    container.putString("requesterAddress",operationInfo.getRequesterAddress());

    return container;
  }

  @Override
  @NotNull
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Override
  @NotNull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  /**
   * Notifications built here never include sensitive data, because the last argument is fixed to
   * false.
   */
  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
  	return new CheckRestoreNotificationBuilderFactory(
  	    this,
  	    sProgressTemplate,
  	    mExceptions,
  	    severityLevel,
  	    false
        );
  }

  /**
   * Feedback notifications always use DEBUG severity, and the caller decides whether sensitive
   * data is included.
   */
  @Override
  @NotNull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new CheckRestoreNotificationBuilderFactory(
        this,
        sProgressTemplate,
        mExceptions,
        SeverityLevel.DEBUG,
        includeSensitiveData
    );
  }

  /**
   * Records a blocking error when the condition is false but does not throw, so exec keeps going
   * and collects every anomaly in a single pass.
   */
  private void checkTrue(String errorMessage,boolean condition)
  {
    if( !condition )
    {
      mExceptions.receiveException(new OperationBlockingError(new Exception(errorMessage)));
    }
  }

  /**
   * Used after a nested check that has already recorded its own error; when the condition is false
   * it only calls throwLastException and adds no message of its own.
   */
  private void checkTrue(boolean condition) throws OperationBlockingError
  {
    if( !condition )
    {
      throwLastException();
    }
  }

  /**
   * Compares with a.equals(b), so the first argument must not be null; a mismatch is recorded and
   * execution continues.
   */
  private void checkEquals(String errorMessage, Object a,Object b)
  {
    if(!a.equals(b))
    {
      mExceptions.receiveException(new OperationBlockingError(new Exception(errorMessage)));
    }
  }

  /**
   * Recursive comparison of two encoded metadata strings. It reports the first difference it finds
   * and returns false; it returns true when every non-ignored reference key matches.
   */
  public boolean checkMetadataEquals(String reference, String restore)
  {
    ZimbraMetadata referenceZimbraMetadata = new ZimbraMetadata(reference);
    ZimbraMetadata restoreZimbraMetadata = new ZimbraMetadata(restore);
    Map<String, Object> refMap = referenceZimbraMetadata.getMap();
    Map<String, Object> resMap = restoreZimbraMetadata.getMap();
    if( refMap.size() > resMap.size())
    {
      // This strips the keys that also exist on the restore side from the reference map's key set,
      // leaving only the missing ones. For example, reference keys {a,b,c} against restore keys
      // {a,b} yield "missing keys : [c]". The reference map is changed in place but is not used
      // again afterwards.
      refMap.keySet().removeAll(resMap.keySet());
      mExceptions.receiveException(new OperationBlockingError(new Exception("missing keys : " + Arrays.toString(refMap.keySet().toArray()))));
      return false;
    }
    // Only the reference keys are walked, so extra keys that exist only on the restore side never
    // cause a failure.
    for(String key: refMap.keySet())
    {
      // These keys are skipped entirely, so differences in them are allowed between the backup and
      // the restored item.
      if(key.equals("dt") ||
         key.equals("modc") ||
         key.equals("modm") ||
         key.equals("id") ||
         key.equals("dc") ||
         key.equals("pid") ||
         key.equals("imap") ||
         key.equals("mseq") ||
         key.equals("unxt") ||
         key.equals("sz") ||
         key.equals("fid") ||
         key.equals("mid") ||
         key.equals("fg")
      ){
        // Specific check to exclude case
      }
      else if ( key.matches("inv[0-9]*")
              || key.contains("tzm") 
              || key.contains("ais")
      ) {
        // Values under invite-like keys (inv followed by digits) and keys containing tzm or ais
        // are nested maps; each one is encoded back to a string and compared recursively with the
        // same exclusions.
        if( !checkMetadataEquals(Utils.encode((Map)refMap.get(key)),Utils.encode((Map)resMap.get(key))) ) { return false; }
      }
      else if ( key.equals("meta") )
      {
        // The "meta" value is itself an encoded metadata string and is compared recursively.
        if( !checkMetadataEquals((String)refMap.get(key),(String)resMap.get(key)) ) { return false; }
      }
      else if( !refMap.get(key).equals(resMap.get(key)) )
      {
        // A plain value mismatch is reported with the key name only, and the comparison stops
        // there.
        mExceptions.receiveException(new OperationBlockingError(new Exception("Key failed : "+key+" - ")));
        return false;
      }
    }
    return true;
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // A dedicated log context is opened for the run; the finally block ends it on every exit path.
    CurrentLogContext.begin().setDedicatedLog(true).freeze();
    try
    {
      Map<Integer, Object>       referenceMimeMap    = new HashMap<>();
      Map<Integer, Object>       restoreMimeMap      = new HashMap<>();
      // Each side is a chain: the outer visitor stores items by id through a MapItemVisitor, and
      // its CountItemsVisitor child, attached below, counts the same items into that side's
      // statistics.
      ItemMetadataVisitor        itemReferenceVisitor    = new ItemMetadataVisitor(new MapItemVisitor(referenceMimeMap), new FilterPassAll());
      ItemMetadataVisitor        itemRestoreVisitor      = new ItemMetadataVisitor(new MapItemVisitor(restoreMimeMap), new FilterPassAll());
      BackupStatistics           statisticsReference = new BackupStatistics();
      BackupStatistics           statisticsRestore = new BackupStatistics();
      CountItemsVisitor          countItemsVisitorReference = new CountItemsVisitor(statisticsReference);
      itemReferenceVisitor.setChild(countItemsVisitorReference);
      CountItemsVisitor          countItemsVisitorRestore = new CountItemsVisitor(statisticsRestore);
      itemRestoreVisitor.setChild(countItemsVisitorRestore);

      // Read all item and and store in the map
      mBackupStore.visitItems(itemReferenceVisitor, mExceptions, new AllDatesSelector(), new FilterPassAll<Metadata>(), mBackupId);
      // The two sides are read with the same date selector and pass-all filter, so both maps cover
      // every item of their identity.
      mZimbraStore.visitItems(itemRestoreVisitor, mExceptions, new AllDatesSelector(), new FilterPassAll<Metadata>(), mZimbraId);

      // Check global consistency

      checkTrue("No items to test", statisticsReference.getCountCheckedItems() > 0);

      // Se nel backup ho n oggetti nello store vose aver restorato almeno gli
      // stessi oggetti
      checkTrue("Not restored each items", statisticsReference.getCountCheckedItems() <= statisticsRestore.getCountCheckedItems());

      // Backup to restore consistency
      ZEBlobDigest referenceDigest = new ZEBlobDigest();
      // One digest object per side is reused for every MIME item, and each calculate call hashes a
      // new stream.
      ZEBlobDigest restoreDigest = new ZEBlobDigest();
      // Maps backup item ids to the ids assigned during the restore for this account, read from
      // the backup path.
      ZEBackupMap mapAccount = new ZEBackupMap(mBackupProperties.getBackupPath(), mZimbraId.getId());
      for(Integer id : referenceMimeMap.keySet())
      {
        int id_mapped;
        // Backup items that have no mapping entry are skipped without any anomaly being recorded.
        if(!mapAccount.has(mBackupId.getId(),id))
        {
          continue;
        }
        // Example: if backup item 300 was restored as item 412, referenceMimeMap key 300 is paired
        // with restoreMimeMap key 412.
        id_mapped = mapAccount.resolve(mBackupId.getId(),id);

        // Get the metadata
        Object referenceO = referenceMimeMap.get(id);
        // The item is removed rather than read, so that after this loop the restore map holds only
        // the items that match no backup item.
        Object restoreO   = restoreMimeMap.remove(id_mapped);
        // A mapped id with no restored item is recorded as "Item not restored", and the next item
        // is checked.
        if( restoreO == null ) { checkTrue("Item not restored", false); continue; }

        // Only when running on version 8.0.3 are MIME items with calendar parts exempt from
        // comparison; every other case takes the full comparison path.
        if( ZimbraVersion.current.is(8,0,3) && referenceO instanceof MimeMessage )
        {
          MimeMessage referenceMime = (MimeMessage)referenceO;
          MimeCalendarExtractor referenceCalendarExtractor = new MimeCalendarExtractor(referenceMime);
          if(referenceCalendarExtractor.hasCalendar())
          {
            // Calendar messages are not compared on this version
          }
          else
          {
            // The classes must match: a MIME item restored as metadata, or the reverse, is
            // recorded here, and the instanceof test below then picks the metadata path.
            checkEquals("Wrong class for item", referenceO.getClass(), restoreO.getClass());
            if (referenceO instanceof MimeMessage && restoreO instanceof MimeMessage) {
              // Controllo i mime
              referenceMime = (MimeMessage) referenceO;
              MimeMessage restoreMime = (MimeMessage) restoreO;

              checkTrue("null mime message", referenceMime != null);
              checkTrue("null mime message", restoreMime != null);

              referenceCalendarExtractor = new MimeCalendarExtractor(referenceMime);
              MimeCalendarExtractor restoreCalendarExtractor = new MimeCalendarExtractor(restoreMime);

              // Both sides must agree on whether a calendar part is present before the calendars
              // themselves are compared.
              checkEquals("Wrong calendar in mime", referenceCalendarExtractor.hasCalendar(), restoreCalendarExtractor.hasCalendar());
              if (referenceCalendarExtractor.hasCalendar()) {
                // Controllare il contenuto del calendario
                List<Calendar> referenceCals = referenceCalendarExtractor.getCalendars();
                List<Calendar> restoreCals = restoreCalendarExtractor.getCalendars();
                checkEquals("wrong calendars count", referenceCals.size(), restoreCals.size());
                // Calendars are compared by position, so matching ones listed in a different order
                // are reported as mismatches.
                for (int i = 0; i < referenceCals.size(); i++) {
                  checkEquals("wrong calendar", referenceCals.get(i), restoreCals.get(i));
                }
              }
              // The digest covers the decoded message body stream, so it is the content rather
              // than the headers that must match.
              referenceDigest.calculate(referenceMime.getInputStream());
              restoreDigest.calculate(restoreMime.getInputStream());
              checkEquals("wrong digest", referenceDigest, restoreDigest);
            } else {
              Metadata referenceMetadata = (Metadata) referenceO;
              Metadata restoreMetadata = (Metadata) restoreO;

              // Check the states
              checkEquals("Wrong number of states", referenceMetadata.getStates().size(), restoreMetadata.getStates().size());
              // The loop is bounded by both state counts, so a count mismatch recorded above still
              // allows the common prefix of states to be compared.
              for (int i = 0; i < referenceMetadata.getStates().size() && i < restoreMetadata.getStates().size(); i++) {
                MetadataState referenceState = referenceMetadata.getStates().get(i);
                MetadataState restoreState = restoreMetadata.getStates().get(i);
                Iterator<Map.Entry<String, Object>> referenceIt = referenceState.getContainer().iterator();
                Iterator<Map.Entry<String, Object>> restoreIt = restoreState.getContainer().iterator();
                // Entries are compared in iteration order, so both containers must list their keys
                // in the same sequence for the key check to pass.
                while (referenceIt.hasNext() && restoreIt.hasNext()) {
                  Map.Entry<String, Object> referenceEntry = referenceIt.next();
                  Map.Entry<String, Object> restoreEntry = restoreIt.next();
                  checkEquals("Wrong key", referenceEntry.getKey(), restoreEntry.getKey());
                  if (referenceEntry.getKey().equals("start_date")) {
                    //TODO find a way to check start_date
                  } else if (referenceEntry.getKey().equals("metadata")) {
                    // checkMetadataEquals has already recorded the detailed error; this call only
                    // reacts to the false result.
                    checkTrue(checkMetadataEquals((String) referenceEntry.getValue(), (String) restoreEntry.getValue()));
                  } else {
                    checkEquals("Key failed : " + referenceEntry.getKey(), referenceEntry.getValue(), restoreEntry.getValue());
                  }
                }
                // Leftover reference keys are detected here; leftover keys on the restore side are
                // not checked.
                checkTrue("Wrong number of keys", !referenceIt.hasNext());
              }
            }
          }
        }
        else
        {
          // The same comparison as the branch above, used for every item outside the
          // version-specific case.
          checkEquals("Wrong class for item", referenceO.getClass(), restoreO.getClass());
          if( referenceO instanceof MimeMessage && restoreO instanceof MimeMessage )
          {
            // Controllo i mime
            MimeMessage referenceMime = (MimeMessage) referenceO;
            MimeMessage restoreMime = (MimeMessage) restoreO;

            checkTrue("null mime message", referenceMime != null);
            checkTrue("null mime message", restoreMime != null);

            MimeCalendarExtractor referenceCalendarExtractor = new MimeCalendarExtractor(referenceMime);
            MimeCalendarExtractor restoreCalendarExtractor = new MimeCalendarExtractor(restoreMime);

            // Both sides must agree on whether a calendar part is present before the calendars
            // themselves are compared.
            checkEquals("Wrong calendar in mime", referenceCalendarExtractor.hasCalendar(), restoreCalendarExtractor.hasCalendar());
            if( referenceCalendarExtractor.hasCalendar() )
            {
              // Controllare il contenuto del calendario
              List<Calendar> referenceCals = referenceCalendarExtractor.getCalendars();
              List<Calendar> restoreCals   = restoreCalendarExtractor.getCalendars();
              checkEquals("wrong calendars count", referenceCals.size(), restoreCals.size());
              // Calendars are compared by position, so matching ones listed in a different order
              // are reported as mismatches.
              for( int i=0; i<referenceCals.size(); i++ ){
                checkEquals("wrong calendar", referenceCals.get(i),restoreCals.get(i));
              }
            }
            // The digest compares the decoded content streams of the two messages.
            referenceDigest.calculate(referenceMime.getInputStream());
            restoreDigest.calculate(restoreMime.getInputStream());
            checkEquals("wrong digest", referenceDigest,restoreDigest);
          }
          else
          {
            Metadata referenceMetadata = (Metadata)referenceO;
            Metadata restoreMetadata = (Metadata)restoreO;

            // Check the states
            checkEquals("Wrong number of states", referenceMetadata.getStates().size(), restoreMetadata.getStates().size());
            // The loop is bounded by both state counts, so differing counts still allow the common
            // states to be compared.
            for(int i=0; i<referenceMetadata.getStates().size() && i<restoreMetadata.getStates().size(); i++){
              MetadataState referenceState = referenceMetadata.getStates().get(i);
              MetadataState restoreState = restoreMetadata.getStates().get(i);
              Iterator<Map.Entry<String, Object>> referenceIt = referenceState.getContainer().iterator();
              Iterator<Map.Entry<String, Object>> restoreIt   = restoreState.getContainer().iterator();
              // Entries are walked in parallel by position, and each pair must have the same key.
              while(referenceIt.hasNext() && restoreIt.hasNext())
              {
                Map.Entry<String, Object> referenceEntry = referenceIt.next();
                Map.Entry<String, Object> restoreEntry = restoreIt.next();
                checkEquals("Wrong key",referenceEntry.getKey(), restoreEntry.getKey());
                if (referenceEntry.getKey().equals("start_date"))
                {
                  //TODO find a way to check start_date
                }
                else if(referenceEntry.getKey().equals("metadata"))
                {
                  // The nested metadata comparison records its own error, and the false result is
                  // passed on to checkTrue.
                  checkTrue(checkMetadataEquals((String) referenceEntry.getValue(),(String) restoreEntry.getValue()));
                }
                else
                {
                  checkEquals("Key failed : " + referenceEntry.getKey(), referenceEntry.getValue(), restoreEntry.getValue());
                }
              }
              // Only the reference side is checked for extra keys.
              checkTrue("Wrong number of keys", !referenceIt.hasNext());
            }
          }
        }
      }
      // Controlliamo su lo spazio di restore sia contenuto nello store di riferimento
      for(Integer id : restoreMimeMap.keySet())
      {
        // Items left only in the restore must end with a tag state
        Object o = restoreMimeMap.get(id);
        // Items found only in the restore are allowed only when they are metadata; their last
        // state must then be a tag, as checked below.
        checkTrue("Object should be a Metadata",(o instanceof Metadata));
        if( !(o instanceof Metadata) ) { continue; }
        Metadata metadata = (Metadata)o;
        // MapItemVisitor stores an item only when it has at least one state, so the last state can
        // be read here.
        MetadataState state = metadata.getStates().get(metadata.getStates().size()-1);
        checkEquals("State type should be TAG", "tag", state.getContainer().getString("type"));
      }

    }
    catch(MessagingException e)
    {
      // Message parse failures are recorded as anomalies instead of being propagated, so exec ends
      // normally.
      mExceptions.receiveException(e);
    }
    catch(IOException e)
    {
      // Stream read failures during the digest calculation are recorded the same way.
      mExceptions.receiveException(e);
    }
    finally {
      CurrentLogContext.end();
    }
  }

  /**
   * Returns every anomaly collected by the receiver during exec.
   */
  public List<Throwable> getExceptionList()
  {
    return mExceptions.getExceptionList();
  }

  /**
   * Only calls getLastException on the receiver and returns nothing.
   */
  public void throwLastException() throws OperationBlockingError
  {
    mExceptions.getLastException();
  }

  /**
   * True when any anomaly or caught exception has been recorded.
   */
  public boolean hasExceptions()
  {
    return mExceptions.hasExceptions();
  }
}
