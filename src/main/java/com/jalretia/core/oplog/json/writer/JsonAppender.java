/*
 * Contract for appending JSON objects to a sink and releasing it.
 */
package com.jalretia.core.oplog.json.writer;

import com.jalretia.lib.json.JSONObject;

import java.io.IOException;

interface JsonAppender {

  public void append(JSONObject json) throws IOException;

  public void close();
}
