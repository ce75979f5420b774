/*
 * Reads digests back from a binary file in which each record is one type byte followed by 20 or 32
 * raw bytes. Each record becomes a Base64 string with every '/' replaced by ','. The stream is
 * opened on first use and shared by read, readSetOfElement, resetSeek and getFileStreamReader, so
 * they all move the same position. readSetOfElement pulls records in batches into one reused set,
 * and close drops the stream so that the next read opens the file again.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.VfsError;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Base64;

public class DigestFilePieceReader {

    final public static byte TYPE_256 = 2;
    final public static byte TYPE_160 = 1;
    final private int mMaxLengthOfCache;
    private FileStreamReader mFileStreamReader = null;
    final private File mFile;
    final private ByteBuf mOneByteBuffer;
    final private ByteBuf m32ByteBuffer;
    final private ByteBuf m20ByteBuffer;
    /**
     * Reused across calls: each readSetOfElement clears and refills this same instance, so a
     * caller holding the previous result sees it change.
     */
    final private Set<String> mCache;

    public DigestFilePieceReader(File file, int maxLengthCache) {
        mFile = file;
        mMaxLengthOfCache = maxLengthCache;
        m20ByteBuffer = Unpooled.buffer(20);
        m32ByteBuffer = Unpooled.buffer(32);
        mOneByteBuffer = Unpooled.buffer(1);
        // Capacity equal to the batch limit with load factor 1.0 keeps a full batch from resizing
        // the set.
        mCache = new HashSet<>(mMaxLengthOfCache, 1.0f);
    }

    public Set<String> readSetOfElement() throws ExecutionException, InterruptedException, ParseException, VfsError {
        mCache.clear();
        int i = 0;
        // Stops at the batch limit or at the first empty string, which read returns when no record
        // is left. A limit of zero yields an empty set without touching the file, and duplicates
        // collapse, so a batch may hold fewer entries than records read.
        String _element = i < mMaxLengthOfCache ? read() : "";
        while (i < mMaxLengthOfCache && !_element.isEmpty()) {
            mCache.add(_element);
            i++;
            _element = i < mMaxLengthOfCache ? read() : "";
        }
        return mCache;
    }

    public void resetSeek() throws VfsError {
        if(mFileStreamReader != null)
            mFileStreamReader.seek(0);
    }

    public String read() throws ParseException, VfsError {
        // Clearing resets the reader and writer indexes so that each record lands in empty
        // buffers.
        mOneByteBuffer.clear();
        m32ByteBuffer.clear();
        m20ByteBuffer.clear();

        if (mFileStreamReader == null) {
            mFileStreamReader = mFile.openReaderStream();
        }
        Future<Void, VfsError> read = mFileStreamReader.read(mOneByteBuffer);
        // An empty file, a failed read or no byte read all give "", which callers take as the end
        // of the data.
        if (read.isSuccess() && mFileStreamReader.size() > 0 && mOneByteBuffer.writerIndex() > 0) {
            byte typeContent = mOneByteBuffer.array()[0];
            if (typeContent == TYPE_256) {
                return read(m32ByteBuffer);
            } else if (typeContent == TYPE_160) {
                return read(m20ByteBuffer);
            } else {
                // Any type byte other than the two constants means the record layout cannot be
                // followed.
                throw new RuntimeException("Unable to read element in digest tmp file!!");
            }
        }
        return "";
    }

    private String read(ByteBuf byteBuffer) throws ParseException {
        Future<Void, VfsError> read = mFileStreamReader.read(byteBuffer);
        if (read.isSuccess() && byteBuffer.array().length > 0) {
            // Encodes the whole backing array, whose length is the buffer capacity: 32 bytes give
            // a 44-character string and 20 bytes give a 28-character one, the lengths the writer
            // checks.
            String s = new String(Base64.encodeBase64(byteBuffer.array()));
            return s.replaceAll("/", ",");
        }
        return "";
    }

    public FileStreamReader getFileStreamReader() throws VfsError {
        if(mFileStreamReader == null) {
            mFileStreamReader = mFile.openReaderStream();
        }
        return mFileStreamReader;
    }

    public void close() {
        if(mFileStreamReader != null) {
            // Setting the field to null lets a later read or getFileStreamReader open the file
            // again.
            mFileStreamReader.close();
            mFileStreamReader = null;
        }
    }

}
