/*
 * Implements the note application-data encoder with an encode that writes nothing for the note
 * data. Its toString returns only the simple class name, so it shows as one line inside a parent
 * encoder's nested description.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.NoteApplicationDataEncoder;
import com.jalretia.mobile.v2.as.events.data.NoteEventData;

import java.io.IOException;

public
class StubNoteApplicationDataEncoder implements NoteApplicationDataEncoder
{

  @Override
  public void encode(AsWriter writer, NoteEventData noteEventData) throws IOException
  {
    //Not implemented
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
