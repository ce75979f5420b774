// Stand-in for the host mail server's API (org.openzal.zal): one grant of a folder's access control list.
package org.openzal.zal;

import org.jetbrains.annotations.Nullable;

public class Grant
{
  @Nullable private final String mGranteeId;
  private final byte mGranteeType;
  private final short mRights;
  @Nullable private final String mPassword;

  public Grant(@Nullable String granteeId, byte granteeType, short rights, @Nullable String password)
  {
    mGranteeId = granteeId;
    mGranteeType = granteeType;
    mRights = rights;
    mPassword = password;
  }

  @Nullable
  public String getGranteeId()
  {
    return mGranteeId;
  }

  public byte getGranteeType()
  {
    return mGranteeType;
  }

  public short getGrantedRights()
  {
    return mRights;
  }

  @Nullable
  public String getPassword()
  {
    return mPassword;
  }

  /** Grants to everybody (authenticated users, public) have no single grantee. */
  public boolean hasGrantee()
  {
    return mGranteeType != Acl.GRANTEE_AUTHUSER && mGranteeType != Acl.GRANTEE_PUBLIC;
  }

  /** The grantee's account, group or domain name when it is known to provisioning, else its id. */
  @Nullable
  public String getGranteeName()
  {
    if (mGranteeId == null)
    {
      return null;
    }
    try
    {
      Provisioning provisioning = new ProvisioningImp();
      if (mGranteeType == Acl.GRANTEE_USER)
      {
        Account account = provisioning.getAccountById(mGranteeId);
        if (account != null)
        {
          return account.getName();
        }
      }
      else if (mGranteeType == Acl.GRANTEE_GROUP)
      {
        DistributionList list = provisioning.getDistributionListById(mGranteeId);
        if (list != null)
        {
          return list.getName();
        }
      }
      else if (mGranteeType == Acl.GRANTEE_DOMAIN)
      {
        Domain domain = provisioning.getDomainById(mGranteeId);
        if (domain != null)
        {
          return domain.getName();
        }
      }
    }
    catch (RuntimeException ignore)
    {
      // name lookup failed: the id stands for the name
    }
    return mGranteeId;
  }
}
