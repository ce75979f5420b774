/*
 * Parses the collections list of a sync request into SyncCollection objects. parse accepts only
 * collection elements and passes each to parseCollection, which reads sync key, class, id, flags,
 * window size, options, supported data and commands until the collection's end token. Commands are
 * parsed for the item type that the assisted CollectionTypeProvider reports for the collection id,
 * so the id has to come before the commands element. A collection lacking a sync key or id, or any
 * other child of the list, ends in CommandParsingFailed.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.CommandInSync;
import com.jalretia.mobile.v2.as.parsers.OptionsParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CollectionsParser
{

  public static final int COLLECTION = 15;
  public static final int CLASS = 16;
  public static final int SYNC_KEY = 11;
  public static final int SUPPORTED = 32;
  public static final int COLLECTIONID = 18;
  public static final int DELETE_AS_MOVE = 30;
  public static final int GET_CHANGES = 19;
  public static final int WINDOW_SIZE = 21;
  public static final int OPTIONS = 23;
  public static final int CONVERSATIONS_MODE = 39;
  public static final int COMMANDS = 22;

  private final CollectionTypeProvider mCollectionTypeProvider;
  private final OptionsParser mOptionsParser;
  private final SyncCommandsParser mSyncCommandsParser;

  private static final int DEFAULT_WINDOWSIZE = 25;

  @Inject
  public CollectionsParser(
      @Assisted CollectionTypeProvider collectionTypeProvider,
      @Assisted OptionsParser optionsParser,
      SyncCommandsParser syncCommandsParser
  )
  {
    mCollectionTypeProvider = collectionTypeProvider;
    mOptionsParser = optionsParser;
    mSyncCommandsParser = syncCommandsParser;
  }

  private SyncCollection parseCollection(
      ASWbxmlParser parser
  ) throws IOException
  {
    ItemType type = null;
    String syncKey = null;
    String collectionID = null;
    // Defaults to true, so moves on delete apply unless the client sends a value other than 1.
    boolean deleteAsMoves = true;

    Optional<Boolean> getChanges =  new Optional<Boolean>();
    Optional<Boolean> conversationMode = new Optional<>();

    int windowSize = DEFAULT_WINDOWSIZE;

    List<CommandInSync> commandInSyncs = new ArrayList<>();

    Optional<SyncOptions> options = new Optional<>();
    Optional<SupportedSync> supported = new Optional<>();
    Optional<SyncOptions> smsOptions = new Optional<>();

    while ( parser.hasNext() )
    {
      int tag = parser.next();

      // 1 is the end-of-element token
      if ( tag == 1 )
      {
        break;
      }

      if ( parser.hasContent() )
      {
        switch ( tag )
        {
          case SYNC_KEY:
            syncKey = parser.readString();
            break;

          case WINDOW_SIZE:
            windowSize = parser.readInt();
            // Values above 25 or not positive fall back to 25: a request of 100 becomes 25, 0
            // becomes 25, and 10 stays 10.
            windowSize = ( windowSize > DEFAULT_WINDOWSIZE ) || ( windowSize <= 0 ) ? DEFAULT_WINDOWSIZE : windowSize;
            break;

          case CLASS:
            type = ItemType.fromString( parser.readString() );
            break;

          case COLLECTIONID:
            collectionID = parser.readString();
            break;

          case GET_CHANGES:
            // Any content other than exactly "0" counts as true, so "1" and "false" both turn
            // changes on.
            getChanges = new Optional<>( !parser.readString().equals( "0" ) );
            break;

          case OPTIONS:
            final SyncOptions syncOptions = mOptionsParser.getOptions( parser );
            // A missing class type becomes an empty string, so options without a class go to the
            // general slot; the sms check ignores case, and a later options element of the same
            // kind replaces an earlier one.
            final String classType = syncOptions.getClassType().optValue( "" );
            if ( "sms".equals( classType.toLowerCase()) )
            {
              smsOptions = new Optional<>( syncOptions );
            }
            else
            {
              options = new Optional<>( syncOptions );
            }
            break;

          case DELETE_AS_MOVE:
            int deleteAsMove = parser.readInt();
            deleteAsMoves = deleteAsMove == 1;
            break;

          case SUPPORTED:
            supported = new Optional<>(  new SyncSupportedParser().parse( parser ) );
            break;

          case CONVERSATIONS_MODE:
            int conversationModeInt = parser.readInt();
            conversationMode = new Optional<>( conversationModeInt == 1 );
            break;

          case COMMANDS:
          // The collection id must already have been read, since the commands are typed by it; a
          // commands element before the id fails the whole request.
          if ( collectionID == null )
          {
            throw new CommandParsingFailed();
          }
          ItemType typeCollection = mCollectionTypeProvider.getTypeForCollectionId(collectionID);
          commandInSyncs = mSyncCommandsParser.parse( parser, typeCollection );
          break;
        }
      }
      else
      {
        // empty elements act as flags
        switch ( tag )
        {
          // An empty get-changes element is read as a request for changes.
          case GET_CHANGES:
            getChanges = new Optional<>(true);
            break;
          case DELETE_AS_MOVE:
            deleteAsMoves = true;
            break;
        }
      }
    }

    // Type, options and the other fields may still be unset here; only the sync key and collection
    // id are required.
    if ( syncKey != null && collectionID != null )
    {
      return new SyncCollection(
          syncKey,
          type,
          collectionID,
          deleteAsMoves,
          getChanges,
          windowSize,
          options,
          smsOptions,
          conversationMode,
          commandInSyncs,
          supported);
    }

    throw new CommandParsingFailed();
  }

  public List<SyncCollection> parse(
      ASWbxmlParser parser
  ) throws IOException
  {
    List<SyncCollection> collections = new LinkedList<>();
    while ( parser.hasNext() )
    {
      int tag = parser.next();
      if ( tag == 1 )
      {
        break;
      }

      // Any tag other than a collection or the end token aborts the list with
      // CommandParsingFailed, so collections already parsed are not returned.
      if ( tag == COLLECTION )
      {
        collections.add( parseCollection( parser ) );
      }
      else
      {
        throw new CommandParsingFailed();
      }
    }
    return collections;
  }
}
