/*
 * Validates the server configuration backups in a store. It reads every saved configuration, flags
 * any that lacks a required section, and checks that each given COS id and domain name appears in
 * at least one configuration. Problems are reported to the exception receiver rather than thrown,
 * so check returns normally. The caller's COS and domain lists are consumed in place as matches
 * are found.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ServerConfig;
import com.jalretia.lib.Container;
import com.jalretia.utils.ExceptionReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.ProvisioningImp;

public class CoherencyCheckServerConfigurations
{
  /**
   * A configuration counts as valid only if its container has all seven of these keys; extra keys
   * are allowed.
   */
  private final List<String> CONFIG_SECTIONS = Arrays.asList(
          "distributionsList",
          "cos",
          "globalConfig",
          "domains",
          "zimlets",
          "localConfig",
          "serverConfig"
  );

  /**
   * Used only to label an invalid configuration in its report: day, month, two-digit year, then
   * hour, minute and second, with '#' between date and time.
   */
  private final DateFormat DATE_FORMAT = new SimpleDateFormat("dd_MM_yy#HH_mm_ss");

  private final BackupStoreReadOnlyAccessor mDestinationAccessor;
  private final ExceptionReceiver           mExceptionReceiver;

  public CoherencyCheckServerConfigurations(BackupStoreReadOnlyAccessor destinationAccessor, ExceptionReceiver exceptionReceiver)
  {
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
  }

  public void check(List<String> cosList, List<String> domainList)
  {
    List<ServerConfig> serverConfigurations;
    try
    {
      // If reading fails, a single wrapped exception is reported and no per-configuration checks
      // run.
      serverConfigurations = mDestinationAccessor.readAllServerConfigurations(mExceptionReceiver);
    }
    catch (Throwable e)
    {
      mExceptionReceiver.receiveException(new CoherencyCheckServerConfigurationsException(e));
      return;
    }

    checkServerConfig(serverConfigurations, cosList, domainList);
  }

  private void checkServerConfig(List<ServerConfig> serverConfigurations, List<String> cosList, List<String> domainList)
  {
    for (ServerConfig config : serverConfigurations)
    {
      Container configContainer = config.getContainer();

      if(!configContainer.keySet().containsAll(CONFIG_SECTIONS)) {
        mExceptionReceiver.receiveException(new CoherencyCheckServerConfigurationsException("Configuration backup " + DATE_FORMAT.format(config.getTime()) + " is not valid."));
      }

      // Both lists shrink across configurations, so an entry only has to be found in one backup,
      // and each search stops once its list is empty. The lists must support remove, and each
      // match removes one occurrence, so an entry listed twice needs two matches.
      if(!cosList.isEmpty() && configContainer.has("cos")) {
        cosList = searchCos(configContainer.getListContainer("cos"), cosList);
      }

      if(!domainList.isEmpty() && configContainer.has("domains")) {
        domainList = searchDomains(configContainer.getListContainer("domains"), domainList);
      }
    }

    // Whatever remains was found in no configuration: with cosList [a, b] and only a present in
    // the backups, the report names "b".
    if(!cosList.isEmpty()) {
      String notFound = StringUtils.join(cosList.toArray(), ", ");
      mExceptionReceiver.receiveException(new CoherencyCheckServerConfigurationsException("There are COS not found in any configuration backup: " + notFound));
    }

    if(!domainList.isEmpty()) {
      String notFound = StringUtils.join(domainList.toArray(), ", ");
      mExceptionReceiver.receiveException(new CoherencyCheckServerConfigurationsException("There are domains not found in any configuration backup: " + notFound));
    }
  }

  private List<String> searchDomains(Iterable<Container> domains, List<String> domainList)
  {
    for (Container domain : domains) {
      if(domainList.isEmpty()) break;
      if(domain.has(ProvisioningImp.A_zimbraDomainName)) {
        domainList.remove(domain.getString(ProvisioningImp.A_zimbraDomainName));
      }
    }
    return domainList;
  }

  private List<String> searchCos(Iterable<Container> coses, List<String> cosList)
  {
    for (Container cos : coses) {
      if(cosList.isEmpty()) break;
      // COS entries are matched on the zimbraId attribute and domains on the domain name
      // attribute; entries without that attribute are skipped.
      if(cos.has(ProvisioningImp.A_zimbraId)) {
        cosList.remove(cos.getString(ProvisioningImp.A_zimbraId));
      }
    }
    return cosList;
  }

}
