/*
 * Config listener that switches Tika archive parsing on or off: each update passes the new flag to
 * the shared TikaMimeHandler for the compressed-stream, package and RAR parsers.
 */
package com.jalretia.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.pkg.CompressorParser;
import org.apache.tika.parser.pkg.PackageParser;
import org.apache.tika.parser.pkg.RarParser;

public class ArchivesParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private TikaMimeHandler mTikaMimeHandler;

  @Inject
  public ArchivesParsingEnabledStatusSwitchListener(final TikaMimeHandler tikaMimeHandler){
   mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update(Boolean enabled)
  {
    // All three parsers get the same flag, so archive formats are enabled or disabled as one
    // group, never one by one.
    mTikaMimeHandler.updateParserEnabled(CompressorParser.class,enabled);
    mTikaMimeHandler.updateParserEnabled(PackageParser.class,enabled);
    mTikaMimeHandler.updateParserEnabled(RarParser.class,enabled);
  }
}
