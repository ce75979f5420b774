// Stand-in for the host mail server's API (org.openzal.zal): the importer of a data source; a GAL data source copies
// the address list of the owner's domain into a contacts folder of the owner's mailbox.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataImport
{
  private final DataSource mDataSource;

  public DataImport(@NotNull DataSource dataSource)
  {
    mDataSource = dataSource;
  }

  public boolean isGalImport()
  {
    return DataSourceType.gal.equals(mDataSource.getType().name());
  }

  /**
   * Adds a contact for every address list entry (only those created since the last import unless
   * fullSync); a disabled data source imports only when forced.
   */
  public void importGal(int folderId, boolean fullSync, boolean force)
  {
    if (!isGalImport())
    {
      throw new ZimbraException("data source " + mDataSource.getName() + " is not a GAL data source");
    }
    if (!force && !mDataSource.getBooleanAttr(ProvisioningImp.A_zimbraDataSourceEnabled, true))
    {
      return;
    }
    Date started = new Date();
    Date lastSync = fullSync ? null : mDataSource.getGeneralizedTimeAttr(ProvisioningImp.A_zimbraGalLastSuccessfulSyncTimestamp);
    Account account = mDataSource.getAccount();
    ProvisioningImp provisioning = new ProvisioningImp();
    Mailbox mailbox = Mailbox.getByAccount(account);
    OperationContext context = new OperationContext(account);

    for (Provisioning.GalSearchResult.GalContact contact : provisioning.galSearch(account, "", 0, -1).getContactList())
    {
      String id = contact.getSingleAttr(ProvisioningImp.A_zimbraId);
      if (lastSync != null)
      {
        Entry source = provisioning.getAccountById(id);
        if (source == null)
        {
          source = provisioning.getDistributionListById(id);
        }
        Date created = source == null ? null : source.getGeneralizedTimeAttr(ProvisioningImp.A_zimbraCreateTimestamp);
        if (created != null && !created.after(lastSync))
        {
          continue;
        }
      }
      Map<String, String> fields = new HashMap<String, String>();
      for (Map.Entry<String, Object> attr : contact.getAttrs().entrySet())
      {
        if (!attr.getKey().equals(ProvisioningImp.A_zimbraId) && !attr.getKey().equals("type") && attr.getValue() instanceof String)
        {
          fields.put(attr.getKey(), (String) attr.getValue());
        }
      }
      mailbox.createContact(context, new ParsedContact(fields), folderId, null);
    }
    mDataSource.applyModifications(Collections.singletonMap(ProvisioningImp.A_zimbraGalLastSuccessfulSyncTimestamp,
      ProvisioningImp.formatGeneralizedTime(started)));
  }
}
