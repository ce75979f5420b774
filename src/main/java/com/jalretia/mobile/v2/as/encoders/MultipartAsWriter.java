/*
 * Produces a multipart AsWriter response by sending all tag and content writes to an inner
 * AsWriter that writes into an in-memory buffer rather than the real stream. writeMultipart
 * flushes that inner writer and takes the buffer as part 0. It then reads each given stream
 * completely into memory as the following parts and writes the assembled result to the real output
 * stream. That result is a little-endian header holding the part count, then an offset and a
 * length for each part, then the part bytes in order.
 */
package com.jalretia.mobile.v2.as.encoders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.IOUtils;

public class MultipartAsWriter implements AsWriter {
    
    /**
     * Each part's header entry holds a 4-byte offset followed by a 4-byte length.
     */
    private static final int PART_HEADER_SIZE = 8;
    /**
     * This leading field holds the number of parts as a 4-byte int.
     */
    private static final int HEADER_SIZE = 4;

    private final AsWriter              mAsWriter;
    /**
     * Holds everything the inner writer produces until writeMultipart copies it out as part 0.
     */
    private final ByteArrayOutputStream mByteArray;
    private final OutputStream          mOutputStream;

    
    public MultipartAsWriter(
            HttpServletResponse response, 
            OutputStream outputStream,
            AsWriterFactory asWriterFactory) {
        mOutputStream = outputStream;
        mByteArray = new ByteArrayOutputStream(1024);
        
        // The inner writer is given the buffer, not outputStream, so tag writes do not reach the
        // client directly.
        mAsWriter = asWriterFactory.create(response, mByteArray);
    }
    
    @Override
    public OutputStream getOutputStream() {
        // This returns the real stream, not the buffer. Bytes written through it go out ahead of,
        // or between, any multipart framing.
        return mOutputStream;
    }
    
    @Override
    public void flush() throws IOException {
        // Flushes only the real stream. Data still held by the inner writer reaches the buffer
        // only through the flush inside writeMultipart.
        mOutputStream.flush();
    }
    
    @Override
    public void writeMultipart(List<InputStream> parts) throws IOException {
        // The capacity is parts.size() + 1 because the buffered main object is added ahead of the
        // given streams.
        List<byte[]> results = new ArrayList<byte[]>(parts.size() + 1);

        // The inner writer must be flushed first so its pending bytes are in the buffer before it
        // is copied.
        mAsWriter.flush();
        // First part has to be the main object
        results.add(mByteArray.toByteArray());

        // Then one part per given stream
        for (InputStream part : parts) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            // Reads each stream to its end, so every part is held in memory in full before any
            // byte is written out. The streams are not closed here.
            IOUtils.copy(part, outputStream);
            results.add(outputStream.toByteArray());
        }

        writeMultipartData(results);
    }
    
    private void writeMultipartData(List<byte[]> parts) throws IOException {
        // ByteBuffer defaults to big-endian, so the byte order has to be set on each newly
        // allocated buffer.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(parts.size());
        mOutputStream.write(buffer.array());

        buffer = ByteBuffer.allocate(PART_HEADER_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The first part starts right after the count and the header entries. For example, with a
        // 10-byte main object and one 5-byte stream there are 2 parts, giving an offset of 4 + 2 *
        // 8 = 20.
        int dataOffset = HEADER_SIZE + (parts.size() * PART_HEADER_SIZE);

        for (byte[] part : parts) {
            // Continuing the example, the entries are (20, 10) and (30, 5), and the output totals
            // 35 bytes.
            buffer.putInt(dataOffset);
            buffer.putInt(part.length);
            mOutputStream.write(buffer.array());
            // Resets the position so the same 8-byte array is reused. Without it, the next part's
            // first putInt would throw BufferOverflowException.
            buffer.clear();
            dataOffset = dataOffset + part.length;
        }
        // The data is written in the same order as the header entries, so each offset computed
        // above matches where its part actually lands.
        for (byte[] part : parts) {
            mOutputStream.write(part);
        }

    }
    
    @Override
    public void writeTag(int tag) throws IOException {
        // All the tag and content methods from here on delegate to the inner writer. Their output
        // is therefore buffered and is emitted only as part 0 by writeMultipart.
        mAsWriter.writeTag(tag);
    }

    @Override
    public void writeEndTag() throws IOException {
        mAsWriter.writeEndTag();
    }

    @Override
    public void writeContent(InputStream inputStream) throws IOException {
        mAsWriter.writeContent(inputStream);
    }

    @Override
    public void writeTagWithContent(int tagId, String content) throws IOException {
        mAsWriter.writeTagWithContent(tagId, content);
    }

    @Override
    public void writeTagWithContentAsString(int tagId, InputStream inputStream) throws IOException {
        mAsWriter.writeTagWithContentAsString(tagId, inputStream);
    }

    @Override
    public void writeTagWithContentAsBase64String(int tagId, InputStream inputStream)
            throws IOException {
        mAsWriter.writeTagWithContentAsBase64String(tagId, inputStream);
    }

    @Override
    public void writeHttpResponseContent(InputStream inputStream) throws IOException {
        mAsWriter.writeHttpResponseContent(inputStream);
    }

    /**
     * The HTTP header, status and content calls are also delegated. The inner writer was created
     * with the response, so what these calls do depends on that writer.
     */
    @Override
    public void writeHttpResponseHeader(String key, String value) throws IOException {
        mAsWriter.writeHttpResponseHeader(key, value);
    }

    @Override
    public void writeHttpStatusResponse(int code) throws IOException {
        mAsWriter.writeHttpStatusResponse(code);
    }

    @Override
    public void writeTagWithContent(int tag, InputStream inputStream) throws IOException {
        mAsWriter.writeTagWithContent(tag, inputStream);
    }

    @Override
    public void writeTagWithContent(int tag, int content) throws IOException {
        mAsWriter.writeTagWithContent(tag, content);
    }

    @Override
    public void writeTagWithContent(int tag, long content) throws IOException {
        mAsWriter.writeTagWithContent(tag, content);
    }

    @Override
    public void writeTag(int tag, boolean flag) throws IOException {
        mAsWriter.writeTag(tag, flag);
    }

    @Override
    public void writeTagWithContent(int tag, boolean flag) throws IOException {
        mAsWriter.writeTagWithContent(tag, flag);
    }

    @Override
    public void writeTagWithContent(int tag) throws IOException {
        mAsWriter.writeTagWithContent(tag);
    }

    @Override
    public void writeHeader() throws IOException {
        mAsWriter.writeHeader();
    }

    @Override
    public void writeTagWithContent(int tag, List<String> content) throws IOException {
        mAsWriter.writeTagWithContent(tag, content);
    }
}
