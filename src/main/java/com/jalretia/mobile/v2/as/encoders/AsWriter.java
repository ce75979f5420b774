/*
 * Receives the bytes of one response. Tag arguments are ints such as 0x0400 + 35, which is 0x0423:
 * code page 4, token 35. writeTagWithContent has one overload per content kind (none, String,
 * stream, int, long, boolean, list of strings). The compiler picks among them from the static type
 * of the value an encoder passes.
 */
package com.jalretia.mobile.v2.as.encoders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes an ActiveSync response: WBXML tags (code page in the high byte, token in the low byte)
 * and the HTTP status, headers and raw content around them.
 */
public interface AsWriter
{
  void writeHeader() throws IOException;

  void writeTag(int tag) throws IOException;

  void writeTag(int tag, boolean content) throws IOException;

  void writeEndTag() throws IOException;

  void writeContent(InputStream inputStream) throws IOException;

  void writeTagWithContent(int tag) throws IOException;

  void writeTagWithContent(int tag, String content) throws IOException;

  void writeTagWithContent(int tag, InputStream inputStream) throws IOException;

  void writeTagWithContent(int tag, int content) throws IOException;

  void writeTagWithContent(int tag, long content) throws IOException;

  void writeTagWithContent(int tag, boolean content) throws IOException;

  void writeTagWithContent(int tag, List<String> contentsList) throws IOException;

  void writeTagWithContentAsString(int tag, InputStream inputStream) throws IOException;

  void writeTagWithContentAsBase64String(int tag, InputStream inputStream) throws IOException;

  /**
   * These HTTP methods sit beside the tag methods, for replies that are a status, headers or raw
   * content rather than tags.
   */
  void writeHttpResponseContent(InputStream inputStream) throws IOException;

  void writeHttpResponseHeader(String headerName, String headerValue) throws IOException;

  void writeHttpStatusResponse(int code) throws IOException;

  void flush() throws IOException;

  /**
   * Gives access to the underlying stream, for bytes that must bypass the tag methods.
   */
  OutputStream getOutputStream();

  void writeMultipart(List<InputStream> inputStreams) throws IOException;
}
