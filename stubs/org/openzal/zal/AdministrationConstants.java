// Stand-in for the host mail server's API (org.openzal.zal): names of the admin SOAP interface.
package org.openzal.zal;

public class AdministrationConstants
{
  public static final String ADMIN_SERVICE_URI       = "/service/admin/soap/";
  public static final String NAMESPACE_STR           = "urn:zimbraAdmin";
  public static final String GET_QUOTA_USAGE_REQUEST = "GetQuotaUsageRequest";
  public static final String E_ACCOUNT               = "account";
  public static final String A_DOMAIN                = "domain";
  public static final String A_ID                    = "id";
  public static final String A_NAME                  = "name";
  public static final String A_LIMIT                 = "limit";
  public static final String A_OFFSET                = "offset";
  public static final String A_SORT_BY               = "sortBy";
  public static final String A_SORT_ASCENDING        = "sortAscending";
  public static final String A_REFRESH               = "refresh";
  public static final String A_QUOTA_USED            = "used";
  public static final String A_QUOTA_LIMIT           = "limit";
}
