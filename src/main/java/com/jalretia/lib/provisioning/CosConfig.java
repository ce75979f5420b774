/*
 * Configuration view of one class of service that exposes three attributes. Writes and own-level
 * reads use the cos's own writer and reader. getValue instead reads through a per-attribute chain
 * of readers that the provider builds once at construction, so inherited values are found without
 * rebuilding the chain on each read.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Cos;

public class CosConfig implements Config {
    private static ConfigType sType = ConfigType.cos;

    private final List<Attribute> mAttributeList;
    private final Cos mCos;
    private final AttributeReader mAttributeReader;
    private final AttributeWriter mAttributeWriter;
    private final ConfigProvider mConfigProvider;
    /**
     * One aggregated reader per listed attribute, covering the cos level and the levels after it
     * in that attribute's hierarchy.
     */
    private Map<Attribute, AttributeReader> mAggregatorMap;

    public CosConfig(
            Cos cos,
            AttributeReader attributeReader,
            AttributeWriter attributeWriter,
            ConfigProvider configProvider) {
        mCos = cos;
        mAttributeReader = attributeReader;
        mAttributeWriter = attributeWriter;
        mConfigProvider = configProvider;

        mAttributeList = new ArrayList<>();
        mAttributeList.add(Attribute.debranded);
        mAttributeList.add(Attribute.historyEnabled);
        mAttributeList.add(Attribute.videoChatEnabled);

        mAggregatorMap = new HashMap<>();
        // Must run after mCos and mConfigProvider are assigned, since it calls getId() and the
        // provider.
        populateAggregatorMap();
    }

    private void populateAggregatorMap() {
        for (Attribute attribute : mAttributeList) {
            mAggregatorMap.put(
                    attribute,
                    mConfigProvider.getAttributeReaderFromAttributeInstanceId(
                            new AttributeInstanceId(
                                    ConfigType.cos,
                                    getId(),
                                    attribute
                            )
                    )
            );
        }
    }

    @Override
    public void setAttribute(Attribute attribute, Object value) throws InvalidValueForAttributeError {
        attribute.write(mAttributeWriter, value);
    }

    @Override
    public List<Attribute> getAttributeList() {
        return mAttributeList;
    }

    @Override
    public <T> T getValue(Attribute attribute) {
        // Passes the attribute's aggregated reader, whose getEntry returns the first level's
        // non-null entry, to attribute.read; attributes outside mAttributeList have no entry in
        // the map.
        return attribute.read(mAggregatorMap.get(attribute));
    }

    @Override
    public <T> T getValueNotInherited(Attribute attribute) {
        // Gives readNotInherited only the cos's own reader, with no chain.
        return attribute.readNotInherited(mAttributeReader);
    }

    @Override
    public String getId() {
        return mCos.getId();
    }

    @Override
    public String getName() {
        return mCos.getName();
    }

    @Override
    public ConfigType getType() {
        return sType;
    }

    @Override
    public void deleteAttribute(Attribute attribute) {
        attribute.delete(mAttributeWriter);
    }
}
