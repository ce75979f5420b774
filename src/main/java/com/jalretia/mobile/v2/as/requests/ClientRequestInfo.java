/*
 * Built by Jackson through the @JsonCreator constructor, which turns null strings into empty ones
 * so every String field is non-null. That lets the client-detection methods, equals and hashCode
 * call string methods without null checks. Detection matches the lowercased user agent or device
 * type by prefix, substring or regex. The Android version checks parse a version out of the user
 * agent. Only the EAS version and the extra info may be null, and getExtraInfo throws when the
 * extra info is absent.
 */
package com.jalretia.mobile.v2.as.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.easfilter.EasVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.lib.Version;

/**
 * An immutable container of information from a client's request.
 */
public class ClientRequestInfo
{
  private final String mUsername;
  private final String mPassword;
  private final String mUserAgent;
  private final String mCommandType;
  private final String mDeviceId;
  private final String mDeviceType;
  private final EasVersion mEasVersion;
  private final String mPolicyKey;
  private final String mProxyIpAddress;
  private final String mOriginalIpAddress;
  private final ClientRequestOperationParameters mExtraInfo;

  @SuppressWarnings("UnusedDeclaration")
  @JsonCreator
  public ClientRequestInfo(
      @JsonProperty("username") String username,
      @JsonProperty("password") String password,
      @JsonProperty("userAgent") String userAgent,
      @JsonProperty("commandType") String commandType,
      @JsonProperty("deviceType") String deviceType,
      @JsonProperty("deviceId") String deviceId,
      @JsonProperty("easVersion") EasVersion easVersion,
      @JsonProperty("policyKey") String policyKey,
      @JsonProperty("proxyIpAddress") String proxyIpAddress,
      @JsonProperty("originalIpAddress") String originalIpAddress,
      @JsonProperty("extraInfo") ClientRequestOperationParameters extraInfo)
  {
    // Null strings become "" here; the EAS version and extra info are stored as given and may stay
    // null.
    mUsername = username == null ? "" : username;
    mPassword = password == null ? "" : password;
    mUserAgent = userAgent == null ? "" : userAgent;
    mCommandType = commandType == null ? "" : commandType;
    mDeviceId = deviceId == null ? "" : deviceId;
    mDeviceType = deviceType == null ? "" : deviceType;
    mEasVersion = easVersion;
    mPolicyKey = policyKey == null ? "" : policyKey;
    mProxyIpAddress = proxyIpAddress == null ? "" : proxyIpAddress;
    mOriginalIpAddress = originalIpAddress == null ? "" : originalIpAddress;
    mExtraInfo = extraInfo;
  }

  @JsonIgnore
  public boolean isWinCE()
  {
    return mUserAgent.toLowerCase().startsWith("msft-ppc/");
  }

  @JsonIgnore
  public boolean isWinFamily()
  {
    // Any of these device-type or user-agent markers qualifies, but Outlook clients are excluded.
    // A device type of "WindowsOutlook15" contains "windows", yet isOutlook makes the result
    // false.
    return (
        mDeviceType.toLowerCase().startsWith("pocketpc") ||
            mDeviceType.toLowerCase().startsWith("smartphone") ||
            mUserAgent.toLowerCase().startsWith("msft-wp") ||
            mDeviceType.toLowerCase().startsWith("wp") ||
            mDeviceType.toLowerCase().contains("windows")
    ) && !isOutlook();
  }

  @JsonIgnore
  public boolean isOutlook()
  {
    return
        mDeviceType.toLowerCase().contains("microsoft.outlook") ||
            mDeviceType.toLowerCase().startsWith("windowsoutlook") ||
            mUserAgent.toLowerCase().contains("outlook");
  }

  @JsonIgnore
  public boolean isiOS()
  {
    return
        mDeviceType.toLowerCase().startsWith("iphone") ||
            mDeviceType.toLowerCase().startsWith("ipad") ||
            mDeviceType.toLowerCase().startsWith("ipod");
  }

  @JsonIgnore
  public boolean isMSTestSuite()
  {
    // This is the only check that is exact and case-sensitive, so "sp" or "SP1" do not match.
    return mDeviceType.equals("SP");
  }

  @JsonIgnore
  public boolean isSamsung()
  {
    return (
        mDeviceType.toLowerCase().startsWith("samsung") ||
            mUserAgent.toLowerCase().contains("samsung")
    );
  }

  @JsonIgnore
  public boolean isAndroidFamily()
  {
    // A Sony Xperia user agent counts as Android even when the device type does not start with
    // "android".
    return mDeviceType.toLowerCase().startsWith("android") || isSonyXperia();
  }

  @JsonIgnore
  public boolean isSonyXperia()
  {
    // matches() must cover the whole string: it starts with "sony", has a "/" later, and then
    // "eas-". For example, "sony-c6603/4.2 eas-1.0" matches.
    return mUserAgent.toLowerCase().matches("sony.*/.*eas-.*");
  }

  @JsonIgnore
  public boolean isAndroidOlderThan(Version version)
  {
    if (!isAndroidFamily()) {
      return false;
    }

    Version userVersion = getAndroidVersion();
    if (userVersion != null) {
      // An Android client whose version cannot be parsed is treated as older. A non-Android client
      // is never older.
      return userVersion.compareTo(version) == -1;
    }
    return true;
  }

  @JsonIgnore
  public boolean isAndroidNewerOrEqualThan(Version version)
  {
    if (!isAndroidFamily()) {
      return false;
    }

    Version userVersion = getAndroidVersion();
    if (userVersion != null) {
      // An unparseable version gives false here, so an unknown Android version counts as old in
      // both comparisons.
      return userVersion.compareTo(version) >= 0;
    }

    return false;
  }

  @Nullable
  private Version getAndroidVersion()
  {
    // The pattern is compiled on each call. Group 1 captures major.minor with an optional third
    // part after "android/" or a "sony…/" segment, so "android/4.4.2 eas" yields 4.4.2.
    Pattern androidVersionPattern = Pattern.compile(".*(?:sony.*|android)/([0-9]+\\.[0-9]+(\\.[0-9]+)?).*");
    Matcher matcher = androidVersionPattern.matcher(mUserAgent.toLowerCase());

    if (matcher.find()) {
      return new Version(matcher.group(1));
    }

    return null;
  }

  @JsonIgnore
  public boolean isLgPhone()
  {
    return mDeviceType.toLowerCase().contains("lgphone");
  }

  public String getUsername()
  {
    return mUsername;
  }

  public String getPassword()
  {
    return mPassword;
  }

  public EasVersion getEasVersion()
  {
    return mEasVersion;
  }

  public String getCommandType()
  {
    return mCommandType;
  }

  public String getDeviceType()
  {
    return mDeviceType;
  }

  public String getUserAgent()
  {
    return mUserAgent;
  }

  public String getDeviceId()
  {
    return mDeviceId;
  }

  public String getProxyIpAddress()
  {
    return mProxyIpAddress;
  }

  public String getPolicyKey()
  {
    return mPolicyKey;
  }

  @SuppressWarnings("UnusedDeclaration")
  public boolean hasExtraInfo()
  {
    return mExtraInfo != null;
  }

  public ClientRequestOperationParameters getExtraInfo()
  {
    if (mExtraInfo == null) {
      // The method throws instead of returning null, so call hasExtraInfo first when the extra
      // info may be absent.
      throw new UnsupportedOperationException();
    }
    return mExtraInfo;
  }

  public String getOriginalIpAddress()
  {
    return mOriginalIpAddress;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ClientRequestInfo that = (ClientRequestInfo) o;

    // All eleven fields are compared, and the strings need no null check. The extra info uses its
    // own equals, which is value-based for the plain-text parameters but identity for the
    // tag-based ones.
    if (!mCommandType.equals(that.mCommandType)) {
      return false;
    }
    if (!mDeviceId.equals(that.mDeviceId)) {
      return false;
    }
    if (!mDeviceType.equals(that.mDeviceType)) {
      return false;
    }
    if (mEasVersion != null ? !mEasVersion.equals(that.mEasVersion) : that.mEasVersion != null) {
      return false;
    }
    if (mExtraInfo != null ? !mExtraInfo.equals(that.mExtraInfo) : that.mExtraInfo != null) {
      return false;
    }
    if (!mPassword.equals(that.mPassword)) {
      return false;
    }
    if (!mPolicyKey.equals(that.mPolicyKey)) {
      return false;
    }
    if (!mProxyIpAddress.equals(that.mProxyIpAddress)) {
      return false;
    }
    if (!mUserAgent.equals(that.mUserAgent)) {
      return false;
    }
    if (!mUsername.equals(that.mUsername)) {
      return false;
    }
    if (!mOriginalIpAddress.equals(that.mOriginalIpAddress)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // This hashes the same eleven fields that equals compares, with nullable fields counting as 0,
    // so equal objects always hash equal.
    int result = mUsername.hashCode();
    result = 31 * result + mPassword.hashCode();
    result = 31 * result + mUserAgent.hashCode();
    result = 31 * result + mCommandType.hashCode();
    result = 31 * result + mDeviceId.hashCode();
    result = 31 * result + mDeviceType.hashCode();
    result = 31 * result + (mEasVersion != null ? mEasVersion.hashCode() : 0);
    result = 31 * result + mPolicyKey.hashCode();
    result = 31 * result + mProxyIpAddress.hashCode();
    result = 31 * result + mOriginalIpAddress.hashCode();
    result = 31 * result + (mExtraInfo != null ? mExtraInfo.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    // The output leaves out the password and the original IP address.
    return "ClientRequestInfo{" +
        "mUserAgent='" + mUserAgent + '\'' +
        ", mCommandType='" + mCommandType + '\'' +
        ", mDeviceId='" + mDeviceId + '\'' +
        ", mDeviceType='" + mDeviceType + '\'' +
        ", mEasVersion=" + mEasVersion +
        ", mPolicyKey='" + mPolicyKey + '\'' +
        ", mProxyIpAddress='" + mProxyIpAddress + '\'' +
        ", mExtraInfo=" + mExtraInfo +
        ", mUsername='" + mUsername + '\'' +
        '}';
  }
}
