/*
 * Builds MetadataExtractor instances for three kinds of source: a whole account, a loaded item, or
 * an item's database row paired with its account id. Only the account extractor receives the
 * mailbox manager, chat helper, license manager and clock held here. The item extractors get just
 * their own inputs.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.google.inject.Inject;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.v2.MetadataExtractor;
import com.jalretia.license.LicenseManager;

import org.openzal.zal.Account;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Item;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraMetadataExtractorFactory
{
  private final MailboxManager mMailboxManager;
  private final ChatBackupHelper mChatBackupHelper;
  private final LicenseManager mLicenseManager;
  private final Clock mClock;

  @Inject
  public ZimbraMetadataExtractorFactory(MailboxManager mailboxManager, ChatBackupHelper chatBackupHelper, LicenseManager licenseManager)
  {
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mLicenseManager = licenseManager;
    // The injected constructor uses the real clock, while the four-argument constructor lets
    // callers supply their own Clock.
    mClock = ActualClock.sInstance;
  }

  public ZimbraMetadataExtractorFactory(MailboxManager mailboxManager,
                                        ChatBackupHelper chatBackupHelper,
                                        LicenseManager licenseManager,
                                        Clock clock)
  {
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mLicenseManager = licenseManager;
    mClock = clock;
  }

  public MetadataExtractor makeMetadataExtractor(Account account)
  {
    // A new extractor is created on each call; nothing is cached.
    return new ZimbraAccountMetadataExtractor(mMailboxManager, mChatBackupHelper, mLicenseManager, account, mClock);
  }

  public MetadataExtractor makeMetadataExtractor(Item item)
  {
    return new ZimbraItemMetadataExtractor(item);
  }

  public MetadataExtractor makeMetadataExtractor(FullItemInfo itemInfo, ZimbraId accountId)
  {
    return new ZimbraItemDbMetadataExtractor(itemInfo,accountId);
  }
}
