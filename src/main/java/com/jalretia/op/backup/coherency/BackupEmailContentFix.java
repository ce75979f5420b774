/*
 * Repairs the content references of a backup item whose stored states point at content that is
 * missing, and is used for messages and chats. Each state is checked through the supplied content
 * accessor factory, and only the last state, when it is not deleted, can be fetched again from
 * Zimbra through the shared fetch visitor. States that cannot be recovered are dropped when at
 * least one state survives. When none would survive, each state instead gets a generated
 * placeholder message, written to the default backup store, that describes the item and this
 * coherency operation. New digests are collected in a set that getNewDigests returns until the
 * next resolve call.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.legacybackupstore.FetchZimbraContentVisitor;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.modules.backup.v2.DirectContentAccessor;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationManager;

import io.netty.util.concurrent.Future;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.ZimbraVersion;

public class BackupEmailContentFix implements BackupItemContentFix
{
  private final BackupStoreReadOnlyAccessor       mZimbraAccessor;
  private final FetchZimbraContentVisitor         mFetchZimbraContentVisitor;
  private final OperationInfo                     mOperationInfo;
  private final OperationManager                  mOperationManager;
  private final LegacyBackupStoreProvider         mBackupStoreProvider;
  private final EmptyExceptionReceiver            mLogExceptionReceiver;
  private final MostRecentDateSelector            mMostRecentDateSelector;
  private final MetadataStatesCleaner             mMetadataStatesCleaner;

  /**
   * Digests created by the latest resolve call; it starts as an empty immutable set and is
   * replaced by a fresh set at every call, so callers must read it before the next call.
   */
  private Set<String> mDigests;

  @Inject
  public BackupEmailContentFix(
    @Assisted BackupStoreReadOnlyAccessor zimbraAccessor,
    @Assisted FetchZimbraContentVisitor fetchZimbraContentVisitor,
    @Assisted OperationInfo operationInfo,
    OperationManager operationManager,
    LegacyBackupStoreProvider backupStoreProvider,
    EmptyExceptionReceiver logExceptionReceiver,
    MostRecentDateSelector mostRecentDateSelector,
    MetadataStatesCleaner metadataStatesCleaner)
  {
    mZimbraAccessor = zimbraAccessor;
    mFetchZimbraContentVisitor = fetchZimbraContentVisitor;
    mOperationInfo = operationInfo;
    mOperationManager = operationManager;
    mBackupStoreProvider = backupStoreProvider;
    mLogExceptionReceiver = logExceptionReceiver;
    mMostRecentDateSelector = mostRecentDateSelector;
    mMetadataStatesCleaner = metadataStatesCleaner;
    mDigests = Collections.<String>emptySet();
  }

  @Override
  public boolean resolveContentIssuesInMetadata(
    final BackupItem entry,
    ContentAccessorFactory contentAccessorFactory)
  {
    mDigests = new HashSet<String>();
    boolean fixed = false;
    Metadata metadata = entry.getMetadata();
    List<MetadataState> states = metadata.getStates();
    ListIterator<MetadataState> iterator = states.listIterator();
    // Positions, in the original list, of states whose content is neither available nor
    // recoverable.
    Set<Integer> toRemove = new HashSet<Integer>();
    while (iterator.hasNext())
    {
      MetadataState state = iterator.next();
      Optional<ContentAccessor> optContentAccessor = contentAccessorFactory.get(state);
      if (optContentAccessor.hasValue())
      {
        ContentAccessor contentAccessor = optContentAccessor.getValue();
        // A state whose digest exists and is present in storage needs no fix and is kept
        // unchanged.
        if (contentAccessor.hasDigest() && DirectContentAccessor.isDigestAvailable(contentAccessor))
        {
          continue;
        }
      }

      // A state with missing content that is not the last one, or that is deleted, falls through
      // and is marked for removal.
      if (iterator.hasNext() || state.isDeleted())
      {
        // Only the last, non-deleted state can be fetched again from Zimbra
      }
      else
      {
        // The visit fills the shared visitor, so hasDigest and getDigest must be read right after
        // it; the lookup uses the most-recent-date selector.
        mZimbraAccessor.visitItemById(mFetchZimbraContentVisitor, mLogExceptionReceiver, mMostRecentDateSelector, entry.getId());
        if (mFetchZimbraContentVisitor.hasDigest())
        {
          String digest = mFetchZimbraContentVisitor.getDigest();
          // The fetched digest replaces the old one, and the state returned by replaceDigest is
          // stored back into the list in place.
          iterator.set(state.replaceDigest(digest));
          mDigests.add(digest);
          ZELog.backup.warn("Fixing state " + iterator.nextIndex() + " adding new digest in " + entry.getId().toString());
          fixed = true;
          continue;
        }
      }
      // After next, previousIndex is the current state's position, so this records that position;
      // fixed is set now even though the removal waits for the second pass.
      toRemove.add(iterator.previousIndex());
      fixed = true;
    }

    // Removal happens only when some states survive; if every state is marked, the placeholder
    // branch below runs instead.
    if (!toRemove.isEmpty() && toRemove.size() < states.size())
    {
      iterator = states.listIterator();
      int countRemoved = 0;
      while (iterator.hasNext())
      {
        iterator.next();
        // previousIndex counts positions in the shrinking list, so adding the number already
        // removed maps it back to the original position. For example, with marks {0, 2} in four
        // states, the first element (0+0) is removed, the next (0+1=1) is kept, the next (1+1=2)
        // is removed and the last (1+2=3) is kept.
        if (toRemove.contains(iterator.previousIndex() + countRemoved))
        {
          ZELog.backup.warn("Removing state " + iterator.previousIndex() + " in " + entry.getId().toString());
          ++countRemoved;
          iterator.remove();
        }
      }
      // The remaining states are passed to the cleaner as item states, together with the item's
      // deleted flag.
      mMetadataStatesCleaner.fix(states, entry.isDeleted(), MetadataStatesCleaner.Type.Item);
      return true;
    }
    else if (!toRemove.isEmpty())
    {
      // Here every state was marked, so each one gets its own placeholder, built from that state's
      // metadata and written to the store.
      iterator = states.listIterator();
      while(iterator.hasNext())
      {
        MetadataState state = iterator.next();
        String digest = buildContentNotAvailableDigest(state);
        mDigests.add(digest);
        state.replaceDigest(digest);
      }
      return true;
    }
    else
    {
      return fixed;
    }
  }

  /**
   * Builds a readable placeholder message for a state whose content is lost, stores it in the
   * default backup store under its own digest and returns that digest. The text holds From, To,
   * Subject and Date headers and the value under f from the state's encoded metadata when present,
   * followed by a notice naming this operation and its start time.
   */
  private String buildContentNotAvailableDigest(MetadataState state)
  {
    StringBuilder sb = new StringBuilder();
    // Headers From: To: Subject: Date:
    // \n
    // Body
    // \n
    // missing content

    // From, To, Subject and Reception date
    if (state.getContainer().has("metadata"))
    {
      // The container's metadata string and its nested meta string are both decoded with
      // Utils.decode. Headers are added only for keys that are present, so a state without
      // metadata yields just the notice text.
      Map<String, Object> metadataMap = Utils.decode(state.getContainer().getString("metadata"));
      if (metadataMap.containsKey("meta"))
      {
        Map<String, Object> metaMap = Utils.decode((String)metadataMap.get("meta"));
        if (metaMap.containsKey("s"))
        {
          sb.append("From: ").append(metaMap.get("s")).append("\n");
        }
        if (metaMap.containsKey("t"))
        {
          sb.append("To: ").append(metaMap.get("t")).append("\n");
        }
        // Subject and date are read from the outer map, while sender and recipients come from the
        // nested meta map.
        if (metadataMap.containsKey("sbj"))
        {
          sb.append("Subject: ").append(metadataMap.get("sbj")).append("\n");
        }
        if (metadataMap.containsKey("dt"))
        {
          Calendar calendar = new GregorianCalendar();
          // dt is held in seconds and multiplied by 1000 to get milliseconds, so 1,500 becomes
          // 1,500,000 ms; the cast expects the decoded value to be a Long.
          calendar.setTimeInMillis((Long)metadataMap.get("dt") * 1000);
          calendar.setTimeZone(TimeZone.getDefault());
          sb.append("Date: ").append(calendar.getTime()).append("\n");
        }
        // A blank line separates the headers from the body text, as in a mail message.
        sb.append("\n");

        if (metaMap.containsKey("f"))
        {
          sb.append(metaMap.get("f")).append("\n");
        }
      }
    }

    Date operationTime = null;
    try
    {
      // Any failure while looking up the operation's start time is swallowed, leaving
      // operationTime null so that the Started on line is left out.
      long opTime = mOperationManager.getOperationById(mOperationInfo.getId()).getStartedTime();
      Calendar calendar = new GregorianCalendar();
      calendar.setTimeZone(TimeZone.getDefault());
      calendar.setTimeInMillis(opTime);
      operationTime = calendar.getTime();
    }
    catch (Throwable ignored) {}

    sb.append("\n").append("Original content not available\n")
      .append("This content was generated by CoherencyCheck operation ").append(mOperationInfo.getId()).append("\n");
    if (operationTime != null)
    {
      sb.append("Started on ").append(operationTime);
    }

    String messageContent = sb.toString();
    byte[] digestContent;
    try
    {
      // Every JVM must support UTF-8, so this exception is only rethrown unchecked.
      digestContent = messageContent.getBytes("utf-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    MessageDigest digest;
    try
    {
      // The algorithm follows the running Zimbra version: SHA-256 from version 8 on, SHA1 below
      // it.
      if (ZimbraVersion.current.isAtLeast(8))
      {
        digest = MessageDigest.getInstance("SHA-256");
      }
      else
      {
        digest = MessageDigest.getInstance("SHA1");
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e);
    }
    // Copying through a DigestOutputStream feeds every byte of the message to the digest.
    DigestOutputStream digestOutputStream = new DigestOutputStream(outputStream, digest);
    ByteArrayInputStream inputStream = new ByteArrayInputStream(digestContent);
    try
    {
      IOUtils.copy(inputStream, digestOutputStream);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      IOUtils.closeQuietly(inputStream);
      IOUtils.closeQuietly(digestOutputStream);
    }
    // The digest is read after both streams are closed, and the raw hash bytes are encoded with
    // filesystem-safe Base64 to give the digest name used for storage.
    byte[] digestBytes = digestOutputStream.getMessageDigest().digest();
    String digestString = Utils.encodeFSSafeBase64(digestBytes);


    BackupStoreAccessor backupStoreAccessor = mBackupStoreProvider.getDefaultStoreAccessor();
    // A fresh stream over the same bytes is needed because the first one has already been
    // consumed.
    inputStream = new ByteArrayInputStream(digestContent);
    Future<WriteInfo> future;
    try
    {
      // sync blocks until the write finishes. An interrupt, any other exception or an unsuccessful
      // future all surface as a RuntimeException, so a failed write aborts the whole resolve call.
      future = backupStoreAccessor.writeDigest(new DirectContentAccessor(digestString, inputStream)).sync();
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    if (!future.isSuccess())
    {
      throw new RuntimeException(future.cause());
    }

    return digestString;
  }

  @Override
  public Set<String> getNewDigests()
  {
    return mDigests;
  }
}
