/*
 * Assembles a single Container snapshot of server-wide configuration under fixed keys: domains,
 * distribution lists, global and local configuration, servers, classes of service and zimlets. The
 * domain list is fetched once and shared by the domain and distribution-list builders together
 * with the optional requested domains. A ZimbraException from getAllDomains propagates to the
 * caller.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.List;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraStoreServerConfigurations {


  /**
   * These strings are the top-level keys of the built container, so code that reads a snapshot
   * back must use the same names.
   */
  private final static String DOMAINS = "domains";
  private final static String DIST_LIST = "distributionsList";
  private final static String GLOBAL_CONFIG = "globalConfig";
  private final static String LOCAL_CONFIG = "localConfig";
  private final static String SERVER_CONFIG = "serverConfig";
  private final static String COS_CONFIG = "cos";
  private final static String ZIMLETS = "zimlets";


  private final Provisioning mProvisioning;

  public ZimbraStoreServerConfigurations(final Provisioning provisioning) {
    mProvisioning = provisioning;
  }

  /**
   * Passes a null domain list, which readContainer and the one-argument
   * readAllServerConfigurations rely on for the unrestricted snapshot.
   */
  public Container buildContainer() throws ZimbraException {
    return buildContainer(null);
  }
  public Container buildContainer(List<String> domainList) throws ZimbraException {

    // Fetched once and handed to both the domain and distribution-list containers, so the two
    // sections are built from the same domain list.
    List<Domain> allDomainList = mProvisioning.getAllDomains();

    Container container = new ContainerImpl();
    container.putListContainer(DOMAINS, new ZimbraStoreDomainsContainer(mProvisioning, allDomainList, domainList).getContainers());

    container.putListContainer(DIST_LIST, new ZimbraDistributionListsStoreContainer(mProvisioning, allDomainList, domainList).getContainers());

    // Global and local configuration are stored as single containers taken from index 0 of their
    // lists. The remaining sections are stored as whole lists through putListContainer.
    container.putContainer(GLOBAL_CONFIG, new ZimbraStoreGlobalConfigurationContainer(mProvisioning).getContainers().get(0));
    container.putContainer(LOCAL_CONFIG, new ZimbraStoreLocalConfigurationContainer().getContainers().get(0));
    container.putListContainer(SERVER_CONFIG, new ZimbraStoreServerConfigurationContainer(mProvisioning).getContainers());
    container.putListContainer(COS_CONFIG, new ZimbraStoreCosContainer(mProvisioning).getContainers());
    container.putListContainer(ZIMLETS, new ZimbraStoreZimletsContainer(mProvisioning).getContainers());

    return container;
  }

}
