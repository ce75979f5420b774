/*
 * Creates per-account attribute readers and writers backed by Hazelcast, and picks the COS id an
 * account inherits from. The reader and the writer are both HazelcastObjectAccessor instances
 * keyed by an ObjectId of type account with the account's id, built from the injected accessor and
 * clock. The COS lookup goes through Provisioning, falling back from the account's own COS to the
 * domain default and then to the COS named "default".
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class AccountAttributeReaderWriterProvider {
    private final Clock                   mClock;
    private final HazelcastServiceAccessor mAccessor;
    private final Provisioning             mProvisioning;
    @Inject
    public AccountAttributeReaderWriterProvider(Clock clock, HazelcastServiceAccessor accessor, Provisioning provisioning) {
        mClock = clock;
        mAccessor = accessor;
        mProvisioning = provisioning;
    }

    public AttributeWriter createAttributeWriterForAccount(final Account account) {
        // The id is built lazily in getId, so each call reads account.getId() afresh rather than
        // capturing it once.
        return new HazelcastObjectAccessor(mAccessor, mClock, new ObjectIdAccessor() {
            @Override
            public ObjectId getId() {
                return new ObjectId(ConfigType.account,account.getId());
            }
        });
    }


    /**
     * Fallback order: the account's COS id if it is set and found; otherwise the domain default
     * COS id if it is set and found; otherwise the id of the COS named "default". For example, an
     * account pointing at a missing COS, in a domain with no default COS, resolves to the
     * "default" COS.
     */
    public String getCosIdParentForAccount(Account account) {
        //find correct COSid for account
        String cosId;
        if (account.getCOSId() != null) {
            if (mProvisioning.getCosById(account.getCOSId()) == null) {

                Domain domain = mProvisioning.assertDomainById(account.getDomainId());
                if (domain.getDomainDefaultCOSId() != null) {
                    //take domain cosId if exists
                    if(mProvisioning.getCosById(domain.getDomainDefaultCOSId()) == null) {
                        //take default cosId if domain default cos not found
                        cosId = mProvisioning.getCosByName("default").getId();
                    } else cosId = domain.getDomainDefaultCOSId();
                } else {
                    //take default cosId if domain default id null
                    cosId = mProvisioning.getCosByName("default").getId();
                }
            } else {
                //take account cosId
                cosId = account.getCOSId();
            }
        } else {
            //take domain default cosId if set and exists, else default cosId
            Domain domain = mProvisioning.assertDomainById(account.getDomainId());
            String domainCosId = domain.getDomainDefaultCOSId();
            if (domainCosId != null && mProvisioning.getCosById(domainCosId) != null) {
                cosId = domainCosId;
            } else {
                cosId = mProvisioning.getCosByName("default").getId();
            }
        }
        return cosId;
    }

    public AttributeReader createAttributeReaderForAccount(final Account account) {
        return new HazelcastObjectAccessor(mAccessor, mClock, new ObjectIdAccessor() {
            @Override
            public ObjectId getId() {
                return new ObjectId(ConfigType.account,account.getId());
            }
        });
    }
}
