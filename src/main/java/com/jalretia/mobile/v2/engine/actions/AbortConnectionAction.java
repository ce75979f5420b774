/*
 * Ends the response by closing the writer's output stream, ignoring any error from the close, and
 * writes nothing.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import org.apache.commons.io.IOUtils;

public class AbortConnectionAction implements Action
{
  @Override
  public void execute(AsWriter writer, Encoder encoder)
      throws Exception {
    IOUtils.closeQuietly(writer.getOutputStream());
  }
}
