/*
 * Writes a new Metadata into a legacy backup descriptor file. write reads the existing states
 * through an extractor using AllDatesSelector, while overwrite starts from an empty list. When the
 * sequence or failed items are set, an account_stat file beside the descriptor is rewritten first
 * and synchronously. Incoming states are then merged with the existing ones: runs of consecutive
 * equal states are collapsed, B-encoded meta values in existing states are decoded, and new states
 * equal to the last existing one are dropped. The last existing state is closed at the start of
 * the first differing new state, and the rest are appended. The result is written as a JSON array,
 * using writeNewFile when no states existed before.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.CachedMap;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MetadataStateImpl;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Container;
import com.jalretia.lib.Future;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.BCodec;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Utils;

/**
 * It insert new metadata on an existing backup_descriptor
 * and connect it to old one and manage eventually merge.
 * It also update the account_stat file.
 */
public class LegacyBackupStoreMetadataWriter<T> {

  /**
   * Built with AllDatesSelector so that every stored state is available for merging, not only the
   * most recent one.
   */
  private final        LegacyBackupStoreMetadataExtractor<T> mMetadataExtractor;
  private final        LegacyBackupStoreWriter                mWriter;
  private final        Directory                         mCurrentDirectory;
  private final        T                                 mId;
  /**
   * Receives errors reported while reading existing metadata; write does not inspect it.
   */
  private final EmptyExceptionReceiver   mExceptionReceiver;

  public LegacyBackupStoreMetadataWriter(
    T id,
    CachedMap<T, Metadata> cachedMetadataMap,
    File descriptor,
    LimitedMetadataReader limitedMetadataReader
  ) {
      mId = id;
    mMetadataExtractor = new LegacyBackupStoreMetadataExtractor<T>(
      id,
      cachedMetadataMap,
      descriptor,
      new AllDatesSelector(),
      limitedMetadataReader
    );
    // Targets the descriptor itself, while its parent directory is used to locate the account_stat
    // file.
    mWriter = new LegacyBackupStoreWriter(descriptor);
    mCurrentDirectory = descriptor.getParent();
    mExceptionReceiver = new EmptyExceptionReceiver();
  }

  public Future<WriteInfo, VfsError> overwrite(Metadata newMetadata) {
    // An empty current list makes writeStates treat the descriptor as new, so existing states are
    // neither read nor merged.
    return write(new ArrayList<MetadataState>(), newMetadata);
  }

  public Future<WriteInfo, VfsError> write(Metadata newMetadata)
  {
    List<MetadataState> currentMetadataStates;

    try
    {
      // If reading the existing metadata throws, a failed future is returned and nothing is
      // written, account_stat included.
      currentMetadataStates = mMetadataExtractor.getMetadata(mExceptionReceiver).getStates();
    }
    catch (Exception e)
    {
      final VfsPromise<WriteInfo> voidFuture = new VfsPromise<WriteInfo>();
      voidFuture.setFailure(e);
      return voidFuture;
    }

    return write(currentMetadataStates, newMetadata);
  }

  private Future<WriteInfo, VfsError> write(List<MetadataState> currentMetadataStates, Metadata newMetadata) {
    // account_stat is rewritten only when the sequence is positive or there are failed items. For
    // sequence 5 and failed items x,y it holds {"sequence":5, "failedItems":[x,y]}, with items
    // joined by their string form and no quoting.
    if (newMetadata.getSequence() > 0 || newMetadata.getFailedItems().size() > 0) {
      final File stat = mCurrentDirectory.resolveFile("account_stat");

      final String accountStat = "{\"sequence\":" +
        String.valueOf(newMetadata.getSequence()) +
        ", \"" + "failedItems" + "\"" +
        ":[" + StringUtils.join(newMetadata.getFailedItems(), ",") +
        "]}";

      try
      {
        final LegacyBackupStoreWriter legacyBackupStoreWriter =
          new LegacyBackupStoreWriter(stat);

        // syncAndGet waits for the stat write to finish, so a failure returns here before any
        // state is written.
        legacyBackupStoreWriter.write(accountStat.getBytes("UTF-8")).syncAndGet();
      }
      catch (Exception e)
      {
        final VfsPromise<WriteInfo> voidFuture = new VfsPromise<WriteInfo>();
        voidFuture.setFailure(e);
        return voidFuture;
      }
    }

    if (newMetadata.getStates().size() > 0) {
      return writeStates(
        currentMetadataStates,
        newMetadata.getStates()
      );
    }
    else {
      // With no new states, only account_stat may have changed, and a success with a zero
      // WriteInfoImpl is returned.
      return new VfsPromise<WriteInfo>().setSuccess(new WriteInfoImpl(0L));
    }
  }

  private Future<WriteInfo, VfsError> writeStates(List<MetadataState> currentStates, List<MetadataState> newStates)
  {
    boolean isNewFile = false;

    // Whether the file is new is decided from the states that existed before the merge.
    if (currentStates.isEmpty()) {
      isNewFile = true;
    }

    List<MetadataState> states;

    try
    {
      states = appendStates(currentStates, newStates);
    }
    catch (Exception e)
    {
      final VfsPromise<WriteInfo> writeInfoPromise = new VfsPromise<WriteInfo>();
      writeInfoPromise.setFailure(e);
      return writeInfoPromise;
    }

    final Iterator<MetadataState> stateIterator = states.iterator();
    final JSONArray jsonArray = new JSONArray();

    // appendStates returns an empty list when the new data adds nothing, in which case nothing is
    // written.
    if (states.isEmpty())
    {
      final VfsPromise<WriteInfo> writeInfoPromise = new VfsPromise<WriteInfo>();
      writeInfoPromise.setSuccess(new WriteInfoImpl(0L));
      return writeInfoPromise;
    }

    while (stateIterator.hasNext())
    {
      final MetadataState metadataState = stateIterator.next();

      // The last state in the written array always has its end date removed.
      if (!stateIterator.hasNext())
        metadataState.removeEndDate();

      final JSONObject jsonObject = new JSONObject(metadataState.getContainer());
      jsonArray.put(jsonObject);
    }

    try
    {
      // writeNewFile is used when no states existed before, and write otherwise.
      if (isNewFile)
        return mWriter.writeNewFile(jsonArray.toString().getBytes("UTF-8"));
      else
        return mWriter.write(jsonArray.toString().getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      final VfsPromise<WriteInfo> writeInfoPromise = new VfsPromise<WriteInfo>();
      writeInfoPromise.setSuccess(new WriteInfoImpl(0L));
      return writeInfoPromise;
    }
  }

  /**
   * Collapses each run of consecutive states that compare equal after ZEUtils stripping into the
   * run's first state, whose end_date becomes the last one's end. For example, A(1-2), A(2-5),
   * B(5) becomes A(1-5), B(5). Only neighbours are compared, so A, B, A keeps all three.
   */
  private List<MetadataState> removeDuplicatedStates(List<MetadataState> states)
  {
    ArrayList<MetadataState> returnList = new ArrayList<>();
    MetadataState                   previousState = null;
    int                             duplicated           = 0;

    for (MetadataState metadataState : states) {
      if (previousState == null) {
        previousState = metadataState;
        continue;
      }

      if (ZEUtils.getStrippedMetadataForComparison(previousState)
                 .equals(ZEUtils.getStrippedMetadataForComparison(metadataState)))
      {
        Container metadataStateContainer = previousState.getContainer();
        metadataStateContainer.putLong("end_date", metadataState.getEnd());
        previousState = new MetadataStateImpl(metadataStateContainer);
        ++duplicated;
        continue;
      }
      else
      {
        returnList.add(previousState);
      }

      previousState = metadataState;
    }

    returnList.add(previousState);

    if (duplicated > 0) {
      // The log reports how many states were folded into earlier ones.
      ZELog.backup.info(duplicated + " duplicated states removed in " + mId.toString() + ".");
    }

    return returnList;
  }

  /**
   * Returns the full list of states to write, or an empty list when nothing needs writing.
   * DecoderException from meta decoding propagates to writeStates, which turns it into a failed
   * future.
   */
  private List<MetadataState> appendStates(List<MetadataState> currentMetadataStates, List<MetadataState> states) throws DecoderException {
    // The count is taken before deduplication so that a change in the existing list can be
    // detected later.
    int                  originStatesCount = currentMetadataStates.size();
    MetadataState        lastExistingState;
    MetadataState        firstNewState;

    states = removeDuplicatedStates(states);

    if (currentMetadataStates.size() > 0) {
      currentMetadataStates = removeDuplicatedStates(currentMetadataStates);

      final ZxPair<Boolean, List<MetadataState>> currentMetadataDecoded = decodeCurrentMetadata(currentMetadataStates);

      currentMetadataStates = currentMetadataDecoded.second();

      lastExistingState              = currentMetadataStates.get(currentMetadataStates.size() - 1);
      firstNewState                  = states.get(0);

      // Nothing is written only if all four hold: the last existing state equals the single new
      // state, deduplication removed no existing state, and no meta was decoded. For example,
      // existing [A, B] with new [B] yields an empty list.
      if (!ZEUtils.getStrippedMetadataForComparison(lastExistingState)
                  .equals(ZEUtils.getStrippedMetadataForComparison(firstNewState)) ||
          originStatesCount != currentMetadataStates.size()                            ||
          currentMetadataDecoded.first() ||
          states.size() > 1)
      {
        // Drop new states matching the last existing one
        while (states.size() > 0)
        {
          // Leading new states equal to the last existing state are discarded. At the first
          // different one, the last existing state is replaced by a copy that keeps its start and
          // ends at that new state's start. For example, existing [A(1)] with new [A(3), B(7)]
          // gives [A(1-7), B(7)]. If every new state matches, the existing list is returned
          // without additions.
          if (!ZEUtils.getStrippedMetadataForComparison(lastExistingState)
                      .equals(ZEUtils.getStrippedMetadataForComparison(states.get(0))))
          {
            // Different state found, close the last old state
            currentMetadataStates.remove(currentMetadataStates.size() - 1);
            Container metadata = lastExistingState.getContainer();
            metadata.putLong("start_date", lastExistingState.getStart());
            metadata.putLong("end_date",   states.get(0).getStart());
            lastExistingState = new MetadataStateImpl(metadata);
            currentMetadataStates.add(lastExistingState);
            break;
          }

          firstNewState = states.remove(0);
        }
      }
      else
      {
        return Collections.emptyList();
      }
    }

    // Any new states left after the matching prefix was dropped are appended after the existing
    // ones.
    for (MetadataState state : states) {
      currentMetadataStates.add(state);
    }

    return currentMetadataStates;
  }

  /**
   * For each existing state whose metadata map has a meta value starting with "=?", decodes it
   * with BCodec as UTF-8 and writes the re-encoded map back through putString on the container
   * from getContainer. Returns the same list instance, paired with whether any value was decoded,
   * so a decoded state forces a rewrite.
   */
  private ZxPair<Boolean, List<MetadataState>> decodeCurrentMetadata(List<MetadataState> currentMetadataStates)
    throws DecoderException
  {

    boolean metadataDecoded = false;

    for(final Iterator<MetadataState> iterator = currentMetadataStates.iterator(); iterator.hasNext();)
    {
      final Container metadataContainer   = iterator.next().getContainer();

      if (metadataContainer.has("metadata"))
      {
        String metadataValue = metadataContainer.getString("metadata");

        final Map<String, Object> splittedString = Utils.decode(metadataValue);

        if(splittedString.containsKey("meta"))
        {
          String meta = (String)splittedString.get("meta");

          if (!StringUtils.isEmpty(meta) && meta.startsWith("=?"))
          {
            meta = new BCodec("utf-8").decode(meta);
            splittedString.put("meta", meta);
            metadataContainer.putString("metadata", Utils.encode(splittedString));

            metadataDecoded = true;
          }
        }
      }
    }

    return new ZxPair<Boolean, List<MetadataState>>(metadataDecoded, currentMetadataStates);
  }
}
