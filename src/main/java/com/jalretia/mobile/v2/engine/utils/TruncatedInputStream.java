/*
 * Limits how many bytes can be read from a wrapped stream to a size fixed at construction, and
 * reports end of stream once that many have been counted. Only the array read methods are
 * implemented; the single-byte read throws.
 */
package com.jalretia.mobile.v2.engine.utils;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class TruncatedInputStream extends InputStream {

    private final InputStream mContentStream;
    private final Integer mSize;
    private int mCount;

    public TruncatedInputStream(InputStream contentStream, Integer size) {
        mContentStream = contentStream;
        mSize = size;
        mCount = 0;
    }

    @Override
    public int read() throws IOException {
        throw new RuntimeException();
    }

    @Override
    public int read(@NotNull byte[] bytes, int offset, int length) throws IOException {
        if(mCount >= mSize) {
            return -1;
        }
        // A request that would reach or pass the cap is shortened. For example, with size 10 and 7
        // already read, a request for 8 asks the wrapped stream for 3.
        if((mCount + length) >= mSize) {
            length = mSize - mCount;
        }
        int read = mContentStream.read(bytes, offset, length);
        mCount+=read;
        return read;
    }

    @Override
    public int read(@NotNull byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }
}
