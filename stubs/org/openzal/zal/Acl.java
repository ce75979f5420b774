// Stand-in for the host mail server's API (org.openzal.zal): a folder's access control list. It is kept in the folder's metadata under "acl" as a list of
// {"zid": grantee id, "gt": grantee type, "r": rights, "pw": password} maps.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Acl
{
  public static final byte GRANTEE_USER = 1;
  public static final byte GRANTEE_GROUP = 2;
  public static final byte GRANTEE_AUTHUSER = 3;
  public static final byte GRANTEE_COS = 4;
  public static final byte GRANTEE_DOMAIN = 5;
  public static final byte GRANTEE_PUBLIC = 6;
  public static final byte GRANTEE_GUEST = 7;
  public static final byte GRANTEE_KEY = 8;

  public static final String METADATA_KEY = "acl";

  private static final byte[] sTypes = {GRANTEE_USER, GRANTEE_GROUP, GRANTEE_AUTHUSER, GRANTEE_COS, GRANTEE_DOMAIN,
    GRANTEE_PUBLIC, GRANTEE_GUEST, GRANTEE_KEY};
  private static final String[] sTypeNames = {"usr", "grp", "all", "cos", "dom", "pub", "guest", "key"};
  private static final char[] sRightChars = {'r', 'w', 'i', 'd', 'x', 'a', 'p', 'f'};
  private static final short[] sRightBits = {1, 2, 4, 8, 16, 256, 512, 1024};

  @NotNull private final List<Grant> mGrants;

  public Acl()
  {
    mGrants = new ArrayList<Grant>();
  }

  /** Grants the rights to the grantee, replacing an earlier grant to the same grantee. */
  public void grantAccess(@Nullable String granteeId, byte granteeType, short rights, @Nullable String password)
  {
    Iterator<Grant> it = mGrants.iterator();
    while (it.hasNext())
    {
      Grant grant = it.next();
      if (grant.getGranteeType() == granteeType
        && (granteeId == null ? grant.getGranteeId() == null : granteeId.equals(grant.getGranteeId())))
      {
        it.remove();
      }
    }
    mGrants.add(new Grant(granteeId, granteeType, rights, password));
  }

  @NotNull
  public List<Grant> getGrants()
  {
    return new ArrayList<Grant>(mGrants);
  }

  public boolean isEmpty()
  {
    return mGrants.isEmpty();
  }

  /** The rights the account has through this list: its own grant, its domain's, and grants to everybody. */
  @NotNull
  public Short getGrantedRights(@NotNull Account account)
  {
    String domainId = null;
    try
    {
      Domain domain = new ProvisioningImp().getDomain(account);
      domainId = domain == null ? null : domain.getId();
    }
    catch (RuntimeException ignore)
    {
      // no domain: only user and everybody grants apply
    }
    short rights = 0;
    for (Grant grant : mGrants)
    {
      byte type = grant.getGranteeType();
      // Only user, domain, authenticated-user and public grants count here, so a grant to a group
      // or COS the account belongs to adds no rights, whereas the server's ACL also gives rights
      // through group membership and the account's COS.
      if ((type == GRANTEE_USER && account.getId().equals(grant.getGranteeId()))
        || (type == GRANTEE_DOMAIN && domainId != null && domainId.equals(grant.getGranteeId()))
        || type == GRANTEE_AUTHUSER || type == GRANTEE_PUBLIC)
      {
        rights |= grant.getGrantedRights();
      }
    }
    return rights;
  }

  @NotNull
  public static String typeToString(byte type)
  {
    for (int i = 0; i < sTypes.length; i++)
    {
      if (sTypes[i] == type)
      {
        return sTypeNames[i];
      }
    }
    throw new IllegalArgumentException("unknown grantee type: " + type);
  }

  @NotNull
  public static String rightsToString(short rights)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < sRightBits.length; i++)
    {
      if ((rights & sRightBits[i]) != 0)
      {
        sb.append(sRightChars[i]);
      }
    }
    return sb.toString();
  }

  /** Writes this list into an item's metadata (removes the key when empty). */
  public void encodeInto(@NotNull Metadata metadata)
  {
    if (mGrants.isEmpty())
    {
      metadata.put(METADATA_KEY, null);
      return;
    }
    MetadataList list = new MetadataList();
    for (Grant grant : mGrants)
    {
      Metadata entry = new Metadata();
      entry.put("zid", grant.getGranteeId());
      entry.put("gt", (long) grant.getGranteeType());
      entry.put("r", (long) grant.getGrantedRights());
      entry.put("pw", grant.getPassword());
      list.add(entry);
    }
    metadata.put(METADATA_KEY, list);
  }

  /** The list kept in an item's encoded metadata, or null when it holds none. */
  @Nullable
  public static Acl fromItemMetadata(@Nullable String encodedMetadata)
  {
    if (encodedMetadata == null || encodedMetadata.isEmpty())
    {
      return null;
    }
    MetadataList list = new Metadata(encodedMetadata).getList(METADATA_KEY);
    if (list == null)
    {
      return null;
    }
    Acl acl = new Acl();
    for (int i = 0; i < list.size(); i++)
    {
      Metadata entry = list.getMap(i);
      acl.mGrants.add(new Grant(entry.get("zid"), (byte) entry.getLong("gt", GRANTEE_USER),
        (short) entry.getLong("r", 0), entry.get("pw")));
    }
    return acl;
  }
}
