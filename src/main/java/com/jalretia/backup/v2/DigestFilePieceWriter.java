/*
 * Writes a set of Base64 digest strings to a stream in the record layout the reader expects. Each
 * record is one type byte, chosen from the string's length, followed by the decoded raw bytes. The
 * writes from one flush run under a lock, and the given set is emptied once all its elements are
 * written.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.vfs.FileStreamWriter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.binary.Base64;

public class DigestFilePieceWriter {

    final private FileStreamWriter mFileStreamWriter;
    final private Lock mLock;
    private static final int ELEMENT_LENGTH_ZIMBRA8 = 44;
    private static final int ELEMENT_LENGTH_OLD_ZIMBRA = 28;

    public DigestFilePieceWriter(FileStreamWriter fileStreamReader) {
        mFileStreamWriter = fileStreamReader;
        mLock = new ReentrantLock();
    }

    /**
     * Each header is written before its contents so that the reader can size the next read. If an
     * element has an unsupported length, the exception leaves the loop, the lock is released and
     * the set is not cleared.
     */
    public void flush(Set<String> cachedMap) {
        Iterator<String> iterator = cachedMap.iterator();
        mLock.lock();
        try {
            while (iterator.hasNext()) {
                String element = iterator.next();
                mFileStreamWriter.write(writeHeaderByte(element));
                mFileStreamWriter.write(writeContentsBytes(element));
            }
        } finally {
            mLock.unlock();
        }
        cachedMap.clear();
    }

    public void close() {
        mFileStreamWriter.close();
    }

    private ByteBuf writeContentsBytes(String element) {
        // Turns each ',' back into '/' before decoding, reversing the reader's mapping.
        return Unpooled.wrappedBuffer(Base64.decodeBase64(element.replaceAll(",", "/")));
    }

    // the header is written before the digest itself in the tmp file and indicates what kind of digest has been written (sha-1 or sha-256)
    private ByteBuf writeHeaderByte(String element) {
        // A 28-character string decodes to 20 bytes and a 44-character one decodes to 32 bytes.
        if (element.length() == ELEMENT_LENGTH_OLD_ZIMBRA) {
            return Unpooled.wrappedBuffer(new byte[]{DigestFilePieceReader.TYPE_160});
        } else if (element.length() == ELEMENT_LENGTH_ZIMBRA8) {
            return Unpooled.wrappedBuffer(new byte[]{DigestFilePieceReader.TYPE_256});
        } else {
            throw new RuntimeException("Unable to write element: " + element + " into Purge list.");
        }
    }

}
