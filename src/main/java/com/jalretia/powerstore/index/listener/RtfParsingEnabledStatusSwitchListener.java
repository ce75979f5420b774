/*
 * Config listener that turns Tika's RTF parser on or off by passing each updated flag to
 * TikaMimeHandler.updateParserEnabled for RTFParser; the handler reference is its only state.
 */
package com.jalretia.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.rtf.RTFParser;

public class RtfParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private TikaMimeHandler mTikaMimeHandler;

  @Inject
  public RtfParsingEnabledStatusSwitchListener(final TikaMimeHandler tikaMimeHandler){
    mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update(Boolean enabled)
  {
    mTikaMimeHandler.updateParserEnabled(RTFParser.class, enabled);
  }
}
