/*
 * Variant of the JSON exception handler that wraps each enriched JSONException or
 * UnableToReadBackupFileError in a TryToFixBackupFileException before adding it to the set.
 * TypeNotFoundInMetadataException is not caught here, unlike in the parent, so it propagates out
 * of handleException.
 */
package com.jalretia.op.backup;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.legacybackupstore.ExtractAccountInfoFromBackupVisitor;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.lib.Error.CorruptedBackupFileException;
import com.jalretia.lib.Error.TryToFixBackupFileException;
import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;

import java.util.Set;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class JSONExceptionHandlerTryToFixBackupFile extends JSONExceptionHandler
{
  @Inject
  public JSONExceptionHandlerTryToFixBackupFile(
    Provisioning provisioning,
    ExtractAccountInfoFromBackupVisitor visitor,
    LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
    @Assisted BackupStoreAccessor backupStoreAccessor
  )
  {
    super(provisioning, visitor, legacyBackupMetadataPathProvider, backupStoreAccessor);
  }

  @Override
  public boolean handleException( Throwable throwable, Set<Throwable> throwables ) throws Throwable
  {
    try {
      throw throwable;
    }
    catch( JSONException ex )
    {
      ZELog.backup.err( Utils.exceptionToString( ex ) );
      try
      {
        // If enrichment does not yield a CorruptedBackupFileException, for example when the id or
        // path was missing and the original came back, the helper rethrows it and that raw
        // throwable is added instead.
        throwables.add(
          new TryToFixBackupFileException(
            getCorruptedBackupFileException(
              handleJSONException( ex )
            )
          )
        );
      }
      catch(Throwable t)
      {
        throwables.add(t);
      }
      return mContinueAfterException;
    } catch( UnableToReadBackupFileError ex )
    {
      ZELog.backup.err( Utils.exceptionToString( ex ) );
      try
      {
        throwables.add(
          new TryToFixBackupFileException(
            getCorruptedBackupFileException(
              handleUnableToReadBackupFileException( ex )
            )
          )
        );
      }
      catch( Throwable t)
      {
        throwables.add(t);
      }
      return mContinueAfterException;
    }
  }

  /**
   * Rethrows its argument unless it is a CorruptedBackupFileException, which makes it act as a
   * checked cast.
   */
  private CorruptedBackupFileException getCorruptedBackupFileException(Throwable exception) throws Throwable
  {
    try
    {
      throw exception;
    }
    catch( CorruptedBackupFileException ex )
    {
      return ex;
    }
  }

  /**
   * Overridden only to narrow the return type, so chained calls keep the subclass.
   */
  @Override
  public JSONExceptionHandlerTryToFixBackupFile setContinueAfterException( boolean continueAfterException )
  {
    super.setContinueAfterException( continueAfterException );
    return this;
  }
}
