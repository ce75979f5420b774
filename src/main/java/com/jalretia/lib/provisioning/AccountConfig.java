/*
 * Exposes one account's settings as a Config limited to four attributes. Writes and deletes go to
 * the account's own AttributeWriter, and getValueNotInherited reads only the account's own
 * entries. getValue instead reads through a per-attribute reader obtained from the ConfigProvider
 * for this account, which is where inheritance happens. The typed getters unbox those values, and
 * history is forced off for external virtual accounts.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;

public class AccountConfig implements Config {

    private static ConfigType sType = ConfigType.account;

    private final List<Attribute> mAttributeList;
    private final Account mAccount;
    private final AttributeReader mAttributeReader;
    private final AttributeWriter mAttributeWriter;
    private final ConfigProvider mConfigProvider;

    /**
     * Maps each listed attribute to the reader the ConfigProvider returns for this account's
     * AttributeInstanceId; attributes outside mAttributeList have no entry.
     */
    private Map<Attribute, AttributeReader> mAggregatorMap;


    public AccountConfig(Account account, AttributeReader attributeReader, AttributeWriter attributeWriter, ConfigProvider configProvider) {

        mAccount = account;
        mAttributeReader = attributeReader;
        mAttributeWriter = attributeWriter;
        mConfigProvider = configProvider;

        mAttributeList = new ArrayList<Attribute>();
        mAttributeList.add(Attribute.debranded);
        mAttributeList.add(Attribute.historyEnabled);
        mAttributeList.add(Attribute.videoChatEnabled);
        mAttributeList.add(Attribute.domainAdminMaxMailQuota);

        mAggregatorMap = new HashMap<Attribute, AttributeReader>();
        // Must run after mAccount, mConfigProvider and mAttributeList are set, because it calls
        // getId() and iterates the list.
        populateAggregatorMap();
    }

    private void populateAggregatorMap() {
        for(Attribute attribute : mAttributeList) {
            mAggregatorMap.put(
                attribute,
                mConfigProvider.getAttributeReaderFromAttributeInstanceId
                    (
                        new AttributeInstanceId(
                            ConfigType.account,
                            this.getId(),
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
        // Uses the provider-supplied reader rather than mAttributeReader; read() substitutes the
        // attribute default when that reader returns null.
        return attribute.<T>read(mAggregatorMap.get(attribute));
    }

    @Override
    public <T> T getValueNotInherited(Attribute attribute) {
        return attribute.<T>readNotInherited(mAttributeReader);
    }

    @Override
    public String getId() {
        return mAccount.getId();
    }

    @Override
    public String getName() {
        return mAccount.getName();
    }

    @Override
    public ConfigType getType() {
        return sType;
    }

    @Override
    public void deleteAttribute(Attribute attribute) {
        attribute.delete(mAttributeWriter);
    }

    public boolean isDebranded() {
        return (Boolean)getValue(Attribute.debranded);
    }

    public boolean isHistoryEnabled() {
        // External virtual accounts always report false; the account's own value is read only to
        // log a debug line when it was set to true.
        if(mAccount.isIsExternalVirtualAccount()) {
            Boolean value = getValueNotInherited(Attribute.historyEnabled);
            if(value != null && value ) {
                ZELog.chat.debug("chat historyEnabled attribute has no effect on external account");
            }
            return false;
        }
        return (Boolean)getValue(Attribute.historyEnabled);
    }

    public boolean isVideoChatEnabled() { return (Boolean)getValue(Attribute.videoChatEnabled); }

    /**
     * read() never yields null here because the default is -1L, so the unboxing always has a
     * value.
     */
    public long getDomainAdminMaxMailQuota() { return (Long)getValue(Attribute.domainAdminMaxMailQuota); }
    public void setDomainAdminMaxMailQuota(Long domainAdminMaxMailQuota) throws InvalidValueForAttributeError {
        Attribute.domainAdminMaxMailQuota.write(mAttributeWriter, domainAdminMaxMailQuota);
    }

}
