/*
 * Turns JSON parse errors, unreadable-file errors and missing-type errors from the backup store
 * into CorruptedBackupFileException values. Each carries the backup file path and the owner's mail
 * address, is added to the shared set, and the handler returns the continue flag. handleException
 * rethrows the incoming throwable so that the catch clauses dispatch by type; any other type
 * propagates to the caller. All three per-case handlers funnel into buildExceptionWithAccountInfo.
 * It resolves the owner from provisioning first and then from the backup store, and derives the
 * file path from the id when none is given.
 */
package com.jalretia.op.backup;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.legacybackupstore.ExtractAccountInfoFromBackupVisitor;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.lib.Error.CorruptedBackupFileException;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.TypeNotFoundInMetadataException;
import com.jalretia.lib.Error.UnableToReadBackupFileError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;

import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class JSONExceptionHandler implements BackupStoreExceptionHandler {
    private final Provisioning mProvisioning;
    private final LegacyBackupMetadataPathProvider mPathProvider;
    private final BackupStoreAccessor mBackupStoreAccessor;
    private final ExtractAccountInfoFromBackupVisitor mVisitor;
    /**
     * Returned by every handled case; false unless setContinueAfterException changes it, and also
     * read by the subclass.
     */
    public boolean mContinueAfterException = false;

    @Inject
    public JSONExceptionHandler(
        Provisioning provisioning,
        ExtractAccountInfoFromBackupVisitor visitor,
        LegacyBackupMetadataPathProvider pathProvider,
        @Assisted BackupStoreAccessor backupStoreAccessor
    ) {
        this.mProvisioning = provisioning;
        this.mPathProvider = pathProvider;
        this.mBackupStoreAccessor = backupStoreAccessor;
        this.mVisitor = visitor;
    }

    /**
     * Returns this so it can be chained right after construction.
     */
    public JSONExceptionHandler setContinueAfterException(boolean continueAfterException) {
        mContinueAfterException = continueAfterException;
        return this;
    }

    @Override
    public boolean handleException(Throwable throwable, Set<Throwable> throwables) throws Throwable {
        try {
            throw throwable;
        } catch (JSONException ex) {
            ZELog.backup.err(Utils.exceptionToString(ex));
            throwables.add(handleJSONException(ex));
            return mContinueAfterException;
        } catch (UnableToReadBackupFileError ex) {
            ZELog.backup.err(Utils.exceptionToString(ex));
            throwables.add(handleUnableToReadBackupFileException(ex));
            return mContinueAfterException;
        } catch (TypeNotFoundInMetadataException ex) {
            ZELog.backup.err(Utils.exceptionToString(ex));
            throwables.add(handleTypeNotFoundInMetadata(ex));
            return mContinueAfterException;
        }
    }

    private Throwable handleTypeNotFoundInMetadata(TypeNotFoundInMetadataException ex) throws VfsError {
        // No path is passed, so buildExceptionWithAccountInfo derives one from the id; the new
        // exception takes the original's cause, not the original itself.
        Throwable exceptionWithAccountInfo = buildExceptionWithAccountInfo(ex.getId(), null, ex.getCode());
        exceptionWithAccountInfo.initCause(ex.getCause());
        return exceptionWithAccountInfo;
    }

    protected Throwable handleUnableToReadBackupFileException(UnableToReadBackupFileError ex) throws VfsError {
        String id = ex.getEntryId();
        AbsolutePath path = ex.getFilePath();
        String pathName = path.toString();
        // Only when both the entry id and the path are non-empty is the error enriched with
        // BACKUP_FILE_DOES_NOT_EXIST; otherwise the original error is returned unchanged.
        if (pathName != null && !pathName.isEmpty() && id != null && !id.isEmpty()) {
            Throwable exceptionWithAccountInfo = buildExceptionWithAccountInfo(id, pathName, ErrorCode.BACKUP_FILE_DOES_NOT_EXIST);
            exceptionWithAccountInfo.initCause(ex.getCause());
            return exceptionWithAccountInfo;
        } else {
            return ex;
        }
    }

    protected Throwable buildExceptionWithAccountInfo(String id, String absoluteBackupFilePath, ErrorCode errorCode) throws VfsError {
        Account account = null;
        try {
            // Any failure of the lookup is swallowed and handled the same way as an unknown
            // account.
            account = mProvisioning.getAccountByAccountIdOrItemId(id);
        } catch (Throwable throwable) {
        }
        String ownerMailAddress;
        if (account != null) {
            ownerMailAddress = account.getName();
        } else {
            // For an unknown account, the id is cut at its first slash, so "abc/42" becomes "abc",
            // and the owner is read from that account's backup data; a slash at index 0 is not
            // cut.
            int slash = id.indexOf("/");
            if (slash > 0) {
                id = id.substring(0, slash);
            }

            ownerMailAddress = getOwnerMailAddressFromAccountInfo(id);
        }

        if (absoluteBackupFilePath == null) {
            // The id may have been cut above, so an id that still contains a slash here came with
            // a known account: "abc/42" resolves through ZimbraItemId, while "abc" resolves
            // through ZimbraId.
            if (id.contains("/")) {
                AbsolutePath backupPath = this.mPathProvider.getPath(ZimbraItemId.fromString(id));
                absoluteBackupFilePath = backupPath.toString();
            } else {
                AbsolutePath backupPath = this.mPathProvider.getPath(new ZimbraId(id));
                absoluteBackupFilePath = backupPath.toString();
            }
        }

        return new CorruptedBackupFileException(
            errorCode,
            absoluteBackupFilePath,
            ownerMailAddress);
    }

    protected Throwable handleJSONException(JSONException ex) throws VfsError {
        // Without both an entry id and a file path there is nothing to attach, so the original is
        // returned; otherwise it becomes the cause of the enriched exception.
        if (ex.hasEntryId() && ex.hasFilePath()) {
            String id = ex.getEntryId();
            String absoluteBackupFilePath = ex.getFilePath().toString();
            Throwable exceptionWithAccountInfo =
                buildExceptionWithAccountInfo(id, absoluteBackupFilePath, ErrorCode.CORRUPTED_BACKUP_FILE);
            exceptionWithAccountInfo.initCause(ex);
            return exceptionWithAccountInfo;
        } else {
            return ex;
        }
    }

    protected String getOwnerMailAddressFromAccountInfo(String id) {
        // The shared visitor is run on the most recent account state, and a missing account is
        // ignored; the address is read from the visitor only after the visit, so these two calls
        // must stay in this order.
        mBackupStoreAccessor.visitAccountByIdIgnoreNotFound(mVisitor, new EmptyExceptionReceiver(), new MostRecentDateSelector(), new ZimbraId(id));
        return mVisitor.getOwnerMailAddress();
    }
}
