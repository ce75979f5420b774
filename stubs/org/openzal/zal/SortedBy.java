// Stand-in for the host mail server's API (org.openzal.zal): search result orders.
package org.openzal.zal;

public enum SortedBy
{
  NONE,
  DATE_ASC,
  DATE_DESC
}
