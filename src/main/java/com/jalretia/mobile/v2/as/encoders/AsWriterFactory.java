/*
 * Makes an AsWriter for one servlet response and the stream that writer must fill, so each writer
 * is tied to the response passed to create.
 */
package com.jalretia.mobile.v2.as.encoders;

import javax.servlet.http.HttpServletResponse;
import java.io.OutputStream;

/**
 * Assisted factory of the WBXML writer (WbXmlStreamWriter) over a response and its stream.
 */
public interface AsWriterFactory
{
  AsWriter create(HttpServletResponse response, OutputStream outputStream);
}
