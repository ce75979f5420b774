/*
 * Checks an account's metadata. checkMetadata copies the account's states and runs the base
 * ordering and duplicate checks. For each state, checkState also reads the attrs container and
 * reports an invalid account when it is empty. Otherwise it collects COS ids and mail domains into
 * sets that accumulate over every account checked by the same instance. getCosList and
 * getDomainList return those live sets.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidBackupAccountMetadata;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.backup.MetadataHasNoStatesException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.ZimbraId;

public class CoherencyCheckMetadataAccount extends CoherencyCheckMetadata
{
  private final Set<String> mCosList = new HashSet<String>();
  private final Set<String> mDomainList = new HashSet<String>();

  public CoherencyCheckMetadataAccount(
      CoherencyCheckExceptionReceiver exceptionReceiver
  )
  {
    super(exceptionReceiver);
  }

  public void checkMetadata(BackupAccount entry) throws MetadataHasNoStatesException, VfsError
  {
    // Copied into a new list before the base check iterates it.
    List<MetadataState> states = new ArrayList<MetadataState>(entry.getMetadata().getStates());
    check("account", entry.getId().toString(), states);
  }

  @Override
  protected void check(String type, String id, List<MetadataState> metadataStates) throws MetadataHasNoStatesException, VfsError
  {
    super.check(type, id, metadataStates);
  }

  @Override
  protected Map<String, Object> checkState(MetadataState state, String type, String id) throws VfsError
  {
    // An empty attrs container is reported, and no COS or domain is collected for that state.
    Container attrs = state.getContainer().getContainer("attrs");
    if(attrs.isEmpty())
    {
      mExceptionReceiver.receiveException(new InvalidBackupAccountMetadata(new ZimbraId(id)));
    } else
    {
      if(attrs.has(ProvisioningImp.A_zimbraCOSId))
      {
        mCosList.add(attrs.getString(ProvisioningImp.A_zimbraCOSId));
      }

      if(attrs.has("mail"))
      {
        String mail;
        // Reads the list form first and falls back to a single string when reading the list
        // throws.
        try
        {
          mail = attrs.getListString(ProvisioningImp.A_mail).iterator().next();
        }catch (Throwable t)
        {
          mail = attrs.getString(ProvisioningImp.A_mail);
        }
        int domainIndex = mail.indexOf("@");
        // An index above zero excludes addresses that start with the separator; for "a@b" the
        // index is 1 and "b" is added.
        if(domainIndex > 0 && domainIndex < mail.length())
        {
          mDomainList.add(mail.substring(mail.indexOf("@") + 1));
        }
      }
    }
    // Base ordering and duplicate checks run for every state, including those with empty attrs.
    return super.checkState(state, type, id);
  }

  public Collection<String> getCosList()
  {
    return mCosList;
  }

  public Collection<String> getDomainList()
  {
    return mDomainList;
  }
}
