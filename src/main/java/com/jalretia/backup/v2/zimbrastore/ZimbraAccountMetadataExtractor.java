/*
 * Builds the backup metadata of one account: attributes, identities, signatures, data sources,
 * group memberships, mailbox configuration and, unless the license is a MigLicense, chat.
 * getMetadata collects each part through the private dump methods. It puts them into one container
 * together with the mailbox id and a start timestamp, and wraps that as a single state keyed by
 * the account id. The sequence is the mailbox's last change id. The second constructor accepts a
 * clock so that the timestamp can be fixed.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.google.inject.Inject;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataExtractor;
import com.jalretia.backup.v2.MetadataImpl;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MetadataStateImpl;
import com.jalretia.core.config.AccountConfig;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.DataSource;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Identity;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Signature;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraAccountMetadataExtractor implements MetadataExtractor
{
  private final MailboxManager mMailboxManager;
  private final ChatBackupHelper mChatBackupHelper;
  private final LicenseManager mLicenseManager;
  private final Account mAccount;
  /**
   * Source of the start_date value; the injected constructor uses the real clock.
   */
  private final Clock mClock;

  @Inject
  public ZimbraAccountMetadataExtractor(
    MailboxManager mailboxManager,
    ChatBackupHelper chatBackupHelper,
    LicenseManager licenseManager,
    Account account
  )
  {
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mLicenseManager = licenseManager;
    mAccount = account;
    mClock = ActualClock.sInstance;
  }

  public ZimbraAccountMetadataExtractor(
    MailboxManager mailboxManager,
    ChatBackupHelper chatBackupHelper,
    LicenseManager licenseManager,
    Account account,
    Clock clock
  )
  {
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mLicenseManager = licenseManager;
    mAccount = account;
    mClock = clock;
  }

  private Container dumpAccountMetadata() throws ZimbraException
  {
    // Works on its own HashMap copy, so the put and removes below act only on that copy.
    Map<String, Object> attrMap = new HashMap<String, Object>(mAccount.getAttrs(false));

    // When the account has no explicit COS id, the id of the COS that getCOS returns is added, so
    // the dump always names one.
    if( false == attrMap.containsKey("zimbraCOSId") )
    {
      attrMap.put("zimbraCOSId", mAccount.getCOS().getId());
    }
    // These four keys are removed after the COS id is added; removing a key that is absent has no
    // effect on a HashMap.
    attrMap.remove(ProvisioningImp.A_zimbraLastLogonTimestamp);
    attrMap.remove(ProvisioningImp.A_cn);
    attrMap.remove(ProvisioningImp.A_zimbraMailHost);
    attrMap.remove(ProvisioningImp.A_zimbraAuthTokens);

    return ZEUtils.buildContainer(attrMap);
  }

  private ContainerListContainer dumpAccountIdentities() throws ZimbraException
  {
    ArrayList<Container> list = new ArrayList<>();

    // Elements arrive as Object and are cast, so anything that is not an Identity would throw
    // ClassCastException; list order follows getAllIdentities.
    for(Object obj : mAccount.getAllIdentities())
    {
      Identity identity = (Identity) obj;
      Container tmpObj;
      Map<String, Object> attrMap = identity.getAttrs(false);
      tmpObj = ZEUtils.buildContainer(attrMap);
      list.add(tmpObj);
    }

    return new ContainerListContainer(list);
  }

  private ContainerListContainer dumpAccountSignatures() throws ZimbraException
  {
    ArrayList<Container> list = new ArrayList<>();

    // Same pattern as identities: one container per signature, built from its attributes.
    for(Object obj : mAccount.getAllSignatures())
    {
      Signature signature = (Signature) obj;
      Container tmpObj;
      Map<String, Object> attrMap = signature.getAttrs(false);
      tmpObj = ZEUtils.buildContainer(attrMap);
      list.add(tmpObj);
    }

    return new ContainerListContainer(list);
  }

  private ContainerListContainer dumpAccountDatasources() throws ZimbraException
  {
    ArrayList<Container> list = new ArrayList<>();

    // Same pattern again: one container per data source.
    for(Object obj : mAccount.getAllDataSources())
    {
      DataSource datasource = (DataSource) obj;
      Container tmpObj;
      Map<String, Object> attrMap = datasource.getAttrs(false);
      tmpObj = ZEUtils.buildContainer(attrMap);
      list.add(tmpObj);
    }

    return new ContainerListContainer(list);
  }

  private Container dumpAccountConfig(Mailbox mbox)
  {
    // Mailbox-level settings are read through AccountConfig rather than from provisioning
    // attributes.
    final AccountConfig config = new AccountConfig(mbox);
    return config.dumpAttrs();
  }

  private Container dumpAccountChat(ChatBackupHelper helper)
  {
    // Default result: a container holding an empty "relationships" list, returned when chat is
    // unavailable or when dumping fails.
    final ContainerListContainer list = new ContainerListContainer(Collections.<Container>emptyList());
    Container result = new ContainerImpl();
    result.putListContainer("relationships", list);
    try
    {
      if(!helper.isChatAvailable())
      {
        return result;
      }

      result = helper.dumpToContainer(mAccount);
    }
    catch (Throwable t)
    {
      // Any Throwable is only logged, so a chat failure never fails the account dump, and result
      // keeps the default.
      ZELog.backup.warn("Error in backing up account's chat: " + t.getMessage());
    }
    return result;
  }

  private ContainerListContainer dumpAccountGroups() throws ZimbraException
  {
    List<DistributionList> dlistList = mAccount.getDistributionLists(true, null);

    ArrayList<Container> array = new ArrayList<>();
    // Each group adds one entry per alias of the account that is a member, plus one if the primary
    // name is a member; e.g. name and one alias both in group G give two entries with groupName G.
    for (DistributionList dlist : dlistList)
    {
      Container obj;
      Set<String> members = dlist.getAllMembersSet();
      for(String alias : mAccount.getMailAlias())
      {
        if(members.contains(alias))
        {
          obj = new ContainerImpl();
          obj.putString("address", alias);
          obj.putString("groupName", dlist.getName());
          array.add(obj);
        }
      }

      if (members.contains(mAccount.getName()))
      {
        obj = new ContainerImpl();
        obj.putString("address", mAccount.getName());
        obj.putString("groupName", dlist.getName());
        array.add(obj);
      }
    }

    return new ContainerListContainer(array);
  }

  @Override
  public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws ZimbraException
  {
    // The mailbox is looked up first because its id, its config and its last change id are all
    // used below.
    Mailbox mbox = mMailboxManager.getMailboxByAccount(mAccount);
    Container metadataContainer = new ContainerImpl();
    Container accountMetadata = dumpAccountMetadata();
    ContainerListContainer identities = dumpAccountIdentities();
    ContainerListContainer signatures = dumpAccountSignatures();
    ContainerListContainer datasources = dumpAccountDatasources();
    ContainerListContainer groups = dumpAccountGroups();
    Container accountConfig = dumpAccountConfig(mbox);

    // For a MigLicense the chat step is skipped, so the "chat" key is absent rather than empty.
    if(!(mLicenseManager.getLicense() instanceof MigLicense)) {
      Container chat = dumpAccountChat(mChatBackupHelper);
      metadataContainer.putContainer("chat", chat);
    }

    metadataContainer.putLong("mid", mbox.getId());
    metadataContainer.putContainer("attrs", accountMetadata);
    metadataContainer.putListContainer("identities", identities);
    metadataContainer.putListContainer("signatures", signatures);
    metadataContainer.putListContainer("datasources", datasources);
    metadataContainer.putListContainer("groups", groups);
    metadataContainer.putContainer("accountConfig", accountConfig);
    // The timestamp is read only after every part has been dumped.
    metadataContainer.putLong("start_date", mClock.now());

    MetadataState metadataState = new MetadataStateImpl(metadataContainer);
    Metadata metadata = new MetadataImpl(
            mAccount.getId(),
            Arrays.asList(metadataState));
    // The sequence is the mailbox's last change id at the time it is read here.
    metadata.setSequence(mbox.getLastChangeID());
    return metadata;
  }
}
