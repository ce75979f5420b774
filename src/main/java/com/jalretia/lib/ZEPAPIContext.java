/*
 * Holds one API request: an origin chain, module and action names, string parameters, optional raw
 * content, auth flags and the authenticated account. The parameters are copied into a JSON object
 * along with "module" and "action", and every typed getter reads that object and parses the string
 * value. Getters without a default throw KeyNotFoundError on a missing key; those with one return
 * the default only for a missing key, not for a malformed value. The target servers decide whether
 * a command runs locally, here or elsewhere.
 */
package com.jalretia.lib;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationId;
import com.jalretia.utils.JsonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ZEPAPIContext
{

  private final String mOrigin;
  private final String mModule;
  private final String mAction;
  private final Provisioning mProvisioning;
  private final JSONObject mParametersMap;
  private final byte[] mContent;
  private final boolean mAuth;
  private final boolean mAdmin;
  private final boolean mDelagatedAdmin;
  private final Account mAuthAccount;
  private final Map<String, String> mOriginalParameters;

  /**
   * Builds a test context from text such as "a=1,b=2"; empty pieces are skipped, a piece without
   * "=" throws ArrayIndexOutOfBoundsException, and "a=b=c" maps a to b. It is authenticated and
   * admin with no account, so the constructor asks provisioning for one.
   */
  @VisibleForTesting
  public static ZEPAPIContext createSimple( final String paramsString, Provisioning provisioning )
  {
    HashMap<String, String> parameters = new HashMap<String, String>(  );
    for (String param : paramsString.split( "," ))
    {
      if(!param.isEmpty())
      {
        String[] keyValue = param.split( "=" );
        parameters.put( keyValue[0], keyValue[1] );
      }
    }
    return new ZEPAPIContext( "test", "unknown-module", "unknown-action", parameters,  null,true, true, false, null, provisioning );
  }

  /**
   * Chains origins: "test" and "sync" give "test => sync"; nothing else is taken from other.
   */
  public ZEPAPIContext(
      final ZEPAPIContext other,
      final String origin,
      final String module,
      final String action,
      final Map<String,String> parameters,
      final byte[] content,
      final boolean isAuth,
      final boolean isAdmin,
      final boolean isDelegatedAdmin,
      final Account authAccount,
      final Provisioning provisioning )
  {
    this(
        other.getOrigin() + " => " + origin,
        module,
        action,
        parameters,
        content,
        isAuth,
        isAdmin,
        isDelegatedAdmin,
        authAccount,
        provisioning
    );
  }

  public ZEPAPIContext(
      final String origin,
      final String module,
      final String action,
      final Map<String,String> parameters,
      final byte[] content,
      final boolean isAuth,
      final boolean isAdmin,
      final boolean isDelegatedAdmin,
      final Account authAccount,
      final Provisioning provisioning )
  {
    mOrigin = origin;
    mModule = module;
    mAction = action;
    mProvisioning = provisioning;
    // Lookups go through this copy; the map itself is kept as given for getOriginalParameters.
    mParametersMap = new JSONObject( parameters );
    mOriginalParameters = parameters;
    mAuth = isAuth;
    mAdmin = isAdmin;
    mDelagatedAdmin = isDelegatedAdmin;
    mContent = content;
    // Added after the parameters so the module and action names are readable through getParameter
    // as well.
    mParametersMap.put( "module", mModule );
    mParametersMap.put( "action", mAction );

    // Without an account, falls back to the provisioning user; any Throwable, including one from a
    // null provisioning, leaves the account null.
    if( authAccount == null )
    {
      Account tmpAccount;
      try
      {
        tmpAccount = mProvisioning.getZimbraUser();
      }
      catch (Throwable e)
      {
        tmpAccount = null;
      }
      mAuthAccount = tmpAccount;
    }
    else
      mAuthAccount = authAccount;
  }

  public Map<String, String> getOriginalParameters()
  {
    // Returns a new map, so callers cannot change the stored one through it.
    return new HashMap<String, String>(mOriginalParameters);
  }

  public String getOrigin()
  {
    return mOrigin;
  }

  public String newOrigin(final String newOrigin)
  {
    return getOrigin() + " => " + newOrigin;
  }

  public String getModuleName()
  {
    return mModule;
  }

  public String getAction()
  {
    return mAction;
  }

  public byte[] getContent()
  {
    return mContent;
  }

  /**
   * A new object on each call, holding the parameters plus module and action.
   */
  public JSONObject createJSON()
  {
    return new JSONObject( mParametersMap );
  }

  public UUID getUUID( final String key ) throws KeyNotFoundError
  {
    return UUID.fromString( getParameter( key ) );
  }

  public OperationId getOperationId( final String key ) throws KeyNotFoundError
  {
    return OperationId.fromString( getParameter( key ) );
  }

  /**
   * Boolean.valueOf yields true only for "true" in any case; any other present value gives false,
   * not the default.
   */
  public Boolean getBoolean( final String key, final boolean defValue )
  {
    if( mParametersMap.containsKey( key ) )
      return Boolean.valueOf( mParametersMap.getString( key ) );
    else
      return defValue;
  }

  public Boolean getBoolean( final String key ) throws KeyNotFoundError
  {
    return Boolean.valueOf( getParameter( key ) );
  }

  /**
   * Values outside -128..127 or non-numeric text throw NumberFormatException.
   */
  public Byte getByte( final String key ) throws KeyNotFoundError
  {
    return Byte.valueOf( getParameter( key ) );
  }

  /**
   * A present but non-numeric value throws NumberFormatException; the default covers only a
   * missing key.
   */
  public Integer getInteger( final String key, final Integer defValue )
  {
    if( mParametersMap.containsKey( key ) )
      return Integer.valueOf( mParametersMap.getString( key ) );
    else
      return defValue;
  }

  public int getInteger( final String key, final int defValue )
  {
    if( mParametersMap.containsKey( key ) )
      return Integer.valueOf( mParametersMap.getString( key ) );
    else
      return defValue;
  }

  public Long getLong( final String key, final Long defValue )
  {
    if( mParametersMap.containsKey( key ) )
      return Long.valueOf( mParametersMap.getString( key ) );
    else
      return defValue;
  }

  public long getLong( final String key, final long defValue )
  {
    if( mParametersMap.containsKey( key ) )
      return Long.valueOf( mParametersMap.getString( key ) );
    else
      return defValue;
  }

  public String getParameter( final String key ) throws KeyNotFoundError
  {
    if( mParametersMap.containsKey( key ) )
      return mParametersMap.getString( key );

    throw new KeyNotFoundError( key );
  }

  public String getParameter( final String key, final String defValue )
  {
    if( mParametersMap.containsKey( key ) )
      return mParametersMap.getString( key );
    else
      return defValue;
  }

  public JSONObject getJSONObject( final String key ) throws JSONException
  {
    return mParametersMap.getJSONObject( key );
  }

  public JSONArray getJSONArray( final String key ) throws JSONException
  {
    return mParametersMap.getJSONArray( key );
  }

  /**
   * Accepts both a real array and a single string holding a comma list: ["x,y"] has one element
   * and its text contains a comma, so quotes and brackets are stripped and it splits into {x, y}.
   * Otherwise each element becomes a member, and duplicates collapse.
   */
  public Set<String> getSet(final String key) throws JSONException
  {
    final JSONArray jsonArray = getJSONArray( key );
    List<String> list;
    if (jsonArray.size() == 1 && jsonArray.toString().indexOf( ',' ) > 0)
    {
      list = Arrays.asList(jsonArray.toString()
                .replace( "\"", "" )
                .replace( "[", "" )
                .replace( "]", "" )
                .split( "," ));
    }
    else
    {
      list = Arrays.asList(jsonArray.toArray( new String[jsonArray.size()] ));
    }

    return new HashSet<String>( list );
  }

  @Deprecated
  public String[] getArray( final String key ) throws JSONException
  {
    return JsonUtils.jsonArrayToArray( getJSONArray( key ) );
  }

  @Override
  public String toString()
  {
    return mParametersMap.toString();
  }

  public boolean containsParameter( final String key )
  {
    return mParametersMap.containsKey( key );
  }

  public boolean isAuth()
  {
    return mAuth;
  }

  public boolean isAdmin()
  {
    return mAdmin;
  }

  /**
   * True for a delegated admin who is not also a full admin.
   */
  public boolean isOnlyDelagatedAdmin()
  {
    return mDelagatedAdmin && !mAdmin;
  }

  public boolean isDelagatedAdmin()
  {
    return mDelagatedAdmin;
  }

  public Account getAuthAccount()
  {
    return mAuthAccount;
  }

  public static final String TARGET_SERVERS = "targetServers";

  public static final String ALL_SERVERS = "all_servers";

  /**
   * Gets the list of target servers.
   *
   * @return If nothing was passed the list of servers will be empty. If a
   * server name was passed the list will have one server. If the special
   * server name {@link #ALL_SERVERS} was passed, the list of servers would be
   * all the servers available.
   */
  public String[] getTargetServers() throws JSONException
  {
    // Only a lone ALL_SERVERS entry expands; mixed with other names it is returned as given.
    String[] targetServers = getArray( TARGET_SERVERS );
    if ((targetServers.length == 1) && (targetServers[0].equals( ALL_SERVERS )))
    {
      return ZEConfig.getServerList(mProvisioning);
    }
    return targetServers;
  }

  /**
   * Returns the local command flag: whether the command is local.
   *
   * @return Returns true if the list of servers is empty. See {@link
   * #getTargetServers()} for details.
   */
  public boolean isLocalCommand() throws JSONException
  {
    String[] targetServers = getTargetServers();
    return (targetServers.length == 0);
  }

  /**
   * Returns whether the command targets only this server.
   *
   * @return Returns true if the only target server is the current server or
   * "localhost". For commands without target servers see {@link #isLocalCommand()}.
   */
  public boolean isCommandProxiedToMyself() throws JSONException
  {
    String[] targetServers = getTargetServers();
    if (targetServers.length != 1)
    {
      return false;
    }
    String server = targetServers[0];
    // The current server name must match exactly; only "localhost" is compared ignoring case.
    return (server.equals( ZEConfig.getCurrentServer() ) || server.equalsIgnoreCase( "localhost" ));
  }

}
