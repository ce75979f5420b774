/*
 * Config listener that switches Tika's Microsoft Office parsing on or off; each update hands the
 * same flag to TikaMimeHandler for the legacy Office, OOXML and old Excel parsers.
 */
package com.jalretia.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.config.ConfigListener;
import com.jalretia.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.OldExcelParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;

public class MicrosoftParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private TikaMimeHandler mTikaMimeHandler;

  @Inject
  public MicrosoftParsingEnabledStatusSwitchListener(final TikaMimeHandler tikaMimeHandler){
    mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update(Boolean enabled)
  {
    // The three calls share one flag, so legacy and XML-based Office formats are toggled together
    // and cannot be set apart through this listener.
    mTikaMimeHandler.updateParserEnabled(OfficeParser.class, enabled);
    mTikaMimeHandler.updateParserEnabled(OOXMLParser.class,enabled);
    mTikaMimeHandler.updateParserEnabled(OldExcelParser.class,enabled);
  }
}
