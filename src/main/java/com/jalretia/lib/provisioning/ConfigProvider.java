/*
 * Resolves configurations and attribute readers for the account, domain, cos, server, global and
 * delegated levels, using one reader/writer provider per level and Provisioning to fetch the
 * underlying entities. Lookups by ObjectId go through two maps filled in the constructor with one
 * builder per ConfigType, and each builder fetches the entity by id and wraps it. For inherited
 * values, an AttributeInstanceId becomes an ordered list of readers, one per level from the
 * object's own type onward in the order the instance id lists them, aggregated so the first level
 * holding a value wins. isInherited walks that same list to decide whether one instance's value
 * reaches another.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.NoSuchServerException;

/**
 * Guice keeps one instance per injector, so the builder maps are built once and shared by all
 * callers.
 */
@Singleton
public class ConfigProvider {
    private final AccountAttributeReaderWriterProvider mAccountAttributeReaderWriterProvider;
    private final DomainAttributeReaderWriterProvider mDomainAttributeReaderWriterProvider;
    private final CosAttributeReaderWriterProvider mCosAttributeReaderWriterProvider;
    private final ServerAttributeReaderWriterProvider mServerAttributeReaderWriterProvider;
    private final GlobalAttributeReaderWriterProvider mGlobalAttributeReaderWriterProvider;
    private final DelegatedAttributeReaderWriterProvider mDelegatedAttributeReaderWriterProvider;
    private final Provisioning mProvisioning;
    /**
     * Keyed by ConfigType; the constructor gives both maps an entry for each of the six enum
     * values, and neither map is changed afterwards.
     */
    private final HashMap<ConfigType, ConfigBuilder> mConfigBuilders;
    private final HashMap<ConfigType, AttributeReaderBuilder> mAttributeReaderBuilders;

    @Inject
    public ConfigProvider(
            AccountAttributeReaderWriterProvider accountAttributeReaderWriterProvider,
            DomainAttributeReaderWriterProvider domainAttributeReaderWriterProvider,
            CosAttributeReaderWriterProvider cosAttributeReaderWriterProvider,
            ServerAttributeReaderWriterProvider serverAttributeReaderWriterProvider,
            GlobalAttributeReaderWriterProvider globalAttributeReaderWriterProvider,
            DelegatedAttributeReaderWriterProvider delegatedAttributeReaderWriterProvider,
            Provisioning provisioning
    ) {
        mAccountAttributeReaderWriterProvider = accountAttributeReaderWriterProvider;
        mDomainAttributeReaderWriterProvider = domainAttributeReaderWriterProvider;
        mCosAttributeReaderWriterProvider = cosAttributeReaderWriterProvider;
        mServerAttributeReaderWriterProvider = serverAttributeReaderWriterProvider;
        mGlobalAttributeReaderWriterProvider = globalAttributeReaderWriterProvider;
        mDelegatedAttributeReaderWriterProvider= delegatedAttributeReaderWriterProvider;
        mProvisioning = provisioning;

        mConfigBuilders = new HashMap<>();
        // The builders only capture this instance; provisioning lookups and provider calls happen
        // when build is called, not here.
        populateConfigBuilders();

        mAttributeReaderBuilders = new HashMap<>();
        populateAttributeReaderBuilders();
    }

    private void populateAttributeReaderBuilders() {
        mAttributeReaderBuilders.put(ConfigType.account, new AttributeReaderBuilder() {
            @Override
            public AttributeReader build(String id) {
                // Accounts go through assertAccountById with no null check here, unlike the other
                // levels below.
                Account account = mProvisioning.assertAccountById(id);
                return getAccountAttributeReader(account);
            }
        });
        mAttributeReaderBuilders.put(ConfigType.domain, new AttributeReaderBuilder() {
            @Override
            public AttributeReader build(String id) {
                Domain domain = mProvisioning.getDomainById(id);
                // A missing domain ends in a RuntimeException naming the id, so a null entity
                // never reaches the provider.
                if (domain == null) {
                    throw new RuntimeException("Domain not found (" + id + ")");
                }
                return getDomainAttributeReader(domain);
            }
        });
        mAttributeReaderBuilders.put(ConfigType.cos, new AttributeReaderBuilder() {
            @Override
            public AttributeReader build(String id) {
                Cos cos = mProvisioning.getCosById(id);
                if (cos == null) {
                    throw new RuntimeException("Cos not found (" + id + ")");
                }
                return getCosAttributeReader(cos);
            }
        });
        mAttributeReaderBuilders.put(ConfigType.server, new AttributeReaderBuilder() {
            @Override
            public AttributeReader build(String id) {
                Server server = mProvisioning.getServerById(id);
                if (server == null) {
                    throw new RuntimeException("Server not found (" + id + ")");
                }
                return getServerAttributeReader(server);
            }
        });
        mAttributeReaderBuilders.put(ConfigType.global, new AttributeReaderBuilder() {
            @Override
            public AttributeReader build(String id) {
                // The id is ignored; every call returns a reader for the single global level.
                return getGlobalAttributeReader();
            }
        });
        mAttributeReaderBuilders.put(ConfigType.delegated, new AttributeReaderBuilder() {
            @Override
            public AttributeReader build(String id) {
                // No lookup: the id string goes straight to the delegated provider.
                return getDelegatedAttributeReader(id);
            }
        });
    }

    private void populateConfigBuilders() {
        mConfigBuilders.put(ConfigType.account, new ConfigBuilder() {
            @Override
            public Config build(String id) {
                // Same lookups and failures as the matching reader builders, but each result is a
                // full Config that also has its writer.
                Account account = mProvisioning.assertAccountById(id);
                return getAccountConfig(account);
            }
        });
        mConfigBuilders.put(ConfigType.domain, new ConfigBuilder() {
            @Override
            public Config build(String id) {
                Domain domain = mProvisioning.getDomainById(id);
                if (domain == null) {
                    throw new RuntimeException("Domain not found (" + id + ")");
                }
                return getDomainConfig(domain);
            }
        });
        mConfigBuilders.put(ConfigType.cos, new ConfigBuilder() {
            @Override
            public Config build(String id) {
                Cos cos = mProvisioning.getCosById(id);
                if (cos == null) {
                    throw new RuntimeException("Cos not found (" + id + ")");
                }
                return getCosConfig(cos);
            }
        });
        mConfigBuilders.put(ConfigType.server, new ConfigBuilder() {
            @Override
            public Config build(String id) {
                Server server = mProvisioning.getServerById(id);
                if (server == null) {
                    throw new RuntimeException("Server not found (" + id + ")");
                }
                return getServerConfig(server);
            }
        });
        mConfigBuilders.put(ConfigType.global, new ConfigBuilder() {
            @Override
            public Config build(String id) {
                return getGlobalConfig();
            }
        });
        mConfigBuilders.put(ConfigType.delegated, new ConfigBuilder() {
            @Override
            public Config build(String id) {
                return getDelegatedConfig(id);
            }
        });
    }

    /**
     * Each private reader helper just forwards to its level's provider, giving the reader without
     * a writer.
     */
    private AttributeReader getDelegatedAttributeReader(String accountConcatenateDomainId) {
        return mDelegatedAttributeReaderWriterProvider.createAttributeReaderForDelegated(
                accountConcatenateDomainId
        );
    }

    private AttributeReader getCosAttributeReader(Cos cos) {
        return mCosAttributeReaderWriterProvider.createAttributeReaderForCos(cos);
    }

    private AttributeReader getServerAttributeReader(Server server) {
        return mServerAttributeReaderWriterProvider.createAttributeReaderForServer(server);
    }

    private AttributeReader getGlobalAttributeReader() {
        return mGlobalAttributeReaderWriterProvider.createAttributeReaderForGlobal();
    }

    private AttributeReader getDomainAttributeReader(Domain domain) {
        return mDomainAttributeReaderWriterProvider.createAttributeReaderForDomain(domain);
    }

    private AttributeReader getAccountAttributeReader(Account account) {
        return mAccountAttributeReaderWriterProvider.createAttributeReaderForAccount(account);
    }

    /**
     * Each call builds a fresh reader and writer for the account and passes this provider along,
     * so the config can build its own inheritance chains.
     */
    public AccountConfig getAccountConfig(Account account) {
        return new AccountConfig(
                account,
                mAccountAttributeReaderWriterProvider.createAttributeReaderForAccount(account),
                mAccountAttributeReaderWriterProvider.createAttributeWriterForAccount(account),
                this
        );
    }

    public DomainConfig getDomainConfig(Domain domain) {
        return new DomainConfig(
                domain,
                mDomainAttributeReaderWriterProvider.createAttributeReaderForDomain(domain),
                mDomainAttributeReaderWriterProvider.createAttributeWriterForDomain(domain),
                this
        );
    }

    public CosConfig getCosConfig(Cos cos) {
        return new CosConfig(
                cos,
                mCosAttributeReaderWriterProvider.createAttributeReaderForCos(cos),
                mCosAttributeReaderWriterProvider.createAttributeWriterForCos(cos),
                this
        );
    }

    public ServerConfig getServerConfig(Server server) {
        return new ServerConfig(
                server,
                mServerAttributeReaderWriterProvider.createAttributeReaderForServer(server),
                mServerAttributeReaderWriterProvider.createAttributeWriterForServer(server),
                this
        );
    }

    /**
     * The global config takes no entity, only the global reader and writer.
     */
    public GlobalConfig getGlobalConfig() {
        return new GlobalConfig(
                mGlobalAttributeReaderWriterProvider.createAttributeReaderForGlobal(),
                mGlobalAttributeReaderWriterProvider.createAttributeWriterForGlobal(),
                this
        );
    }

    /**
     * The same id string keys both the reader and the writer.
     */
    public DelegatedConfig getDelegatedConfig(String accountConcatenateDomainId) {
        return new DelegatedConfig(
                accountConcatenateDomainId,
                mDelegatedAttributeReaderWriterProvider.createAttributeReaderForDelegated(accountConcatenateDomainId),
                mDelegatedAttributeReaderWriterProvider.createAttributeWriterForDelegated(accountConcatenateDomainId),
                this
        );
    }

    public Config getConfig(ObjectId id) {
        // The object's type picks the builder and its id is passed unchanged; since every type is
        // mapped, get never returns null for a non-null type.
        return mConfigBuilders.get(id.getConfigType()).build(id.getId());
    }

    public AttributeReader getAttributeReader(ObjectId objectId) {
        // Same dispatch as getConfig(ObjectId), but yields only the reader, with no writer or
        // config wrapper.
        return mAttributeReaderBuilders.get(objectId.getConfigType()).build(objectId.getId());
    }

    public AttributeReader getAttributeReaderFromAttributeInstanceId(AttributeInstanceId attributeInstanceId) {
        // The combined reader returns, for each key, the first non-null entry along the chain; an
        // empty chain makes its getId throw.
        return new AttributeReaderAggregator(getAttributeReaderListFromAttributeInstanceId(attributeInstanceId));
    }

    public List<AttributeReader> getAttributeReaderListFromAttributeInstanceId(AttributeInstanceId attributeInstanceId) {
        Collection<ConfigType> configTypeHierarchy = getHierarchy(attributeInstanceId);
        ObjectId objectId = attributeInstanceId.getObjectId();

        List<AttributeReader> readerHierarchy = new ArrayList<>();

        for (ConfigType configType : configTypeHierarchy) {
            // Example: an account A with hierarchy [account, cos, global] yields readers for
            // (account, A), (cos, the cos of A) and (global, "").
            readerHierarchy.add(getAttributeReader(getAncestorObjectId(objectId, configType)));
        }

        return readerHierarchy;
    }

    /**
     * Keeps the listed types from the first occurrence of the object's own type onward; e.g.
     * [account, cos, global] for a cos object gives [cos, global], and a type that is not listed
     * gives an empty list.
     */
    private Collection<ConfigType> getHierarchy(AttributeInstanceId attributeInstanceId) {
        Collection<ConfigType> completeHierarchy = attributeInstanceId.getHierarchy();
        Collection<ConfigType> filteredHierarchy = new ArrayList<>();

        boolean check = false;
        for (ConfigType configType : completeHierarchy) {
            // Once the own type is seen the flag stays set, so every later type is kept, repeats
            // included.
            if (!check && configType == attributeInstanceId.getObjectId().getConfigType()) {
                check = true;
            }
            if (check) {
                filteredHierarchy.add(configType);
            }
        }

        return filteredHierarchy;
    }

    /**
     * Maps one level of the chain to a concrete object: global maps to a global id with an empty
     * string, the object's own type maps to the object itself, and an account maps to its cos. Any
     * other pairing ends in a RuntimeException, so the chain for a non-account object may hold
     * only its own type and global.
     */
    private ObjectId getAncestorObjectId(ObjectId objectId, ConfigType parentType) {
        if (parentType.equals(ConfigType.global)) {
            return new ObjectId(ConfigType.global,"");
        } else if (objectId.getConfigType().equals(parentType)){
            return objectId;
        } else {
            if (objectId.getConfigType().equals(ConfigType.account)) {
                return getAncestorObjectIdForAccount(objectId.getId(), parentType);
            }
        }

        throw new RuntimeException();
    }

    private ObjectId getAncestorObjectIdForAccount(String id, ConfigType parentType) {
        // Resolves the cos through the account provider's parent lookup on the account fetched by
        // id; any parent type other than cos throws.
        if (parentType.equals(ConfigType.cos)) {
            return new ObjectId(
                    ConfigType.cos,
                    mAccountAttributeReaderWriterProvider.getCosIdParentForAccount(mProvisioning.assertAccountById(id))
            );
        }

        throw new RuntimeException();
    }

    /**
     * Decides whether the attribute at the registered instance takes its value from the object
     * named by attributeInstanceId. Equal ids count as inherited, and different attributes never
     * do. Otherwise the registered instance's chain is walked in order: reaching the target object
     * returns true, but an earlier level holding its own non-inherited value blocks the path and
     * returns false. Example: registered at account A, target cos C, chain [A, C, global]; if A
     * has its own value the result is false, otherwise reaching C gives true.
     */
    public boolean isInherited(AttributeInstanceId registeredAttributeInstanceId, AttributeInstanceId attributeInstanceId) {
        if (attributeInstanceId.equals(registeredAttributeInstanceId)) {
            return true;
        }

        if (attributeInstanceId.getAttribute().equals(registeredAttributeInstanceId.getAttribute())) {
            List<AttributeReader> attributeReaderHierarchy = getAttributeReaderListFromAttributeInstanceId(
                    registeredAttributeInstanceId
            );

            for (AttributeReader attributeReader : attributeReaderHierarchy) {
                // The match is checked before the own-value test, so a value set on the target
                // itself does not block the result.
                if (attributeReader.getId().equals(attributeInstanceId.getObjectId())) {
                    return true;
                } else {
                    if (attributeReader.getEntryNotInherited(attributeInstanceId.getAttribute().name()) != null) {
                        return false;
                    }
                }
            }
        }

        // Also reached when the target is not in the chain at all.
        return false;
    }

    public Config getConfig(ZEPAPIContext context) throws ZxError {
        // Enum.valueOf throws IllegalArgumentException for a type name outside ConfigType.
        ConfigType configType = ConfigType.valueOf(context.getParameter("type"));
        switch (configType) {
            case account: {
                // Unlike the map builders, a missing domain, server or cos here raises the
                // library's NoSuch exception carrying the requested id.
                Account account = mProvisioning.assertAccountById(context.getParameter("id"));
                return getAccountConfig(account);
            }
            case domain: {
                Domain domain = mProvisioning.getDomainById(context.getParameter("id"));
                if (domain == null) {
                    throw new NoSuchDomainException(context.getParameter("id"));
                }
                return getDomainConfig(domain);
            }
            case server: {
                Server server = mProvisioning.getServerById(context.getParameter("id"));
                if (server == null) {
                    throw new NoSuchServerException(context.getParameter("id"));
                }
                return getServerConfig(server);
            }
            case cos: {
                Cos cos = mProvisioning.getCosById(context.getParameter("id"));
                if (cos == null) {
                    throw new NoSuchCosException(context.getParameter("id"));
                }
                return getCosConfig(cos);
            }
            case global: {
                return getGlobalConfig();
            }
            // Only delegated reaches this branch, since every other ConfigType has a case.
            default:
                throw new RuntimeException("Requested config " + configType.name() + " is unknown.");
        }
    }


    /**
     * Builders stored in the maps above, one per ConfigType, each given the raw id string of an
     * ObjectId.
     */
    interface AttributeReaderBuilder {
        public AttributeReader build(String id);
    }

    interface ConfigBuilder {
        public Config build(String id);
    }
}
