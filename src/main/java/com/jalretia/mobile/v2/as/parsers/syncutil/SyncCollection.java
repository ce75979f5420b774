/*
 * Holds one collection entry of a sync exchange: its class, sync key, collection id, flags, window
 * size, option blocks, parsed commands and supported-sync data. Jackson builds it through the
 * annotated constructor. A null class becomes ItemType.Unknown, and null commands, sms option or
 * supported sync get fresh defaults; every other argument is stored as given and may stay null.
 * After construction only the sync option can be replaced. toFolderInfo turns the entry into a
 * FolderInfo, and equals and hashCode compare a subset of the fields.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.FolderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains available informations for the sync collection
 */
@JsonIgnoreProperties({"commands", "supportedSync"})
public class SyncCollection {

    // Never null after construction, because a missing class name falls back to ItemType.Unknown.
    private final ItemType                    mClass;
    private final String                      mSyncKey;
    private final String                      mCollectionId;
    private final Boolean                     mDeletedAsMove;
    private final Optional<Boolean>           mGetChanges;
    private final Integer                     mWindowSize;
    // Not final: setSyncOption can swap it later, which also changes equals and hashCode, so an
    // instance held in a hash-based collection keeps a stale hash if this is replaced.
    private       Optional<SyncOptions>       mSyncOption;
    // Never null after construction; a null argument becomes new Optional<>() with no argument,
    // and the same holds for mSupportedSync.
    private       Optional<SyncOptions>       mSmsOption;
    private final Optional<Boolean>           mConversationMode;
    // Holds either the list passed in or a new empty ArrayList, and getCommands hands out this
    // same list object, so changes made through it show here.
    private final List<CommandInSync>         mCommands;
    private final Optional<SupportedSync>     mSupportedSync;

    // Jackson matches each parameter to the JSON property named on it, and a property missing from
    // the input normally arrives as null, which is why the null checks below exist. commands and
    // supportedSync are listed in @JsonIgnoreProperties, so they stay out of the JSON and rely on
    // the defaults set here.
    @JsonCreator
    public SyncCollection(@JsonProperty("syncKey") String syncKey,
                          @JsonProperty("className") ItemType className,
                          @JsonProperty("collectionId") String collectionId,
                          @JsonProperty("deletedAsMove") Boolean deletedAsMove,
                          @JsonProperty("getChanges") Optional<Boolean> getChanges,
                          @JsonProperty("windowSize") Integer windowSize,
                          @JsonProperty("syncOption") Optional<SyncOptions> syncOption,
                          @JsonProperty("smsOption") Optional<SyncOptions> smsOption,
                          @JsonProperty("conversationMode") Optional<Boolean> conversationMode,
                          @JsonProperty("commands") List<CommandInSync> commands,
                          @JsonProperty("supportedSync") Optional<SupportedSync> supportedSync){
        mClass = className != null ? className : ItemType.Unknown;
        mSyncKey = syncKey;
        mCollectionId = collectionId;
        mDeletedAsMove = deletedAsMove;
        mGetChanges = getChanges;
        mWindowSize = windowSize;
        mSyncOption = syncOption;
        mConversationMode = conversationMode;
        if(commands == null){
            this.mCommands = new ArrayList<>();
        }else{
            this.mCommands = commands;
        }
        if(smsOption == null){
            mSmsOption = new Optional<>();
        }else{
            mSmsOption = smsOption;
        }
        if(supportedSync == null){
            mSupportedSync = new Optional<>();
        }else{
            mSupportedSync = supportedSync;
        }
    }

    // Accepts null; equals then treats two null sync options as equal, and hashCode uses 0 for it.
    public void setSyncOption(Optional<SyncOptions> syncOption) {
       mSyncOption = syncOption;
    }

    public ItemType getClassName(){
        return mClass;
    }

    public String getSyncKey(){
        return mSyncKey;
    }

    public String getCollectionId(){
        return mCollectionId;
    }

    public Boolean getDeletedAsMove(){
        return mDeletedAsMove;
    }

    // Without @JsonGetter, Jackson's bean naming would read this method as a property called
    // "changes"; the annotation keeps the name matching the constructor's getChanges parameter.
    @JsonGetter("getChanges")
    public Optional<Boolean> getChanges(){
        return mGetChanges;
    }

    public Integer getWindowSize(){
        return mWindowSize;
    }

    public Optional<SyncOptions> getSyncOption(){
        return mSyncOption;
    }

    public Optional<SyncOptions> getSmsOption() {
        return mSmsOption;
    }

    public Optional<Boolean> getConversationMode(){
        return mConversationMode;
    }

    public List<CommandInSync> getCommands(){
        return mCommands;
    }

    public Optional<SupportedSync> getSupportedSync() {
        return mSupportedSync;
    }

    /**
     * Build a folder info from the collection.
     * @return Folder info for this collection.
     */
    public FolderInfo toFolderInfo(){
        // The Unknown fallback mirrors the constructor default. The collection id is passed on as
        // stored, so it may be null.
        return new FolderInfo(mCollectionId,mClass != null ? mClass : ItemType.Unknown);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a SyncCollection.
        if (o == null || getClass() != o.getClass()) return false;

        SyncCollection that = (SyncCollection) o;

        // Equality uses eight fields: class, collection id, conversation mode, deletedAsMove,
        // getChanges, sync key, sync option and window size. Commands, sms option and supported
        // sync are not compared. Conversation mode, getChanges and sync option may be null; the
        // other compared fields except mClass are dereferenced, so they must be non-null.
        if (mClass != that.mClass) return false;
        if (!mCollectionId.equals(that.mCollectionId)) return false;
        if (mConversationMode != null ? !mConversationMode.equals(that.mConversationMode) : that.mConversationMode != null) return false;
        if (!mDeletedAsMove.equals(that.mDeletedAsMove)) return false;
        if (mGetChanges != null ? !mGetChanges.equals(that.mGetChanges) : that.mGetChanges != null) return false;
        if (!mSyncKey.equals(that.mSyncKey)) return false;
        if (mSyncOption != null ? !mSyncOption.equals(that.mSyncOption) : that.mSyncOption != null) return false;
        if (!mWindowSize.equals(that.mWindowSize)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields as equals, so equal collections share a hash; conversation
        // mode, getChanges and sync option may be null, the others must be non-null.
        int result = mClass.hashCode();
        result = 31 * result + mSyncKey.hashCode();
        result = 31 * result + mCollectionId.hashCode();
        result = 31 * result + mDeletedAsMove.hashCode();
        result = 31 * result + (mGetChanges != null ? mGetChanges.hashCode() : 0);
        result = 31 * result + mWindowSize.hashCode();
        result = 31 * result + (mSyncOption != null ? mSyncOption.hashCode() : 0);
        result = 31 * result + (mConversationMode != null ? mConversationMode.hashCode() : 0);
        return result;
    }
}
