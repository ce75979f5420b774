/*
 * Encodes an ItemOperations response in multipart form, where fetched content is sent as separate
 * parts instead of inline. Each fetch that carries data stores its ContentProvider in
 * mAttachmentList and writes only that part's index. The start event adds the multipart
 * Content-Type header after the parent's output. The end event, after the parent finishes, opens
 * every stored provider and passes the streams to writeMultipart in list order. Calls must come as
 * start, fetches, then end, so that the indices written during fetches match the part order
 * written at the end.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.EmailApplicationDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.ItemOperationsMoveResponseEncoder;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class MultipartItemOperationsEncoder120 extends ItemOperationsEncoder120 {

    /**
     * Grows by one entry for each fetch that has data, and keeps insertion order, so a fetch's
     * written index equals its part's position.
     */
    private final List<ContentProvider> mAttachmentList = new LinkedList<>();

    public MultipartItemOperationsEncoder120(
        EmailApplicationDataEncoder emailApplicationDataEncoder,
        ItemOperationsMoveResponseEncoder itemOperationsMoveResponseEncoder) {
        super(emailApplicationDataEncoder, itemOperationsMoveResponseEncoder);
    }

    @Override
    protected void encodeFetchData(AsWriter writer, ItemOperationFetchEventData properties)
        throws IOException {
        // A fetch without data writes no index and adds no part.
        if (properties.getData().hasValue()) {

            ContentProvider attach;
            attach = properties.getData().getValue();
            mAttachmentList.add(attach);
            // ItemOperations Data tag carries the 1-based index of the multipart part
            writer.writeTagWithContent(5137,
                mAttachmentList.size());
        }
    }

    @Override
    public void encode(AsWriter writer, StartEvent startEvent)
        throws IOException {
        super.encode(writer, startEvent);
        writer.writeHttpResponseHeader("Content-Type", "application/vnd.ms-sync.multipart");
    }

    @Override
    public void encode(AsWriter writer, EndEvent events) throws IOException {
        super.encode(writer, events);

        List<InputStream> streamList = new ArrayList<>(mAttachmentList.size());

        // Any stream already opened is closed in the finally block even if a later getContent or
        // writeMultipart throws; if the second provider fails, only the first stream is in
        // streamList and gets closed.
        try {
            for (ContentProvider contentProvider : mAttachmentList) {
                streamList.add(contentProvider.getContent());
            }
            writer.writeMultipart(streamList);
        } finally {
            for (InputStream stream : streamList) {
                IOUtils.closeQuietly(stream);
            }
        }
    }
}
