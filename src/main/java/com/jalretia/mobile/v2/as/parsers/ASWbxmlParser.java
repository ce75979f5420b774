/*
 * Pulls WBXML tokens off a stream one at a time for the command parsers. After setInput and a
 * header check, each next() call reads one token and follows any code-page switch. For an element
 * with content it also reads the inline string, opaque blob or empty value ahead of time, and
 * readString, readInt, readLong and readBytes then return that value. A single byte of lookahead,
 * shared by peekNextByte and readNextByte, lets hasNext and hasContent test for end of stream
 * without losing a byte. The code page persists across calls, so each tag number combines it with
 * the token.
 */
package com.jalretia.mobile.v2.as.parsers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ASWbxmlParser
{
    /**
     * String and Opaque mean next() stored an inline value; Tag means it stored none, as for a
     * container element.
     */
    public enum TagType { String, Opaque, Tag }

    /**
     * Masks the low six bits of a tag byte, which identify the tag within its code page.
     */
    public static final int MOST_SIGNIFICANT_BITS = 0x3F;
    /**
     * Set in a tag byte when the element has content rather than being empty.
     */
    public static final int HAS_CONTENT_BIT = 0x40;

    public static final int HEADER_SIZE = 4;
    public static final int EOS = -1; // end of stream
    /**
     * What next() returns for an END token.
     */
    public static final int END = ASWbxmlTags.END;

    private static final byte[] sEmptyValue = new byte[0];

    private DataInputStream mInputStream = null;

    /**
     * Last raw tag byte and the active code page; the page stays in force until the next
     * SWITCH_PAGE token.
     */
    private int mCurrenTag, mCurrentCodepage;
    private String mNextValueString = null;
    private byte[] mNextValueRaw = null;
    /**
     * One byte of lookahead filled by peekNextByte, holding the raw read() result including EOS;
     * null means nothing is buffered.
     */
    private Integer mNextByte = null;

    public ASWbxmlParser()
    {
    }

    public void setInput(InputStream aInputStream)
        throws IOException
    {
        mInputStream = new DataInputStream(aInputStream);
    }

    public void readHeader()
        throws IOException
    {
        byte[] header = new byte[HEADER_SIZE];
        mInputStream.readFully(header);
        verifyHeader(header);
    }

    /**
     * Unlike readHeader, an empty or short stream returns false instead of throwing; any bytes
     * read before EOS stay consumed.
     */
    public boolean readHeaderIfPresent()
        throws IOException
    {
        byte[] header = new byte[HEADER_SIZE];
        for (int i = 0; i < HEADER_SIZE;) {
            int data = mInputStream.read();
            if (EOS == data) {
                return false;
            }
            header[i++] = (byte) data;
        }
        verifyHeader(header);
        return true;
    }

    /**
     * Any mismatch in the four header bytes throws an unchecked RuntimeException, not an
     * IOException.
     */
    private void verifyHeader(byte[] aHeader)
        throws IOException
    {
        if (aHeader[0] != ASWbxmlTags.XML_VERSION)
            throw new RuntimeException("WBXML version mismatch.");
        if (aHeader[1] != ASWbxmlTags.MAGIC_NUMBER)
            throw new RuntimeException();
        if (aHeader[2] != ASWbxmlTags.ENCODING_UTF8)
            throw new RuntimeException("WBXML encoding not UTF-8." );
        if (aHeader[3] != 0)
            throw new RuntimeException();
    }

    /**
     * Returns EOS at end of stream, END (1) for a closing token, or else the tag number: for page
     * 0x12 and byte 0x57, (0x57 & 0x3F) | (0x12 << 8) gives 0x1217, and bit 0x40 in 0x57 makes it
     * read a value. Elements with an inline value have their closing END consumed along with the
     * value, so END here marks the close of a container.
     */
    public int next()
        throws IOException
    {
        if (!readable())
            return EOS;

        mCurrenTag = readNextByte();
        if (mCurrenTag == ASWbxmlTags.SWITCH_PAGE) {
            mCurrentCodepage = readNextByte();
            // the code page is switched, continue with the following tag
            return next();
        } else if (mCurrenTag == ASWbxmlTags.END)
            return 1;

        if (hasContent()) {
            readNextValue();
        } else {
            // Clears the previous element's value so readString and readBytes cannot return stale
            // data.
            mNextValueString = null;
            mNextValueRaw = null;
        }

        return ((mCurrenTag & MOST_SIGNIFICANT_BITS) | (mCurrentCodepage << 8));
    }

    /**
     * An empty element (content bit followed directly by END) stores both "" and an empty array
     * and counts as String; a content element whose next byte is neither STR_I, OPAQUE nor END
     * keeps both null and counts as Tag.
     */
    public TagType getType()
        throws IOException
    {
        if ((mNextValueString != null && mNextValueRaw == null) ||
            (mNextValueString != null && mNextValueString.isEmpty() && mNextValueRaw != null && mNextValueRaw.length == 0)) {
            return TagType.String;
        } else if (mNextValueRaw != null && mNextValueString == null) {
            return TagType.Opaque;
        } else {
            return TagType.Tag;
        }
    }
    
    /**
     * Serves a byte buffered by peekNextByte first; a buffered EOS, or an end reached by
     * readUnsignedByte, surfaces as EOFException.
     */
    private int readNextByte()
            throws IOException
    {
        int nextByte;
        if (mNextByte != null) {
            if (mNextByte == EOS) {
                throw new EOFException();
            }
            nextByte = mNextByte;
            mNextByte = null;
        } else {
            nextByte = mInputStream.readUnsignedByte();
        }
        return nextByte;
    }
    
    private int peekNextByte()
            throws IOException
    {
        if (null != mNextByte) {
            return mNextByte;
        }
        mNextByte = mInputStream.read();
        return mNextByte;
    }

    /**
     * Peeks rather than reads so that when the content is a nested tag, that tag byte stays
     * buffered for the next call to next().
     */
    private void readNextValue()
        throws IOException
    {
        mNextValueString = null;
        mNextValueRaw = null;

        if (!hasContent()) {
            return;
        }

        int nextByte = peekNextByte();
        switch (nextByte) {
        case ASWbxmlTags.STR_I:
            mNextByte = null;
            mNextValueString = readNextString();
            break;

        case ASWbxmlTags.OPAQUE:
            mNextByte = null;
            mNextValueRaw = readNextBytes();
            break;

        // Consumes the END so the empty element never shows up as a separate END from next().
        case ASWbxmlTags.END:
            mNextValueString = "";
            mNextValueRaw = sEmptyValue;
            readNextByte();
            break;
        }
    }

    private boolean readable()
        throws IOException
    {
        int tag = peekNextByte();
        return tag != EOS;
    }

    /**
     * Depends on the current tag byte plus a lookahead, so it also returns false when the stream
     * has ended right after the tag.
     */
    public boolean hasContent()
        throws IOException
    {
        return (mCurrenTag & HAS_CONTENT_BIT) != 0 && readable();
    }

    /**
     * The code page set by the last SWITCH_PAGE, or 0 before any switch.
     */
    public int getNamespace()
    {
        return mCurrentCodepage;
    }

    public byte[] readBytes()
        throws IOException
    {
        if (mNextValueRaw == null) {
            throw new RuntimeException("no raw data available");
        }
        return mNextValueRaw;
    }

    /**
     * Decodes a multi-byte integer, seven bits per byte, most significant group first, continuing
     * while bit 0x80 is set: bytes 0x81 0x00 give (1 << 7) | 0 = 128. The range check before each
     * shift throws once another seven bits would overflow an int.
     */
    private int readNativeInt()
        throws IOException
    {
        int result = 0;
        int i;
        do {
            i = readNextByte();
            if (result > (Integer.MAX_VALUE >> 7)) {
                throw new IOException("WBXML integer out of range");
            }
            result = (result << 7) | (i & 0x7F);
        } while ((i & 0x80) != 0);

        return result;
    }

    /**
     * Reads exactly the declared length in chunks of at most 8192 bytes, so a large length does
     * not allocate one huge buffer up front.
     */
    private byte[] readNextBytes()
        throws IOException
    {
        int length = readNativeInt();
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream opaque = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int read = mInputStream.read(buffer, 0, Math.min(remaining, buffer.length));
            if (read == EOS) {
                throw new EOFException();
            }
            opaque.write(buffer, 0, read);
            remaining -= read;
        }
        // Reads and drops the byte after the data, as readNextString does after its terminator.
        mInputStream.readByte();
        return opaque.toByteArray();
    }

    public String readString()
    {
        if (mNextValueString == null) {
            throw new RuntimeException("no string available");
        }
        return mNextValueString;
    }

    /**
     * Collects bytes up to the 0x00 terminator and decodes them as UTF-8.
     */
    private String readNextString()
        throws IOException
    {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(128);
        int b;
        while ((b = mInputStream.readByte()) != ASWbxmlTags.END_STRING) {
            arrayOutputStream.write(b);
        }
        // For a value element this dropped byte is its closing END, which is why next() does not
        // return it.
        mInputStream.readByte();
        try {
            return new String(arrayOutputStream.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parses the stored string as a decimal number; a non-numeric value throws
     * NumberFormatException and a missing one RuntimeException.
     */
    public int readInt()
    {
        return Integer.valueOf(readString());
    }

    public long readLong()
    {
        return Long.valueOf(readString());
    }

    /**
     * True while the lookahead byte is not EOS; it does not check whether that byte is an END.
     */
    public boolean hasNext()
            throws IOException
    {
        return readable();
    }
}
