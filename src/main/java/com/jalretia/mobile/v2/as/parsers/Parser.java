package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Parser interface is defines the contract to which the class that parse the data coming from
 * the device needs to comply.
 */
public interface Parser {

  /**
   * Each implementation turns one request body, read with its context, into a Command.
   */
  Command parse(Context context, InputStream inputStream) throws IOException;
}
