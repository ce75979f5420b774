/*
 * Holds one record of an administrative action: who ran it, which action it was, whether it
 * succeeded, the client IP, a timestamp and a string map of extra details. The string constants
 * give the action names a caller can store in the action field, though the class never checks the
 * value against them. Instances turn into JSON through ZxAdminActionSerializer and are read back
 * through the annotated constructor, so both sides must use the same six keys. All fields are
 * public and final, but the details map stays mutable.
 */
package com.jalretia.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonSerialize(using = ZxAdminActionSerializer.class)
public class ZxAdminAction implements Serializable {

  /**
   * The constructors store any string as the action, so these names are a shared vocabulary rather
   * than a limit enforced here.
   */
  public static final String AUTH = "Auth";
  public static final String CREATE_ACCOUNT = "CreateAccount";
  public static final String DELEGATE_AUTH = "DelegateAuth";
  public static final String MODIFY_ACCOUNT = "ModifyAccount";
  public static final String DELETE_ACCOUNT = "DeleteAccount";
  public static final String SET_PASSWORD = "SetPassword";
  public static final String ADD_ACCOUNT_ALIAS = "AddAccountAlias";
  public static final String REMOVE_ACCOUNT_ALIAS = "RemoveAccountAlias";
  public static final String RENAME_ACCOUNT = "RenameAccountAlias";
  public static final String CREATE_DOMAIN = "CreateDomain";
  public static final String MODIFY_DOMAIN = "ModifyDomain";
  public static final String DELETE_DOMAIN = "DeleteDomain";
  public static final String CREATE_COS = "CreateCos";
  public static final String COPY_COS = "CopyCos";
  public static final String MODIFY_COS = "ModifyCos";
  public static final String DELETE_COS = "DeleteCos";
  public static final String RENAME_COS = "RenameCos";
  public static final String CREATE_DISTRIBUTION_LIST = "CreateDistributionList";
  public static final String ADD_DISTRIBUTION_LIST_MEMBER = "AddDistributionListMember";
  public static final String REMOVE_DISTRIBUTION_LIST_MEMBER = "RemoveDistributionListMember";
  public static final String MODIFY_DISTRIBUTION_LIST = "ModifyDistributionList";
  public static final String DELETE_DISTRIBUTION_LIST = "DeleteDistributionList";
  public static final String ADD_DISTRIBUTION_LIST_ALIAS = "AddDistributionList";
  public static final String REMOVE_DISTRIBUTION_LIST_ALIAS = "RemoveDistributionList";
  public static final String RENAME_DISTRIBUTION_LIST = "RenameDistributionList";
  public static final String CREATE_SERVER = "CreateServer";
  public static final String MODIFY_CONFIG = "ModifyConfig";
  public static final String MODIFY_CALENDAR_RESOURCE = "ModifyCalendarResource";
  public static final String MODIFY_DATA_SOURCE = "ModifyDataSource";
  public static final String ADD_ACCOUNT_LOGGER = "AddAccountLogger";
  public static final String CREATE_ZIMLET = "CreateZimlet";
  public static final String CONFIGURE_ZIMLET = "ConfigureZimlet";
  public static final String DELETE_DATA_SOURCE = "DeleteDataSource";
  public static final String CREATE_DATA_SOURCE = "CreateDataSource";
  public static final String DELETE_CALENDAR_RESOURCE = "DeleteCalendarResource";
  public static final String CREATE_CALENDAR_RESOURCE = "CreateCalendarResource";
  public static final String CREATE_SYSTEM_RETENTION_POLICY = "CreateSystemRetentionPolicy";
  public static final String CREATE_VOLUME = "CreateVolume";
  public static final String DELETE_SYSTEM_RETENTION_POLICY = "DeleteSystemRetentionPolicy";
  public static final String DELETE_VOLUME = "DeleteVolume";
  public static final String DELETE_ZIMLET = "DeleteZimlet";
  public static final String DEPLOY_ZIMLET = "DeployZimlet";
  public static final String GRANT_RIGHT = "GrantRight";
  public static final String MODIFY_DELEGATED_ADMIN_CONSTRAINTS = "ModifyDelegatedAdminConstraints";
  public static final String MODIFY_SYSTEM_RETENTION_POLICY = "ModifySystemRetentionPolicy";
  public static final String MODIFY_VOLUME = "ModifyVolume";
  public static final String MODIFY_ZIMLET = "ModifyZimlet";
  public static final String REMOVE_ACCOUNT_LOGGER = "RemoveAccountLogger";
  public static final String RENAME_CALENDAR_RESOURCE = "RenameCalendarResource";
  public static final String REVOKE_RIGHT = "RevokeRight";
  public static final String SET_CURRENT_VOLUME = "SetCurrentVolume";
  public static final String UNDEPLOY_ZIMLET = "UndeployZimlet";
  public static final String RESET_ALL_LOGGERS = "ResetAllLoggers";

  /**
   * Unlike the names above, these five values carry a "Zx" prefix.
   */
  public static final String DO_ADD_DELEGATION_SETTINGS = "ZxDoAddDelegationSettings";
  public static final String DO_MODIFY_DELEGATION_SETTINGS = "ZxDoModifyDelegationSettings";
  public static final String DO_REMOVE_DELEGATION_SETTINGS = "ZxDoRemoveDelegationSettings";
  public static final String SET_DOMAIN_SETTINGS = "ZxSetDomainSettings";
  public static final String SET_ZIMLET_RIGHTS = "ZxSetZimletRights";

  /**
   * The references are fixed after construction, but the details map they point to can still
   * change.
   */
  public final String mAdmin;
  public final String mAction;
  /**
   * This is boxed from the primitive constructor parameter, so neither constructor leaves it null.
   */
  public final Boolean mOutcome;
  public final String clientIP;
  /**
   * Stored exactly as passed; no unit or clock is applied here.
   */
  public final long mTimeStamp;
  /**
   * The field keeps whatever map the caller supplies, with no copy; it is null only if null is
   * passed in.
   */
  public final Map<String, String> mActionInfo;

  /**
   * Starts with an empty, mutable HashMap, so callers can add details through mActionInfo after
   * construction.
   */
  public ZxAdminAction(String admin, String action, boolean outcome, String fromIP, long timestamp) {
    this(admin, action, outcome, fromIP, timestamp, new HashMap<>());
  }

  /**
   * Jackson uses this constructor when reading JSON, binding each key to the parameter with the
   * same name; these names are the same keys the serializer writes.
   */
  @JsonCreator
  public ZxAdminAction(
      @JsonProperty("admin") String admin,
      @JsonProperty("action") String action,
      @JsonProperty("outcome") boolean outcome,
      @JsonProperty("clientip") String fromIP,
      @JsonProperty("timestamp") long timestamp,
      @JsonProperty("info") Map<String, String> info
  ) {
    mAdmin = admin;
    mAction = action;
    mOutcome = outcome;
    this.clientIP = fromIP;
    mTimeStamp = timestamp;
    // Later changes the caller makes to this map also show up in this action and in its serialized
    // form.
    mActionInfo = info;
  }
}
