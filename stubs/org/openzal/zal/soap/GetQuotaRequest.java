// Stand-in for the host mail server's API (org.openzal.zal): the admin request for the quota usage of accounts.
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.AdministrationConstants;
import org.openzal.zal.XMLElement;

public class GetQuotaRequest
{
  private final String  mDomain;
  private final boolean mAllServers;
  private final Integer mLimit;
  private final Integer mOffset;
  private final String  mSortBy;
  private final Boolean mSortAscending;
  private final Boolean mRefresh;

  public GetQuotaRequest(
    String domain,
    boolean allServers,
    Integer limit,
    Integer offset,
    String sortBy,
    Boolean sortAscending,
    Boolean refresh
  )
  {
    mDomain = domain;
    mAllServers = allServers;
    mLimit = limit;
    mOffset = offset;
    mSortBy = sortBy;
    mSortAscending = sortAscending;
    mRefresh = refresh;
  }

  @NotNull
  public XMLElement toXMLElement()
  {
    XMLElement element = new XMLElement(AdministrationConstants.GET_QUOTA_USAGE_REQUEST);
    element.addAttribute(AdministrationConstants.A_DOMAIN, mDomain);
    element.addAttribute("allServers", mAllServers);
    element.addAttribute(AdministrationConstants.A_LIMIT, mLimit);
    element.addAttribute(AdministrationConstants.A_OFFSET, mOffset);
    element.addAttribute(AdministrationConstants.A_SORT_BY, mSortBy);
    element.addAttribute(AdministrationConstants.A_SORT_ASCENDING, mSortAscending);
    element.addAttribute(AdministrationConstants.A_REFRESH, mRefresh);
    return element;
  }
}
