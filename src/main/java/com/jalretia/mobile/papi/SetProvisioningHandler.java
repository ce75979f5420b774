/*
 * Writes one mobile policy attribute on a class of service or an account, chosen by the
 * targetType, target, key and value request parameters. A static table maps each accepted
 * attribute name to the kind of value it takes. A second table maps the labels of the
 * multiple-choice attributes to their stored numbers. handle resolves the target, normalises the
 * key, checks and converts the value by kind, and passes a single-entry attribute map to
 * Provisioning.modifyAttrs. Exceptions raised after the parameters are read become error responses
 * through encodeException.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.MultipleChoice;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Entry;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.lib.ZimbraVersion;

public class SetProvisioningHandler extends ZEPAPIHandler {

  private final Provisioning mProvisioning;

  @Inject public SetProvisioningHandler( Provisioning provisioning ) {
    mProvisioning = provisioning;
  }

  /**
   * Marker for boolean attributes that are stored as "1" / "0".
   */
  private class IntBool {
  }

  /**
   * Maps each attribute name to its value kind: Boolean, Integer, MultipleChoice, or IntBool for
   * values stored as 1 or 0. handle rejects any key absent from this table.
   */
  public static final Map<String, Class> keyMap = new HashMap<String, Class>();
  /**
   * Label tables are keyed by literal attribute names. handle looks them up with the key it found
   * in keyMap, so both tables must use the same spelling.
   */
  public static final Map<String, MultipleChoice> labelMap;
  /**
   * Prefix that handle prepends when the caller's key is not found as given.
   */
  public final static String ZIMBRA_MOBILE_POLICY = "zimbraMobilePolicy";


  static {
    // Most keys are registered only when the running Zimbra version is at least 8. On older
    // versions only the password, recovery and inactivity keys below exist, and any other key gets
    // KeyNotFoundError.
    if ( ZimbraVersion.current.isAtLeast( 8 ) ) {
      //from Zimbra 8
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowBluetooth, MultipleChoice.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowBrowser, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowCamera, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowConsumerEmail, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowDesktopSync, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowHTMLEmail, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowInternetSharing, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowIrDA, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowPOPIMAPEmail, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowRemoteDesktop, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation,
          MultipleChoice.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowSMIMESoftCerts, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowStorageCard, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowTextMessaging, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowUnsignedApplications, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowUnsignedInstallationPackages,
          IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowWiFi, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyMaxCalendarAgeFilter, MultipleChoice.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyMaxEmailAgeFilter, MultipleChoice.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyMaxEmailBodyTruncationSize, Integer.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyMaxEmailHTMLBodyTruncationSize,
          Integer.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyRequireDeviceEncryption, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyRequireEncryptedSMIMEMessages,
          IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyRequireEncryptionSMIMEAlgorithm,
          IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyRequireManualSyncWhenRoaming, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyRequireSignedSMIMEAlgorithm, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicyRequireSignedSMIMEMessages, IntBool.class );
      keyMap.put( ProvisioningImp.A_zimbraMobilePolicySuppressDeviceEncryption, Boolean.class );
    }
    keyMap.put( ProvisioningImp.A_zimbraMobilePolicyPasswordRecoveryEnabled, Boolean.class );
    keyMap.put( ProvisioningImp.A_zimbraMobilePolicyMinDevicePasswordLength, Integer.class );
    keyMap.put( ProvisioningImp.A_zimbraMobilePolicyMinDevicePasswordComplexCharacters,
        Integer.class );
    keyMap
        .put( ProvisioningImp.A_zimbraMobilePolicyMaxDevicePasswordFailedAttempts, Integer.class );
    keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAllowSimpleDevicePassword, Boolean.class );
    keyMap.put( ProvisioningImp.A_zimbraMobilePolicyAlphanumericDevicePasswordRequired,
        Boolean.class );
    keyMap.put( ProvisioningImp.A_zimbraMobilePolicyDevicePasswordExpiration, Integer.class );
    keyMap.put( ProvisioningImp.A_zimbraMobilePolicyDevicePasswordHistory, Integer.class );
    keyMap.put( ProvisioningImp.A_zimbraMobilePolicyMaxInactivityTimeDeviceLock, Integer.class );

    labelMap = new HashMap<String, MultipleChoice>();
    // Each label maps to its stored number; for example, "hands free only" is written as 1.
    labelMap.put( "zimbraMobilePolicyAllowBluetooth",
        new MultipleChoice().addMapping( "disable", 0 )
            .addMapping( "allow", 2 )
            .addMapping( "hands free only", 1 ) );

    labelMap.put( "zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation",
        new MultipleChoice().addMapping( "block negotiation", 0 )
            .addMapping( "strong algorithm only", 1 )
            .addMapping( "allow any algorithm", 2 ) );

    labelMap.put( "zimbraMobilePolicyMaxCalendarAgeFilter",
        new MultipleChoice().addMapping( "pass all", 0 )
            .addMapping( "two weeks", 4 )
            .addMapping( "one month", 5 )
            .addMapping( "three months", 6 )
            .addMapping( "six months", 7 ) );

    labelMap.put( "zimbraMobilePolicyMaxEmailAgeFilter",
        new MultipleChoice().addMapping( "pass all", 0 )
            .addMapping( "one day", 1 )
            .addMapping( "three days", 2 )
            .addMapping( "one week", 3 )
            .addMapping( "two weeks", 4 )
            .addMapping( "one month", 5 ) );

  }

  @Override public ZEPAPIResponse handle( ZEPAPIContext context )
    throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String targetType = context.getParameter( "targetType" );
    String targetStr = context.getParameter( "target" );
    String key = context.getParameter( "key" );
    String value = context.getParameter( "value" );

    try {
      // The target is resolved first, so a bad targetType or an unknown target fails before the
      // key is checked.
      Entry target = getTarget( targetStr, targetType );

      // A key may omit the prefix. For example, AllowBluetooth is rewritten to
      // zimbraMobilePolicyAllowBluetooth when that full name is in keyMap; if neither form is
      // present, KeyNotFoundError is returned.
      if ( !keyMap.containsKey( key ) ) {
        if ( keyMap.containsKey( ZIMBRA_MOBILE_POLICY + key ) ) {
          key = ZIMBRA_MOBILE_POLICY + key;
        } else {
          return encodeError( resp, new KeyNotFoundError( key ) );
        }
      }
      if ( !rightValueClass( keyMap.get( key ), value ) ) {
        resp.json().put( "ok", false );
        Class c = keyMap.get( key );
        // IntBool is a private marker, so the error reports it as Boolean. The message is the
        // lower-cased class name, for example java.lang.integer or java.lang.boolean.
        if ( c.equals( IntBool.class ) ) {
          c = Boolean.class;
        }
        return encodeError(
            new InvalidValueForParameter( c.getName().toLowerCase() ) );

      } else if ( keyMap.get( key ).equals( IntBool.class ) ) {
        // IntBool values are stored as 1 for true (in any case) or for 1, and as 0 for everything
        // else.
        value = getIntBoolString( value );

      } else if ( keyMap.get( key ).equals( MultipleChoice.class ) ) {
        // A MultipleChoice key without a label table is reported as missing. An unknown label
        // returns the list of valid labels. A known label is replaced by its number; for example,
        // "two weeks" for zimbraMobilePolicyMaxEmailAgeFilter becomes 4.
        MultipleChoice choice = labelMap.get( key );
        if ( choice == null ) {
          return encodeError( new KeyNotFoundError( key ) );
        } else if ( !choice.containsMapping( value ) ) {
          return encodeError( new InvalidValueForParameter( choice.getLabels().toString() ) );
        } else {
          value = choice.getMapping( value ).toString();
        }
      }

      Map<String, Object> attrs = new HashMap<String, Object>();
      // The value is upper-cased before writing, so a Boolean true is stored as TRUE, while digits
      // pass through unchanged.
      attrs.put( key, value.toUpperCase() );
      mProvisioning.modifyAttrs( target, attrs );

    } catch ( Exception e ) {
      return encodeException( e );
    }

    resp.json().put( "message", "Valued updated correctly." );
    return resp.setOk();
  }

  /**
   * Chooses the check by value kind. Integer values must parse with Integer.parseInt.
   * MultipleChoice values pass here and are checked later against labelMap. Any kind not named is
   * refused.
   */
  private boolean rightValueClass( Class c, String value ) {
    if ( c.equals( Boolean.class ) || c.equals( IntBool.class ) ) {
      try {
        Boolean.parseBoolean( value );
        return true;
      } catch ( NumberFormatException e ) {
        return false;
      }
    } else if ( c.equals( Integer.class ) ) {
      try {
        Integer.parseInt( value );
        return true;
      } catch ( NumberFormatException e ) {
        return false;
      }
    } else if ( c.equals( MultipleChoice.class ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Looks up a COS or an account by name or id, matching targetType without regard to case. Any
   * other type, or a lookup that returns null, throws; handle turns that into an error response.
   */
  private Entry getTarget( String targetStr, String targetType )
    throws Exception {
    Entry entry;
    if ( targetType.equalsIgnoreCase( "cos" ) ) {
      entry = ZEUtils.getCosByNameOrId( mProvisioning, targetStr );
    } else if ( targetType.equalsIgnoreCase( "account" ) ) {
      entry = ZEUtils.getAccountByNameOrId( mProvisioning, targetStr );
    } else {
      throw new Exception( "Invalid target type '" + targetType + "'." );
    }
    if ( entry == null ) {
      throw new Exception( "Cannot find " + targetType + " " + targetStr );
    }
    return entry;
  }

  /**
   * Maps "TRUE" and "1" to "1", and anything else, including "yes", to "0". A null argument throws
   * NullPointerException.
   */
  public static String getIntBoolString( String val ) {
    if ( val.equalsIgnoreCase( "true" ) || val.equals( "1" ) ) {
      return "1";
    } else {
      return "0";
    }
  }
}
