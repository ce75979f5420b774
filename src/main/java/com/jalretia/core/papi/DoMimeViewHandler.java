/*
 * Prints the MIME structure of a stored message file as an indented text tree. The file is opened
 * from the working directory or from the given path, and gzip input is unwrapped. MimeVisitor then
 * walks the parsed MimeMessage, and the anonymous MimeVisit callbacks write one line per node into
 * an in-memory buffer. That buffer becomes the response message, and I/O or parse failures become
 * an error response.
 */
package com.jalretia.core.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.v2.engine.mime.MimeVisit;
import com.jalretia.mobile.v2.engine.mime.MimeVisitor;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedFileInputStream;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Utils;

public class DoMimeViewHandler extends ZEPAPIHandler {
    @Override
    public boolean needsModuleEnabled() {
        return false;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
        final String mime = context.getParameter("mime");
        final String workingdir = context.getParameter("workingdir");
        ZEPAPIResponse response = new ZEPAPIResponse();
        InputStream fis = null;

        try {
            try {
                // The mime parameter is first resolved against workingdir. If no file exists
                // there, it is tried again as a path on its own, and a second
                // FileNotFoundException reaches the outer catch.
                fis = new SharedFileInputStream(workingdir+"/"+mime);
            } catch (FileNotFoundException e) {
                fis = new SharedFileInputStream(mime);
            }
            // When the stream looks gzipped, it is wrapped so that the MIME parser only sees
            // decompressed bytes. fis is reassigned, so the finally block closes the wrapper.
            if (Utils.isGzipped(fis)) {
                fis = new GZIPInputStream(fis);
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final PrintStream ps = new PrintStream(baos);
            // Each node prints one dash per nesting level and then a line. A leaf at level 2 of
            // type text/plain with size 120 prints "--text/plain[120]", and a container at level 1
            // prints "-+ multipart/mixed".
            final MimeVisitor mimeVisitor = new MimeVisitor(new MimeVisit() {
                @Override
                public void visit(Part part, String ct, int level) {
                    int size;
                    for (int i = 0; i < level; i++) {
                        ps.print("-");
                    }
                    try {
                        size = part.getSize();
                    } catch (MessagingException e) {
                        // A size that cannot be read is shown as -1, so one bad part does not
                        // abort the whole listing.
                        size= -1;
                    }
                    ps.println(ct + "[" + size + "]");
                }

                @Override
                public void visitNode(String ct, int level) {
                    for (int i = 0; i < level; i++) {
                        ps.print("-");
                    }
                    ps.println("+ " + ct);
                }
            });
            // The message is built with a null Session, which is enough for parsing a stream.
            mimeVisitor.visit(new MimeMessage(null,fis));
            response.setMessage(baos.toString());
            response.setOk();
        } catch (FileNotFoundException e) {
            response = ZEPAPIResponse.fromException(e);
        } catch (MessagingException e) {
            response = ZEPAPIResponse.fromException(e);
        } catch (IOException e) {
            response = ZEPAPIResponse.fromException(e);
        } finally {
            IOUtils.closeQuietly(fis);
        }

        return response;
    }

}
