/*
 * Backs up and restores an account's chat relationships. Each method first looks up the chat user
 * by the account's name. Dumping encodes every relationship into the same four fields, either as a
 * JSON array or as a list of Containers, under the relationships key. Restoring reads such a JSON
 * array back and adds each entry to the user. isChatAvailable reads the chat module switch.
 */
package com.jalretia.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.services.ChatModuleSwitches;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class ChatBackupHelperImpl implements ChatBackupHelper {

    /**
     * Both dump formats and restore share these keys, so renaming one stops old backups from being
     * read.
     */
    public static final String RELATIONSHIP_KEY = "relationships";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_GROUP = "group";
    public static final String FIELD_BUDDY_ADDRESS = "buddyAddress";
    public static final String FIELD_BUDDY_NICKNAME = "buddyNickname";
    private final UserProvider mUserProvider;
    private final ChatModuleSwitches mChatModuleSwitches;

    @Inject
    public ChatBackupHelperImpl(UserProvider userProvider, ChatModuleSwitches chatModuleSwitches) {
        mUserProvider = userProvider;
        mChatModuleSwitches = chatModuleSwitches;
    }

    @Override
    public boolean isChatAvailable() {
        // The switch is read live on each call and not cached, so toggling it takes effect at
        // once.
        return mChatModuleSwitches.getModuleSwitch().isOn();
    }

    @Override
    public JSONObject dumpToJson(Account account) throws ChatDbException, ZimbraException {
        JSONObject jsonData = new JSONObject();
        User chatAccount = mUserProvider.getUser(new SpecificAddress(account.getName()));
        JSONArray relationshipsArray = new JSONArray();
        // An account with no relationships yields an empty array under the key rather than a
        // missing key, so restore's getJSONArray still finds it.
        for (Relationship relationship : chatAccount.getRelationships()) {
            relationshipsArray.add(encodeRelationshipToJson(relationship));
        }
        jsonData.put(RELATIONSHIP_KEY, relationshipsArray);
        return jsonData;
    }

    @Override
    public Container dumpToContainer(Account account) throws ChatDbException {
        User chatAccount = mUserProvider.getUser(new SpecificAddress(account.getName()));
        // Same content as dumpToJson, built as Containers. ZEUtils.buildContainer turns each field
        // map into one Container.
        ArrayList<Container> array = new ArrayList<>();
        for (Relationship relationship : chatAccount.getRelationships()) {
            array.add(encodeRelationshipToContainer(relationship));
        }
        ContainerListContainer relationshipsArray = new ContainerListContainer(array);
        Container data = new ContainerImpl();
        data.putListContainer(RELATIONSHIP_KEY, relationshipsArray);
        return data;
    }

    private JSONObject encodeRelationshipToJson(Relationship relationship) {
        JSONObject jsonRelationship = new JSONObject();
        // Type and buddy address are stored via toString. Restore reverses them with
        // RelationshipType.valueOf and a new SpecificAddress, so the type's toString must yield
        // the enum constant's name.
        jsonRelationship.put(FIELD_TYPE, relationship.getType().toString());
        jsonRelationship.put(FIELD_BUDDY_ADDRESS, relationship.getBuddyAddress().toString());
        jsonRelationship.put(FIELD_BUDDY_NICKNAME, relationship.getBuddyNickname());
        jsonRelationship.put(FIELD_GROUP, relationship.getGroup());
        return jsonRelationship;
    }

    private Container encodeRelationshipToContainer(Relationship relationship) {
        Map<String, Object> map = new HashMap<>();
        map.put(FIELD_TYPE, relationship.getType().toString());
        map.put(FIELD_BUDDY_ADDRESS, relationship.getBuddyAddress().toString());
        map.put(FIELD_BUDDY_NICKNAME, relationship.getBuddyNickname());
        map.put(FIELD_GROUP, relationship.getGroup());
        return ZEUtils.buildContainer(map);
    }

    @Override
    public void restoreFromJson(Account account, JSONObject jsonObject)
            throws ChatDbException, ZimbraException, JSONException {
        User chatAccount = mUserProvider.getUser(new SpecificAddress(account.getName()));
        // Entries are added one at a time in array order. If one fails, those before it have
        // already been passed to addRelationship.
        JSONArray relationships = jsonObject.getJSONArray(RELATIONSHIP_KEY);
        for (int i = 0; i < relationships.size(); i++) {
            restoreRelationshipFromJSONObject(chatAccount, relationships.getJSONObject(i));
        }
    }

    private void restoreRelationshipFromJSONObject(User chatAccount, JSONObject relationship) throws ChatDbException {
        // valueOf throws IllegalArgumentException unless the stored string is exactly a constant
        // name.
        Relationship.RelationshipType relationshipType =
                Relationship.RelationshipType.valueOf(relationship.getString(FIELD_TYPE));
        SpecificAddress buddyAddress = new SpecificAddress(relationship.getString(FIELD_BUDDY_ADDRESS));
        String buddyNickname = relationship.getString(FIELD_BUDDY_NICKNAME);
        // Only the group is optional, and a missing group becomes an empty string. Type, address
        // and nickname are read with getString.
        String group = relationship.optString(FIELD_GROUP, "");
        chatAccount.addRelationship(buddyAddress, relationshipType, buddyNickname, group);
    }
}
