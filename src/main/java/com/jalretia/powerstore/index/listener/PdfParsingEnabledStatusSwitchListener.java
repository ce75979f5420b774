/*
 * One of several config listeners that share the injected TikaMimeHandler; the value arrives
 * through ConfigListener.update, and the set of enabled parsers lives in that handler, so this
 * class holds no state besides the handler reference.
 */
package com.jalretia.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.pdf.PDFParser;

/**
 * Toggles the Tika PDF parser, forwarding the boolean unchanged on
 * every update.
 */
public class PdfParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private final TikaMimeHandler mTikaMimeHandler;

  @Inject
  public PdfParsingEnabledStatusSwitchListener(final TikaMimeHandler tikaMimeHandler){
    mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update(Boolean enabled)
  {
    mTikaMimeHandler.updateParserEnabled(PDFParser.class, enabled);
  }
}
