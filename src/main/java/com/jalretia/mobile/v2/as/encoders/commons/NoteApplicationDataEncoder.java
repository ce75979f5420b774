/*
 * Declares how a note's event data is written onto an AsWriter, with write failures raised as
 * IOException.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.NoteEventData;

import java.io.IOException;

public interface NoteApplicationDataEncoder {
  void encode(AsWriter writer, NoteEventData noteData) throws IOException;
}
