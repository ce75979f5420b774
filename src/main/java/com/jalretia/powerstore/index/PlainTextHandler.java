/*
 * Limits indexing to plain-text and HTML content and hands both the capability check and the text
 * extraction to the shared mime handler.
 */
package com.jalretia.powerstore.index;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;

import javax.activation.DataSource;

import org.openzal.zal.index.Indexer;

@Singleton
public class PlainTextHandler implements Indexer
{
  private final TikaMimeHandler mTikaMimeHandler;
  private boolean mTikaCanHandle = false;

  @Inject
  public PlainTextHandler(TikaMimeHandler tikaMimeHandler)
  {
    mTikaMimeHandler = tikaMimeHandler;
  }

  public void init()
  {
    mTikaMimeHandler.init();
    // init must run before canHandle: until then mTikaCanHandle stays false and every type is
    // refused. If the delegate lacks either of the two types, neither type is accepted.
    mTikaCanHandle = mTikaMimeHandler.canHandle("text/plain","") && mTikaMimeHandler.canHandle("text/html","");
  }

  @Override
  public boolean canHandle(String lContentType, String lExt)
  {
    // The match ignores case, lExt is not consulted, and lContentType must be non-null.
    return ( mTikaCanHandle && (lContentType.equalsIgnoreCase("text/plain") || lContentType.equalsIgnoreCase("text/html")) );
  }

  @Override
  public String extractPlainText(DataSource lOriginalData, String lContentType, String lExt, String lDatafilename)
  {
    if (lDatafilename!= null && !lDatafilename.isEmpty()){
     ZELog.powerstore.debug("Jalretia indexing extractPlainText of: "+lDatafilename+"[cache miss]");
    }
    return mTikaMimeHandler.extractPlainText(lOriginalData,lContentType, lExt, lDatafilename);
  }

}
