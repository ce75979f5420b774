/*
 * Chooses the Parser that turns an incoming request body into a command, using the lower-cased
 * command name and the protocol version in the Context. Two static maps hold the per-version
 * parsers. They share twelve commands and differ only in how sendmail, smartreply and smartforward
 * are parsed. Each constructor call adds the injected search parser to both maps, while sync and
 * resolverecipients are handled before any map lookup.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.CollectionTypeProviderFactory;
import com.jalretia.mobile.v2.as.Context;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class ParserFactory {

    private final SyncParserFactory mSyncParserFactory;
    private final CollectionTypeProviderFactory mCollectionTypeProviderFactory;
    private final ResolveRecipientsParser mResolveRecipientsParser;
    /**
     * Shared by every instance. The static block below builds it, and each constructor call then
     * gives it a "search" entry, so search has no parser until the first instance exists.
     */
    private static final HashMap<String, Parser> mCommandMapEAS14;
    private static final HashMap<String, Parser> mCommandMapEAS25;

    @Inject
    public ParserFactory(SyncParserFactory syncParserFactory,
                         CollectionTypeProviderFactory collectionTypeProviderFactory,
                         SearchParser searchParser,
                         ResolveRecipientsParser resolveRecipientsParser) {
        mSyncParserFactory = syncParserFactory;
        mCollectionTypeProviderFactory = collectionTypeProviderFactory;
        mResolveRecipientsParser = resolveRecipientsParser;
        // Both maps are static, so constructing a second instance replaces the "search" entry in
        // the maps that every instance reads.
        mCommandMapEAS14.put("search", searchParser);
        mCommandMapEAS25.put("search", searchParser);
    }

    public Parser create(Context context) {

        HashMap<String, Parser> commandMap;

        // Versions at or above EAS_140 use the map with separate send, reply and forward parsers;
        // older versions use the map where all three go to SimpleMIMEParser.
        if (context.getEasVersion().isAtLeast(EasVersion.EAS_140)) {
            commandMap = mCommandMapEAS14;
        } else {
            commandMap = mCommandMapEAS25;
        }

        // Lower-casing makes the match case-insensitive, so "FolderSync" and "FOLDERSYNC" both
        // find the "foldersync" entry.
        String command = context.getCommandType().toLowerCase();
        OptionsParser optionsParser;
        // For iOS clients the options parser is built with FilterType.NoFilter; only the sync
        // branch below passes it on.
        if (context.isiOS()) {
            optionsParser = new OptionsParser(FilterType.NoFilter);
        } else {
            optionsParser = new OptionsParser();
        }

        // Sync gets a new parser on each call, built from the context's collection type provider.
        if (command.equals("sync")) {
            return mSyncParserFactory.create(mCollectionTypeProviderFactory.create(context),
                    optionsParser);
        }

        if (command.equals("resolverecipients")) {
            return mResolveRecipientsParser;
        }
        // Example: "SmartReply" below EAS_140 becomes "smartreply" and resolves to
        // SimpleMIMEParser.sInstance, while a name with no entry raises the exception below naming
        // the command and version.
        final Parser parser = commandMap.get(command);
        if (parser == null) {
            throw new UnsupportedOperationException("Unsupported command: " + command
                    + " on EAS version " + context.getEasVersion().toString());
        }
        return parser;
    }

    static {
        // Holds the entries common to both versions; each version map starts as a copy, so the
        // puts that follow change only their own map.
        Map<String, Parser> commandMap = new HashMap<>();
        commandMap.put("folderupdate", FolderUpdateParser.sInstance);
        commandMap.put("foldercreate", FolderCreateParser.sInstance);
        commandMap.put("folderdelete", FolderDeleteParser.sInstance);
        commandMap.put("foldersync", FolderSyncParser.sInstance);
        commandMap.put("ping", PingParser.sInstance);
        commandMap.put("getitemestimate", GetItemEstimateParser.sInstance);
        commandMap.put("moveitems", MoveItemsParser.sInstance);
        commandMap.put("meetingresponse", MeetingResponseParser.sInstance);
        commandMap.put("provision", ProvisionParser.sInstance);
        commandMap.put("settings", SettingsParser.sInstance);
        commandMap.put("itemoperations", ItemOperationsParser.sInstance);
        commandMap.put("getattachment", GetAttachmetParser.sInstance);

        mCommandMapEAS14 = new HashMap<>(commandMap);
        mCommandMapEAS14.put("sendmail", SendMailParser.sInstance);
        mCommandMapEAS14.put("smartreply", SmartReplyParser.sInstance);
        mCommandMapEAS14.put("smartforward", SmartForwardParser.sInstance);

        mCommandMapEAS25 = new HashMap<>(commandMap);
        mCommandMapEAS25.put("sendmail", SimpleMIMEParser.sInstance);
        mCommandMapEAS25.put("smartreply", SimpleMIMEParser.sInstance);
        mCommandMapEAS25.put("smartforward", SimpleMIMEParser.sInstance);
    }
}
