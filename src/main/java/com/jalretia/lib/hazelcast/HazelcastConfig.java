/*
 * Builds a Hazelcast Config for this server. makeConfig assembles the member attributes, the
 * serializer for HazelcastEntry, fixed heartbeat and timeout properties, and the map configs from
 * the maps initializer, then the network settings. The network part turns off multicast and lists
 * every host from the config accessor as a TCP/IP member on one fixed port, with SSL enabled
 * through the injected context factory. Each call returns a new Config.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MemberAttributeConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SSLConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.config.TcpIpConfig;
import com.jalretia.lib.ConfigAccessor;

import java.util.Map;

/**
 * A class responsible for the configuration of Hazelcast. It encapsulate the logic that setup the network configuration, and all the setting
 * needed by hazelcast
 */
public class HazelcastConfig
{
    /**
     * Every member listens on this port with auto-increment off, so each server list entry "a"
     * becomes member "a:8736" and peers must be reachable there.
     */
    private static final int PORT = 8736;
    private final ConfigAccessor mConfigAccessor;
    private final HazelcastMapsInitializer mHazelcastMapsInitializer;
    private final HazelcastSSLContextFactory mHazelcastSSLContextFactory;
    private final HazelcastEntrySerializer mHazelcastSerializer;

    @Inject
    public HazelcastConfig(ConfigAccessor configAccessor,
                           HazelcastMapsInitializer hazelcastMapsInitializer,
                           HazelcastSSLContextFactory hazelcastSSLContextFactory,
                           HazelcastEntrySerializer hazelcastEntrySerializer)
    {
        mConfigAccessor = configAccessor;
        mHazelcastMapsInitializer = hazelcastMapsInitializer;
        mHazelcastSSLContextFactory = hazelcastSSLContextFactory;
        mHazelcastSerializer = hazelcastEntrySerializer;
    }

    protected SerializerConfig makeSerializerConfig()
    {
        final SerializerConfig serializerConfig = new SerializerConfig()
                .setImplementation(mHazelcastSerializer)
                .setTypeClass(HazelcastEntry.class);
        return serializerConfig;
    }

    protected SSLConfig makeSslConfig()
    {
        final SSLConfig sslConfig = new SSLConfig()
                .setEnabled(true)
                .setFactoryImplementation(mHazelcastSSLContextFactory);
        return sslConfig;
    }

    /**
     * Changes the passed NetworkConfig in place and returns that same object; makeConfig passes in
     * the Config's own network config and sets it back.
     */
    protected NetworkConfig makeNetworkConfig(final NetworkConfig aNetworkConfig)
    {
        final SSLConfig sslConfig = makeSslConfig();
        // With multicast off, members join only through the explicit TCP/IP member list built
        // below.
        aNetworkConfig.getJoin().getMulticastConfig().setEnabled(false);
        TcpIpConfig tcpIpConfig = aNetworkConfig.getJoin().getTcpIpConfig();
        tcpIpConfig.setEnabled(true);

        for (String hostname : mConfigAccessor.getServerList())
        {
            tcpIpConfig.addMember(hostname + ":" + PORT);
        }

        final NetworkConfig networkConfig = aNetworkConfig
                .setPort(PORT)
                .setPortAutoIncrement(false)
                .setSSLConfig(sslConfig);
        return networkConfig;
    }

    public Config makeConfig()
    {
        Config config = new Config();
        // Hazelcast loads classes through the loader that loaded this class.
        config.setClassLoader(getClass().getClassLoader());
        config.setMemberAttributeConfig(makeMemberAttributeConfig());

        final SerializerConfig serializerConfig = makeSerializerConfig();
        config.getSerializationConfig().addSerializerConfig(serializerConfig);

        // A minimum cluster size of 1 lets a lone member start without waiting for peers. Members
        // unheard from for 30 seconds count as gone, operations time out after 8 seconds, and
        // connection attempts after 5.
        config.setProperty("hazelcast.initial.min.cluster.size", "1");
        config.setProperty("hazelcast.max.no.heartbeat.seconds", "30");
        config.setProperty("hazelcast.client.max.no.heartbeat.seconds", "30");
        config.setProperty("hazelcast.operation.call.timeout.millis", "8000");
        config.setProperty("hazelcast.socket.connect.timeout.seconds", "5");

        final Map<String, MapConfig> hazelcastMapConfigs = mHazelcastMapsInitializer.getAllMapConfigs();
        config.setMapConfigs(hazelcastMapConfigs);

        // The current server name serves both as the instance name and as the "name" member
        // attribute.
        config.setInstanceName(mConfigAccessor.getCurrentServer());
        // The network settings are built last, on top of the defaults the new Config already
        // holds.
        config.setNetworkConfig(makeNetworkConfig(config.getNetworkConfig()));
        return config;
    }

    private MemberAttributeConfig makeMemberAttributeConfig()
    {
        MemberAttributeConfig memberAttributeConfig = new MemberAttributeConfig();
        // Both attribute values come from the config accessor and are attached to this member.
        memberAttributeConfig.setStringAttribute("name", mConfigAccessor.getCurrentServer());
        memberAttributeConfig.setStringAttribute("zimbra.ldap.password", mConfigAccessor.getLdapPassword());
        return memberAttributeConfig;
    }
}
