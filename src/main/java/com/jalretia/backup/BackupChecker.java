/*
 * Checks a backup directory for a "backupstat" marker, and probes whether a filesystem path treats
 * names case-sensitively. The probe creates ".AA" and ".Aa" directories under the path and tests
 * whether they alias each other. Probe results are cached per path for one minute, in a HashMap
 * shared by all calls on the same instance.
 */
package com.jalretia.backup;

import com.jalretia.lib.log.ZELog;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.Utils;

public class BackupChecker {

    /**
     * Only checks that the backupstat marker exists under backupPath; unlike isValidBackup it does
     * not check that the marker can be read.
     */
    public boolean isBackupInitialized(String backupPath) {
        return new File(backupPath, "backupstat").exists();
    }

    public boolean isValidBackup(String backupPath) {
        File backupPathFile = new File(backupPath);
        if (backupPathFile.exists()) {
            File backupstatFile = new File(backupPathFile, "backupstat");
            if (backupstatFile.exists() && backupstatFile.canRead()) {
                return true;
            }
        }

        return false;
    }


    public boolean isFileSystemCaseSensitive(String path)
    {
        return isFileSystemCaseSensitive(path, true);
    }

    /**
     * With useCache, a cached result younger than one minute is returned without touching the
     * disk. Otherwise the probe runs and its result replaces the cache entry for path, even when
     * the probe failed part-way.
     */
    public boolean isFileSystemCaseSensitive(String path, boolean useCache)
    {
        CaseSensitiveCacheEntry entry = mCaseSensitiveCache.get(path);
        if(useCache && entry != null && entry.isExpired() == false)
        {
            return entry.getResult();
        }


        boolean caseSensitive = true;

        File dirAA = new File(path, ".AA");
        File dirAa = new File(path, ".Aa");
        boolean success = false;

        try {
            try {
                try {
                    // Leftover directories from an earlier probe are removed first, since an
                    // existing .Aa would otherwise be read as case-insensitive.
                    FileUtils.deleteDirectory(dirAA);
                } catch (Throwable ex) { /* eat it */ }

                try {
                    FileUtils.deleteDirectory(dirAa);
                } catch (Throwable ex) { /* eat it */ }

                dirAA.mkdir();
                // On a case-insensitive filesystem .Aa names the same directory as the one just
                // made, so it already exists.
                success = dirAa.exists();

                if (success) {
                    // could not create because it exists, so no case sensitive
                    caseSensitive = false;
                } else {
                    dirAa.mkdir();
                    File file1 = new File(dirAA, "1");
                    File file2 = new File(dirAa, "2");

                    file1.createNewFile();
                    file2.createNewFile();

                    File shouldFile1 = new File(dirAa, "1");
                    File shouldFile2 = new File(dirAA, "2");

                    // Creating "1" under .AA and "2" under .Aa, then looking for each under the
                    // other name, catches filesystems where the two directories are still aliases.
                    success = shouldFile1.exists() || shouldFile2.exists();

                    if (success) {
                        // file wrote in 1 exists in 2, so no case sensitive
                        caseSensitive = false;
                    } else {
                        caseSensitive = true;
                    }
                }
            } catch (Throwable ex) {
                // Any error is only logged; the result keeps its last value, which is true unless
                // an earlier step set it false.
                ZELog.backup.debug("isFileSystemCaseSensitive(): " + Utils.exceptionToString(ex));
            }
        }
        finally
        {
            // Both probe directories are removed on every exit path.
            try { FileUtils.deleteDirectory(dirAA); } catch (Throwable ex) { /* eat it */ }
            try { FileUtils.deleteDirectory(dirAa); } catch (Throwable ex) { /* eat it */ }
        }


        mCaseSensitiveCache.put(path, new CaseSensitiveCacheEntry(caseSensitive));
        return caseSensitive;

    }

    private static class CaseSensitiveCacheEntry
    {
        private final long mTime;
        private final static long EXPIRE_TIME = 1000 * 60; // 1 minute
        private final boolean mResult;

        public CaseSensitiveCacheEntry(boolean result)
        {
            mResult = result;
            mTime = System.currentTimeMillis();
        }

        public boolean isExpired()
        {
            long now = System.currentTimeMillis();
            // An entry counts as expired once 60000 ms or more have passed since it was created.
            return ((now - mTime) >= EXPIRE_TIME);
        }

        public boolean getResult()
        {
            return mResult;
        }

    }

    /**
     * Keyed by the path string exactly as passed, so two spellings of one directory are probed and
     * cached separately.
     */
    HashMap<String, CaseSensitiveCacheEntry> mCaseSensitiveCache = new HashMap<>();
}
