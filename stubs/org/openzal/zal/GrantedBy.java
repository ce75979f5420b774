// Stand-in for the host mail server's API (org.openzal.zal): how a rights grantee is named.
package org.openzal.zal;

public enum GrantedBy
{
  id,
  name
}
