/*
 * Combines an ordered list of attribute readers into one reader, so a lookup tries each reader in
 * turn and the first non-null entry wins. The first reader counts as the object's own level:
 * non-inherited reads and the type of the combined id both come from it.
 */
package com.jalretia.lib.provisioning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeReaderAggregator implements AttributeReader {
    /**
     * Copy of the readers taken at construction; list order is the lookup priority.
     */
    private final ArrayList<AttributeReader> mAttributeReaders;

    public AttributeReaderAggregator(AttributeReader... attributeReaders) {
        this(Arrays.asList(attributeReaders));
    }

    public AttributeReaderAggregator(Collection<AttributeReader> attributeReaders) {
        mAttributeReaders = new ArrayList<>(attributeReaders);
    }

    @Override
    public Object getEntry(String key) {
        for (AttributeReader reader : mAttributeReaders) {
            Object value = reader.getEntry(key);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    @Nullable
    @Override
    public Object getEntryNotInherited(String key) {
        // Reads only the first reader, so the list must not be empty.
        return mAttributeReaders.get(0).getEntryNotInherited(key);
    }

    @Override
    public List<Config> createConfig(ConfigProvider configProvider) {
        List<Config> hierarchy = new ArrayList<>();

        for (AttributeReader attributeReader : mAttributeReaders) {
            hierarchy.addAll(attributeReader.createConfig(configProvider));
        }

        return hierarchy;
    }

    @NotNull
    @Override
    public ObjectId getId() {
        if (!mAttributeReaders.isEmpty()) {
            if (mAttributeReaders.size() == 1) {
                return mAttributeReaders.get(0).getId();
            } else {
                // Several readers give an id of the first reader's type with the fixed id
                // "aggregator"; an empty list ends in the exception below.
                return new ObjectId(mAttributeReaders.get(0).getId().getConfigType(), "aggregator");
            }
        }

        throw new RuntimeException("Empty attributeReaderAggregator");
    }
}
