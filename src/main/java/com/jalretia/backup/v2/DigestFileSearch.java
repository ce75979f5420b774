/*
 * Answers whether a digest string is present in the digest file by scanning it in batches through
 * the shared piece reader. The last batch read is kept as a cache for the next query.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class DigestFileSearch {

    final private DigestFilePieceReader mFilePieceReader;
    private Set<String> mCachedInternalMap = new HashSet<>();

    public DigestFileSearch(DigestFilePieceReader digestFilePieceReader) {
        mFilePieceReader = digestFilePieceReader;
    }

    /**
     * An empty file is never searched. On a miss in the cached batch, the file is rewound and
     * scanned batch by batch. A match returns at once and leaves the stream after the matching
     * batch, while a full miss restores the position saved before the scan.
     */
    public boolean contains(String content) throws IOException, InterruptedException, ExecutionException, ParseException, VfsError {
        FileStreamReader fileStreamReader = mFilePieceReader.getFileStreamReader();
        long lastSeek = fileStreamReader.getCurrentSeek();
        if(fileStreamReader.size() == 0)
            return false;
        if (mCachedInternalMap.contains(content)) {
            return true;
        }
        fileStreamReader.seek(0);

        // The set is the reader's own instance, refilled in place on each call.
        mCachedInternalMap = mFilePieceReader.readSetOfElement();
        while (mCachedInternalMap.size() > 0) {
            if (mCachedInternalMap.contains(content)) {
                return true;
            }
            mCachedInternalMap = mFilePieceReader.readSetOfElement();
        }
        fileStreamReader.seek(lastSeek);
        return false;
    }

    public String read() throws ParseException, VfsError {
        return mFilePieceReader.read();
    }

    public void close() {
        mFilePieceReader.close();
    }
}
