/*
 * Config listener that enables or disables Tika's OpenDocument parser, passing each updated flag
 * directly to TikaMimeHandler.updateParserEnabled; the shared handler, not this class, keeps the
 * resulting parser state.
 */
package com.jalretia.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.odf.OpenDocumentParser;

public class ODFParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private final TikaMimeHandler mTikaMimeHandler;

  @Inject
  public ODFParsingEnabledStatusSwitchListener(final TikaMimeHandler tikaMimeHandler){
    mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update(Boolean enabled)
  {
    mTikaMimeHandler.updateParserEnabled(OpenDocumentParser.class,enabled);
  }
}
