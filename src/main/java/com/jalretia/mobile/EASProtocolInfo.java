/*
 * Describes the ActiveSync protocol offered to one account and user agent. It reports the
 * available protocol versions as a sorted comma-separated string and lists the commands that are
 * advertised. Versions come from the globally enabled set, narrowed by a FilterManager for the
 * account and user agent and recomputed on every call.
 */
package com.jalretia.mobile;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.easfilter.FilterManager;
import com.jalretia.mobile.properties.MobileProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.Account;

public class EASProtocolInfo
{
  private static final String BASIC_EAS_OPTIONS = "Sync,SendMail,SmartForward,SmartReply,GetAttachment,GetHierarchy,CreateCollection,DeleteCollection,MoveCollection,FolderSync,FolderCreate,FolderDelete,FolderUpdate,MoveItems,GetItemEstimate,MeetingResponse,Search,Ping,ItemOperations";
  private static final String PROVISION_EAS_OPTIONS = ",Settings,Provision";

  private final Account mAccount;
  private final String mUserAgent;
  private final MobileProperties mMobileProperties;
  private FilterManager mFilterManager;

  @Inject
  public EASProtocolInfo(@Assisted Account account, @Assisted String userAgent, MobileProperties mobileProperties)
  {
    // Builds a FilterManager from the same properties; the other constructor takes one directly.
    this(account, userAgent, mobileProperties, new FilterManager(mobileProperties));
  }

  public EASProtocolInfo(
      Account account,
      String userAgent,
      MobileProperties mobileProperties,
      FilterManager filterManager
  )
  {
    mMobileProperties = mobileProperties;
    // A null account is rejected here, while a null user agent is accepted.
    if (account == null) throw new IllegalArgumentException("Account null");
    mAccount = account;
    mUserAgent = userAgent;
    mFilterManager = filterManager;
  }


  private Set<EasVersion> getEffectiveEnabledVersions()
  {
    Set<EasVersion> easVersions = EasVersion.ENABLED_VERSIONS_SET;
    easVersions = mFilterManager.getMatchingEASVersions(mAccount, mUserAgent, easVersions);

    // If the filters exclude every version, all enabled versions are offered rather than none.
    if(easVersions.isEmpty())
    {
      easVersions = EasVersion.ENABLED_VERSIONS_SET;
    }

    return easVersions;
  }

  public String getAvailableVersions()
  {
    return createString(getEffectiveEnabledVersions());
  }

  public String createString(Collection<EasVersion> easVersions)
  {
    StringBuilder sb = new StringBuilder(16);
    // Sorts a copy in EasVersion's natural order, leaving the argument unchanged; an empty
    // collection gives an empty string.
    ArrayList<EasVersion> sortedList = new ArrayList<EasVersion>(easVersions);
    Collections.sort(sortedList);
    Iterator<EasVersion> it = sortedList.iterator();
    while (it.hasNext()) {
      EasVersion version = it.next();
      sb.append(version.toString());
      // The comma goes only between items, so three versions give "a,b,c" with no trailing comma.
      if (it.hasNext()) {
        sb.append(',');
      }
    }

    return sb.toString();
  }

  public String getAvailableOptions()
  {
    String EASoptions = BASIC_EAS_OPTIONS;
    // Settings and Provision are appended to the basic command list only when provisioning is
    // enabled.
    if (mMobileProperties.isProvisioningEnabled()) {
      EASoptions += PROVISION_EAS_OPTIONS;
    }
    return EASoptions;
  }

  public boolean isEASEnabled(EasVersion version)
  {
    return getEffectiveEnabledVersions().contains(version);
  }
}
