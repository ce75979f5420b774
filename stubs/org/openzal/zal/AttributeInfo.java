// Stand-in for the host mail server's API (org.openzal.zal): what the directory schema says of an attribute
// (kind of value, single or multi-valued, immutable, deprecated), for the attributes the stand-in knows
// (those named by ProvisioningImp's A_* constants).
package org.openzal.zal;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttributeInfo
{
  enum Kind
  {
    STRING, BOOLEAN, LONG, TIME
  }

  private static final Set<String> sMultiValued = new HashSet<String>(Arrays.asList(
    ProvisioningImp.A_objectClass, ProvisioningImp.A_mail, ProvisioningImp.A_zimbraMailAlias, ProvisioningImp.A_zimbraACE,
    ProvisioningImp.A_zimbraMailDeliveryAddress, ProvisioningImp.A_zimbraAllowFromAddress, ProvisioningImp.A_zimbraChildAccount,
    ProvisioningImp.A_zimbraChildVisibleAccount, ProvisioningImp.A_zimbraPrefChildVisibleAccount,
    ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, ProvisioningImp.A_zimbraHsmPolicy,
    ProvisioningImp.A_zimbraServiceEnabled, ProvisioningImp.A_zimbraServiceInstalled, ProvisioningImp.A_zimbraDomainCOSMaxAccounts,
    ProvisioningImp.A_zimbraAdminConsoleUIComponents, ProvisioningImp.A_zimbraShareInfo, ProvisioningImp.A_zimbraAuthTokens,
    ProvisioningImp.A_zimbraMailHostPool, ProvisioningImp.A_zimbraPrefWhenInFolderIds, ProvisioningImp.A_zimbraInterceptAddress,
    ProvisioningImp.A_zimbraMailForwardingAddress
  ));
  private static final Set<String> sLong = new HashSet<String>(Arrays.asList(
    ProvisioningImp.A_zimbraMailQuota, ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, ProvisioningImp.A_zimbraMailDomainQuota,
    ProvisioningImp.A_zimbraDomainMaxAccounts, ProvisioningImp.A_zimbraContactMaxNumEntries,
    ProvisioningImp.A_zimbraMailSignatureMaxLength, ProvisioningImp.A_zimbraZimletPriority
  ));
  private static final Set<String> sTime = new HashSet<String>(Arrays.asList(
    ProvisioningImp.A_zimbraCreateTimestamp, ProvisioningImp.A_zimbraLastLogonTimestamp, ProvisioningImp.A_zimbraPasswordModifiedTime,
    ProvisioningImp.A_zimbraGalLastSuccessfulSyncTimestamp, ProvisioningImp.A_zimbraPrefOutOfOfficeFromDate,
    ProvisioningImp.A_zimbraPrefOutOfOfficeUntilDate
  ));
  private static final Set<String> sImmutable  = new HashSet<String>(Arrays.asList(ProvisioningImp.A_zimbraId, ProvisioningImp.A_zimbraCreateTimestamp));
  private static final Set<String> sDeprecated = new HashSet<String>(Arrays.asList(ProvisioningImp.A_zimbraNotebookAccount));

  private static final Map<String, AttributeInfo> sInfos = new HashMap<String, AttributeInfo>();

  static
  {
    for (Field field : ProvisioningImp.class.getFields())
    {
      if (field.getName().startsWith("A_") && field.getType() == String.class && Modifier.isStatic(field.getModifiers()))
      {
        try
        {
          String name = (String) field.get(null);
          sInfos.put(name.toLowerCase(), new AttributeInfo(name));
        }
        catch (IllegalAccessException e)
        {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  private final String  mName;
  private final Kind    mKind;
  private final boolean mMultiValued;

  private AttributeInfo(String name)
  {
    mName = name;
    mMultiValued = sMultiValued.contains(name);
    if (sLong.contains(name))
    {
      mKind = Kind.LONG;
    }
    else if (sTime.contains(name))
    {
      mKind = Kind.TIME;
    }
    else if (name.startsWith("zimbraIs") || name.endsWith("Enabled") || name.equals(ProvisioningImp.A_zimbraHideInGal)
      || name.equals(ProvisioningImp.A_zimbraAllowAnyFromAddress))
    {
      mKind = Kind.BOOLEAN;
    }
    else
    {
      mKind = Kind.STRING;
    }
  }

  /**
   * Every attribute the stand-in knows (the launcher writes them into the host's zimbra-attrs.xml).
   */
  static java.util.Collection<AttributeInfo> all()
  {
    return sInfos.values();
  }

  @Nullable
  public static AttributeInfo getAttributeInfo(String name)
  {
    return name == null ? null : sInfos.get(name.toLowerCase());
  }

  public String getName()
  {
    return mName;
  }

  public boolean isDeprecated()
  {
    return sDeprecated.contains(mName);
  }

  public boolean isImmutable()
  {
    return sImmutable.contains(mName);
  }

  /**
   * Throws when the value does not fit the attribute (or, with checkImmutable, when the attribute may
   * not be set at all).
   */
  public void checkValue(Object value, boolean checkImmutable)
  {
    if (checkImmutable && isImmutable())
    {
      throw new ZimbraException("attribute " + mName + " is immutable");
    }
    List<String> values = Entry.toStrings(value);
    if (!mMultiValued && values.size() > 1)
    {
      throw new ZimbraException("attribute " + mName + " is single-valued");
    }
    for (String single : values)
    {
      // Only boolean, number and generalized-time values are checked here, so any other attribute
      // takes any string, whereas the server checks each value against the type, range and allowed
      // values its schema gives the attribute.
      switch (mKind)
      {
        case BOOLEAN:
          if (!single.equalsIgnoreCase("TRUE") && !single.equalsIgnoreCase("FALSE"))
          {
            throw new ZimbraException("attribute " + mName + " must be TRUE or FALSE: " + single);
          }
          break;
        case LONG:
          try
          {
            Long.parseLong(single.trim());
          }
          catch (NumberFormatException e)
          {
            throw new ZimbraException("attribute " + mName + " must be a number: " + single, e);
          }
          break;
        case TIME:
          if (ProvisioningImp.parseGeneralizedTime(single) == null)
          {
            throw new ZimbraException("attribute " + mName + " must be a generalized time: " + single);
          }
          break;
        default:
          break;
      }
    }
  }
}
