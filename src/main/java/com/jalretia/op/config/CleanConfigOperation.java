/*
 * Scans a replicated Hazelcast map, including entries already marked deleted, and expires each
 * entry that is flagged expired, has been deleted for over thirty days, or whose owning
 * provisioning object (account, domain, cos, server or delegated pair) no longer resolves. exec
 * walks the entries and asks isEntryExpired about each one. Before each expiry,
 * checkAllMembersAvailable requires every other listed server to be reachable. An inner Cache
 * records per object id whether the object is gone, so entries sharing an object query
 * provisioning once per run, and exec clears it at the end. Parameters, feedback and notification
 * factories are fixed objects built in the constructor.
 */
package com.jalretia.op.config;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.config.AttributeInstanceId;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.HazelcastClusterMemberUnreachableError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.hazelcast.HazelcastEntry;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.lib.Clock;

public class CleanConfigOperation extends BaseOperation {

    /**
     * Thirty days in milliseconds, 2,592,000,000; a deleted entry whose timestamp is older than
     * this is expired.
     */
    private static final long MONTH_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    private final HazelcastServiceAccessor mHazelcastServiceAccessor;
    private final ConfigAccessor mConfigAccessor;
    private final Clock mClock;
    private final GenericNotificationBuilderFactory mGenericNotificationBuilderFactory;
    private final Provisioning mProvisioning;
    private final String mMapName;
    private final Container mParameters;
    private final GenericOperationStopper mOperationStopper;
    private final FeedbackProvider mFeedbackProvider;
    private final Cache mCache;

    @Inject
    public CleanConfigOperation(
            HazelcastServiceAccessor hazelcastServiceAccessor,
            ConfigAccessor configAccessor,
            Clock clock,
            Provisioning provisioning,
            @Assisted(value = "mapName") String mapName,
            @Assisted(value = "requester") String requester
    )
    {
        super(
            new OperationInfo(new OperationId(), "clean", "remove expired attributes",
                ModuleName.CONFIG, true, false,
                Collections.emptySet(),
                "zimbra", requester,
                new OperationGroupSet(OperationGroup.CONFIG), false, false));

        mHazelcastServiceAccessor = hazelcastServiceAccessor;
        mConfigAccessor = configAccessor;
        mClock = clock;
        // The notification factory receives this operation and an empty feedback template; the
        // same instance is returned by both notification getters whatever severity or sensitivity
        // is asked for.
        mGenericNotificationBuilderFactory = new GenericNotificationBuilderFactory(this, "");
        mProvisioning = provisioning;
        mMapName = mapName;
        mParameters = new ContainerImpl();
        mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
        // Both feedback calls hand back the same parameter container at once; waitFeedback does
        // not use its timeout.
        mFeedbackProvider = new FeedbackProvider() {
            @Override
            public Container waitFeedback(long timeout) {
                return mParameters;
            }

            @Override
            public Container getFeedback() {
                return mParameters;
            }
        };
        mCache = new Cache();
    }

    @NotNull
    @Override
    public Container exportParameters()
    {
        return mParameters;
    }

    @NotNull
    @Override
    public FeedbackProvider getFeedbackProvider()
    {
        return mFeedbackProvider;
    }

    @NotNull
    @Override
    public OperationStopper getOperationStopper()
    {
        return mOperationStopper;
    }

    @NotNull
    @Override
    public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel) {
        return mGenericNotificationBuilderFactory;
    }

    @NotNull
    @Override
    public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean sensitive) {
        return mGenericNotificationBuilderFactory;
    }

    @Override
    public void exec()
            throws OperationBlockingError {

        // The log context is opened for the length of the scan; the finally block ends it whether
        // the scan completes or throws.
        CurrentLogContext.begin().setOperation(this).freeze();
        try {
            // Deleted entries are fetched too, so that deletions older than a month can be
            // expired.
            Map<String, HazelcastEntry> map = mHazelcastServiceAccessor
                    .getAllEntriesEvenDeleted(mMapName);
            Iterator<Map.Entry<String,HazelcastEntry>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String,HazelcastEntry> entry = iterator.next();
                if (isEntryExpired(entry.getKey(), entry.getValue())) {
                    // Reachability is rechecked before every single expiry, not once per run. An
                    // unreachable member throws OperationBlockingError, which stops the scan with
                    // the earlier expiries already done.
                    checkAllMembersAvailable();
                    mHazelcastServiceAccessor.expire(mMapName, entry.getKey());
                }
            }
        }
        finally {
            CurrentLogContext.end();
            // Clearing the cache makes the next exec query provisioning again instead of reusing
            // existence results from this run.
            mCache.clear();
        }
    }

    /**
     * Returns true in three ways, checked in order: the entry is already expired, the entry is
     * deleted with a timestamp over a month old, or the entry's object is missing from
     * provisioning. Example: with now at 3,000,000,000, a deleted entry stamped 400,000,000 is
     * before 408,000,000 and expires. The key must parse as an AttributeInstanceId.
     */
    private boolean isEntryExpired(String instanceIdAsString, HazelcastEntry hazelcastEntry) {
        if (hazelcastEntry.isExpired()) {
            return true;
        }
        if (hazelcastEntry.isDeleted() && hazelcastEntry.getTime() < mClock.now() - MONTH_MILLIS) {
            return true;
        }

        AttributeInstanceId instanceId = AttributeInstanceId.fromString(instanceIdAsString);
        ObjectId objectId = instanceId.getObjectId();

        // Each object id is looked up at most once per run, and a null lookup result is cached as
        // deleted.
        if (!mCache.isCached(objectId)) {
            Object object = null;
            switch (objectId.getConfigType()) {
                case account:
                    object = mProvisioning.getAccountById(objectId.getId());
                    break;
                case domain:
                    object = mProvisioning.getDomainById(objectId.getId());
                    break;
                case cos :
                    object = mProvisioning.getCosById(objectId.getId());
                    break;
                case server :
                    object = mProvisioning.getServerById(objectId.getId());
                    break;
                case delegated :
                    // a delegated id is an account id followed by a domain id
                    if (objectId.getId().length() == 2*36) {
                        Account account = mProvisioning.getAccountById(objectId.getId().substring(0, 36));
                        Domain domain;
                        try {
                            domain = mProvisioning.getDomainById(objectId.getId().substring(36, 2 * 36));
                        }
                        catch (NoSuchDomainException e) {
                            domain = null;
                        }
                        object = account != null && domain != null ? account : null;
                    }
                    else {
                        object = null;
                    }
                    break;
                case global:
                    // Global entries are never expired by this check and are never put in the
                    // cache.
                    return false;
            }
            mCache.cache(objectId, object == null);
        }
        // Reached only after the object id was cached above, so isDeleted does not throw here.
        return mCache.isDeleted(objectId);
    }

    /**
     * Walks the configured server list, skips the current server, and throws on the first server
     * Hazelcast reports unreachable; an empty list passes.
     */
    private void checkAllMembersAvailable()
            throws OperationBlockingError {
        for (String server: mConfigAccessor.getServerList()) {
            if (!mConfigAccessor.getCurrentServer().equals(server)) {
                if (!mHazelcastServiceAccessor.isNodeReachable(server)) {
                    HazelcastClusterMemberUnreachableError err = new HazelcastClusterMemberUnreachableError(server);
                    throw new OperationBlockingError(err);
                }
            }
        }
    }

    /**
     * Per-run map from object id to whether the object was found missing in provisioning.
     */
    class Cache {
        private final Map<ObjectId, Boolean> mCache;

        public Cache() {
            mCache = new HashMap<>();
        }

        public boolean isCached(ObjectId objectId) {
            return mCache.containsKey(objectId);
        }

        public boolean isDeleted(ObjectId objectId) {
            // Precondition: the id is cached or of global type. Global ids always report deleted,
            // and any other uncached id throws RuntimeException.
            if (mCache.containsKey(objectId) || ConfigType.global.equals(objectId.getConfigType())) {
                return ConfigType.global.equals(objectId.getConfigType()) || mCache.get(objectId);
            }
            else {
                throw new RuntimeException();
            }
        }

        public void cache(ObjectId objectId, boolean deleted) {
            mCache.put(objectId, deleted);
        }

        public void clear() {
            mCache.clear();
        }
    }
}
