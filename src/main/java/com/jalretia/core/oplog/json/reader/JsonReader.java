/*
 * Contract for reading stored JSON objects front to back or back to front, and then releasing the
 * source.
 */
package com.jalretia.core.oplog.json.reader;

import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

public interface JsonReader
{
  Iterator<JSONObject> readForward() throws IOException;

  Iterator<JSONObject> readBackward() throws IOException;

  void close();
}
