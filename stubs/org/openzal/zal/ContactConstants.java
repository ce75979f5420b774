// Stand-in for the host mail server's API (org.openzal.zal): names of contact fields.
package org.openzal.zal;

public class ContactConstants
{
  public static final String A_type = "type";
  public static final String A_groupMember = "groupMember";
  public static final String TYPE_GROUP = "group";
}
