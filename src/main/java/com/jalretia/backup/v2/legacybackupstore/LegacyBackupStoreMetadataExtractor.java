/*
 * Loads one entry's backup metadata from a JSON array file, turning each element into a metadata
 * state. It can also read a companion stat file for a sequence number and failed item ids, and it
 * caches the full, unfiltered result in a shared map keyed by entry id. Each call then narrows the
 * states with the date selector and returns a new Metadata carrying the sequence and the failed
 * items. Read and parse failures are handed to the caller's exception receiver and yield empty
 * metadata instead of an exception.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.CachedEntry;
import com.jalretia.backup.v2.CachedMap;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataExtractor;
import com.jalretia.backup.v2.MetadataImpl;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MetadataStateImpl;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.Future;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.backup.MetadataHasNoStatesException;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.net.BCodec;
import org.openzal.zal.Utils;

public class LegacyBackupStoreMetadataExtractor<T> implements MetadataExtractor
{

  protected final File         mFile;
  protected final T            mEntryId;
  private final   DateSelector mDateSelector;
  private final   CachedMap<T, Metadata> mCachedMetadata;
  /**
   * Null when the shorter constructor is used, in which case no sequence or failed items are read.
   */
  private final   File                   mFile_stat;
  private final   LimitedMetadataReader  mLimitedMetadataReader;

  public LegacyBackupStoreMetadataExtractor(
      T entryId, CachedMap<T, Metadata> cachedMetadata, File file,
      File file_stat,
      DateSelector dateSelector, LimitedMetadataReader limitedMetadataReader
  )
  {
    mEntryId = entryId;
    mCachedMetadata = cachedMetadata;
    mFile = file;
    mFile_stat = file_stat;
    mDateSelector = dateSelector;
    mLimitedMetadataReader = limitedMetadataReader;
  }

  public LegacyBackupStoreMetadataExtractor(
      T entryId, CachedMap<T, Metadata> cachedMetadata, File file,
      DateSelector dateSelector, LimitedMetadataReader limitedMetadataReader
  )
  {
    this(
        entryId, cachedMetadata, file, null, dateSelector, limitedMetadataReader
    );
  }

  /**
   * Returned after a read or parse failure; it bypasses both the cache and the date selector, so
   * the next call reads the file again.
   */
  private Metadata emptyMetadata()
  {
    return new MetadataImpl(mEntryId.toString(), new ArrayList<MetadataState>());
  }

  public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws
      ExecutionException, InterruptedException, JSONException,
      MetadataHasNoStatesException, UnableToFindStateInDateError, VfsError
  {
    final JSONArray jsonArray;
    Metadata metadata;
    final CachedEntry<Metadata> cachedMetadata = mCachedMetadata.getCachedEntry(
        mEntryId
    );
    List<MetadataState> metadataStateList;
    int cachedSequence = 0;
    Collection<Integer> cachedFailedItemList = new ArrayList<Integer>();
    // On a cache miss the file is parsed; a missing file gives an empty state list that is not
    // cached, so later calls check the file again.
    if (!cachedMetadata.cached()) {
      if (mFile.exists().syncAndGet()) {
        Future<byte[], VfsError> bytes;
        try {
          // The receiver gets an error naming the file path and entry id, while the underlying
          // cause is only logged.
          bytes = mLimitedMetadataReader.read(mFile);
        } catch (Exception e) {
          final Exception exception = new UnableToReadBackupFileError(
              mFile.getPath(), mEntryId.toString()
          );
          ZELog.backup.warn(Utils.exceptionToString(e));
          exceptionReceiver.receiveException(exception);
          return emptyMetadata();
        }
        try {
          jsonArray = JsonUtils.readJSONArray(bytes.syncAndGet());
        } catch (JSONException e) {
          final JSONException exception = new JSONException(
              mEntryId.toString(), mFile.getPath(), e
          );
          exceptionReceiver.receiveException(exception);
          ZELog.backup.warn(Utils.exceptionToString(exception));
          return emptyMetadata();
        }
        metadataStateList = new ArrayList<MetadataState>();
        // Each array element becomes one state in file order; an element whose metadata fails to
        // decode is reported and skipped, and the rest are kept.
        for (int i = 0; i < jsonArray.size(); ++i) {
          final JSONObject object = jsonArray.getJSONObject(i);
          Container container = ZEUtils.buildContainer(object);

          if (container.has("metadata")) {
            String encryptedMetadata = container
                .getString("metadata");

            Map<String, Object> metadataMap = null;
            try {
              metadataMap = Utils.decode(encryptedMetadata);
              if (metadataMap.containsKey("meta")) {
                String encodedMetaString = (String) metadataMap
                    .get("meta");
                // A meta value in RFC 2047 B-encoded form (starting =?) is decoded as UTF-8 and
                // written back re-encoded, so the cached states hold plain meta text.
                if (!encodedMetaString.isEmpty() && encodedMetaString
                    .startsWith("=?")) {
                  BCodec codec = new BCodec("utf-8");
                  String decodedMetaString = codec.decode(encodedMetaString);

                  metadataMap
                      .put("meta", decodedMetaString);
                  String newEncodedMetadata = Utils.encode(metadataMap);
                  container.putString(
                      "metadata", newEncodedMetadata
                  );
                }
              }
            } catch (Exception e) {
              Exception exception = new Exception(
                  "Error decoding old base64 metadata in " + mFile.getPath()
                      + ": " + e.getMessage(), e.getCause()
              );
              exceptionReceiver.receiveException(exception);
              ZELog.backup.warn(exception.getMessage());
              // we skip this state but we continue with others
              continue;
            }
          }

          MetadataState metadataState = new MetadataStateImpl(container);
          metadataStateList.add(metadataState);
        }

        metadata = new MetadataImpl(mEntryId.toString(), metadataStateList);

        Container json_stat;
        // Stat file errors keep the parsed states: an unreadable or invalid stat file is reported
        // and treated as an empty container, so the sequence stays 0 and the failed item list
        // stays empty.
        if (mFile_stat != null && mFile_stat.exists().syncAndGet()) {
          try {
            final Future<byte[], VfsError> stat_bytes = mFile_stat.readAll();
            json_stat = ZEUtils
                .buildContainer(JsonUtils.readJSONObject(stat_bytes.syncAndGet()));
          } catch (Exception e) {
            final Exception exception = new UnableToReadBackupFileError(
                mFile_stat.getPath(), mEntryId.toString()
            );
            ZELog.backup.warn(Utils.exceptionToString(e));
            exceptionReceiver.receiveException(exception);
            json_stat = new ContainerImpl();
          }

          if (json_stat.has("sequence")) {
            cachedSequence = json_stat.getInt("sequence");
            metadata.setSequence(cachedSequence);
          }

          if (json_stat.has("failedItems")) {
            for (Long id : json_stat.getListLong("failedItems")) {
              // Failed item ids are read as longs and narrowed to int with intValue.
              cachedFailedItemList.add(id.intValue());
            }
            metadata.setFailedItems(cachedFailedItemList);
          }
        }
        // The cache holds all parsed states; date filtering below runs on every call, whether the
        // entry came from the cache or not.
        mCachedMetadata.put(mEntryId, metadata);
      } else {
        metadataStateList = new ArrayList<MetadataState>();
      }
    } else {
      // A cache hit reuses the stored states, sequence and failed items without touching the file
      // system.
      metadataStateList = cachedMetadata.getValue().getStates();
      cachedSequence = cachedMetadata.getValue().getSequence();
      cachedFailedItemList = cachedMetadata.getValue().getFailedItems();
    }
    try {
      metadata = new MetadataImpl(
          mEntryId.toString(), mDateSelector.getStates(metadataStateList)
      );
    } catch (UnableToFindStateInDateError unableToFindStateInDateError) {
      // When the selector finds no state for its date, a single placeholder state holding only an
      // empty attrs container is returned instead of an error.
      final Container container = new ContainerImpl();
      container.putContainer("attrs", new ContainerImpl());
      metadata = new MetadataImpl(
          mEntryId.toString(),
          Collections
              .<MetadataState>singletonList(new MetadataStateImpl(container))
      );
    }
    // Copied onto the new Metadata, which was built from states alone.
    metadata.setSequence(cachedSequence);
    metadata.setFailedItems(cachedFailedItemList);
    return metadata;
  }

}
