/*
 * Connects the chat feature to the module framework. The constructor fills the chat properties and
 * the public API handler map before anything can ask for them. Server-mode start runs the chat
 * starter only when the properties ask for it. Stop turns off the module switch. ZxLink requests
 * are routed by their "action" string to the relationships maker or the zimlet, and the JSON
 * result goes back as the stream header.
 */
package com.jalretia.chat;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.papi.ChatPapiHandlerPopulator;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.chat.properties.ChatPropertyPopulator;
import com.jalretia.chat.services.ChatModuleSwitches;
import com.jalretia.chat.utils.RelationshipsMaker;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PapiHandlerProvider;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.ChatStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chat module (ZxChat): its properties, admin actions, switches, and the ZxLink requests the
 * chat module of another server sends (buddies, group buddies, zimlet cache).
 */
@Singleton
public class ChatModule implements ZEModule, ZELinkAPI
{
  /**
   * Returned by getModuleName; the prefix in the chat ZxLink error message uses the same name.
   */
  public static final String MODULE_NAME = "ZxChat";

  private final ChatProperties         mChatProperties;
  private final ChatModuleSwitches     mModuleSwitches;
  private final ChatStarter            mChatStarter;
  private final RelationshipsMaker     mRelationshipsMaker;
  private final ZxChatZimlet           mZxChatZimlet;
  /**
   * Created empty with the field, then filled once by the populator in the constructor.
   * getHandlerFactory and getHandlerProvider both hand out this same instance.
   */
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Inject
  public ChatModule(
    ChatModuleSwitches moduleSwitches,
    ChatProperties chatProperties,
    ChatPropertyPopulator chatPropertyPopulator,
    ChatStarter chatStarter,
    ChatPapiHandlerPopulator chatPapiHandlerPopulator,
    RelationshipsMaker relationshipsMaker,
    ZxChatZimlet zxChatZimlet
  )
  {
    mModuleSwitches = moduleSwitches;
    mChatProperties = chatProperties;
    mChatStarter = chatStarter;
    mRelationshipsMaker = relationshipsMaker;
    mZxChatZimlet = zxChatZimlet;
    // Properties are populated in the constructor, so startServerMode can read
    // isModuleEnabledOnStartup as soon as the module exists.
    mChatProperties.populate(chatPropertyPopulator);
    chatPapiHandlerPopulator.populate(mPapiHandlerProviderMap);
    ZELog.core.debug("Creating Chat Module");
  }

  @NotNull
  @Override
  public PapiHandlerProvider getHandlerFactory()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  public String getLoggerName()
  {
    return "Chat Module";
  }

  @Override
  public void startServerMode() throws ZxError
  {
    // When the startup flag is off, nothing is started here and the module stays off.
    if (mChatProperties.isModuleEnabledOnStartup())
    {
      mChatStarter.start();
    }
  }

  /**
   * Console mode starts nothing for chat.
   */
  @Override
  public void startConsoleMode() throws ZxError
  {
  }

  @Override
  public void stop() throws ZxError
  {
    // Turns off the whole module switch whether or not startServerMode started anything.
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Override
  public void licenseChanged()
  {
  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    return false;
  }

  @Override
  public boolean allowDelegatedAdmin()
  {
    return true;
  }

  @NotNull
  @Override
  public String getModuleName()
  {
    return MODULE_NAME;
  }

  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request) throws Exception
  {
    String action = request.getString("action");
    JSONObject result;
    if (action.equals("createBuddiesRelationship"))
    {
      // Every key of "buddies" maps to its string value, with "" as fallback. The LinkedHashMap
      // keeps the key order of keySet. For example, {"buddies":{"a@x":"b@x"}} gives the map
      // {a@x=b@x}.
      JSONObject buddies = request.getJSONObject("buddies");
      Map<String, String> usersToAdd = new LinkedHashMap<String, String>();
      for (String user : buddies.keySet())
      {
        usersToAdd.put(user, buddies.optString(user, ""));
      }
      result = mRelationshipsMaker.createBuddiesRelationships(usersToAdd);
    }
    else if (action.equals("createGroupRelationships"))
    {
      result = mRelationshipsMaker.createGroupRelationships(request.getString("group"));
    }
    else if (action.equals("flushZimletCache"))
    {
      result = new JSONObject();
      // The result has a single "ok" field holding what doFlushZimletCache returned.
      result.put("ok", mZxChatZimlet.doFlushZimletCache());
    }
    else
    {
      // An unknown or misspelled action throws before anything is written, so no header reaches
      // the stream.
      throw new IllegalArgumentException("unknown ZxChat action " + action);
    }
    // Reached only after one branch has set result, so exactly one header is written per handled
    // request.
    stream.writeHeader(result);
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ChatProperties getModuleProperties()
  {
    return mChatProperties;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mModuleSwitches;
  }
}
