/*
 * Reads a JSON metadata file into a byte array and caps how much it loads once the file is larger
 * than the configured maximum metadata size. Small files are read whole. Larger ones are cut down
 * to a head and a tail. The head ends where the parser first closes an object back to depth zero.
 * The tail starts just after an object that closes at or past the cut-off offset, and the bytes
 * between the two are dropped. One input stream is rewound with reset between passes, and the
 * result or the failure is returned through a VfsPromise.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.inject.Inject;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LimitedMetadataReader {

    private final BackupProperties mBackupProperties;
    private final JsonFactory      mJsonFactory;

    @Inject
    public LimitedMetadataReader(BackupProperties properties) {
        mBackupProperties = properties;
        mJsonFactory = new JsonFactory();
    }

    public Future<byte[], VfsError> read(File file) {
        long fileSize = 0;
        try {
            // The size is fetched synchronously. If that call fails, the error comes back as an
            // already-failed promise and is not thrown.
            fileSize = file.size().syncAndGet();
        } catch (VfsError vfsError) {
            return new VfsPromise<byte[]>().setFailure(vfsError);
        }

        long maxSize = mBackupProperties.getMaxMetadataSize();
        // A file of exactly maxSize bytes still counts as small and is read whole.
        if (fileSize <= maxSize) {
            return file.readAll();
        }

        // The tail must start at or after this offset so that it holds at most maxSize bytes. For
        // example, fileSize 1000 and maxSize 300 give 700.
        long lastPartIndex = fileSize - maxSize;

        // maxSize is only the initial capacity, and Netty's unpooled buffer grows if head plus
        // tail are longer. The int cast requires the configured maximum to fit in an int.
        ByteBuf buffer = Unpooled.buffer((int) maxSize);

        VfsPromise<byte[]> future = new VfsPromise<byte[]>();
        InputStream inputStream = null;
        try {
            inputStream = file.openInputStreamWrapper();

            // Keep the bytes up to the end of the first top-level object
            JsonParser parser = mJsonFactory.createParser(inputStream);
            JsonToken token = parser.nextToken();
            int depth = 0;
            while (token != null) {
                // The first token is read before the loop and is never counted, so depth tracks
                // nesting below it. The loop stops at the first END_OBJECT that brings depth back
                // to zero. For `[{"a":1},{"b":2}]` it stops after the first `}`.
                if (JsonToken.END_OBJECT.equals(token) && depth <= 0) {
                    break;
                }
                token = parser.nextToken();
                if (JsonToken.START_OBJECT.equals(token)) {
                    depth++;
                }
                if (JsonToken.END_OBJECT.equals(token)) {
                    depth--;
                }
            }

            // The parser buffers ahead of what it has parsed, so the stream is rewound and exactly
            // the parser's byte offset is re-read from the start as the head.
            inputStream.reset();
            buffer.writeBytes(IOUtils.toByteArray(inputStream, (int) parser.getCurrentLocation().getByteOffset()));

            // Then append the tail of the file, starting at an object boundary past lastPartIndex
            inputStream.reset();
            // A fresh parser scans again from byte zero. token still holds the END_OBJECT from the
            // first pass and depth is zero, so at first the right-hand condition is false and only
            // the offset check keeps the loop going.
            parser = mJsonFactory.createParser(inputStream);
            depth = 0;
            // Reads on while the offset is before lastPartIndex, then continues until an
            // END_OBJECT brings depth back to zero or the input ends. With the array example the
            // tail begins right after an element's `}`, so a head like `[{"a":1}` plus a tail like
            // `,{"z":9}]` still forms one array.
            while (parser.getCurrentLocation().getByteOffset() < lastPartIndex
                    || token != null && (!JsonToken.END_OBJECT.equals(token) || depth > 0)) {
                token = parser.nextToken();
                if (JsonToken.START_OBJECT.equals(token)) {
                    depth++;
                }
                if (JsonToken.END_OBJECT.equals(token)) {
                    depth--;
                }
            }

            inputStream.reset();
            // The stream is rewound again and skipped to the boundary, because the parser has
            // already read past it.
            IOUtils.skipFully(inputStream, parser.getCurrentLocation().getByteOffset());

            // Copies from the boundary to the end of the file. The count depends on fileSize from
            // the earlier size call.
            buffer.writeBytes(IOUtils.toByteArray(inputStream, (int) (fileSize - parser.getCurrentLocation().getByteOffset())));
        } catch (Exception e) {
            // Any parse or I/O failure becomes a failed promise, and the finally block still
            // closes the stream.
            return future.setFailure(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        // Only the written bytes are copied out, so the array length is head plus tail and not the
        // buffer's capacity.
        long length = buffer.writerIndex();
        byte [] data = new byte[(int) length];
        buffer.readBytes(data);
        return future.setSuccess(data);
    }
}
