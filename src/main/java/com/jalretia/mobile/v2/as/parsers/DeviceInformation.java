/*
 * Mutable holder for device details collected while parsing: eight strings that stay null until
 * set, and one flag for outbound SMS. DeviceInformationParser fills it field by field, so any
 * field the request left out reads as null.
 */
package com.jalretia.mobile.v2.as.parsers;

public class DeviceInformation
{
    private String
        mPhoneNumber = null,
        mModel = null,
        mIMEI = null,
        mFriendlyName = null,
        mOS = null,
        mOSLanguage = null,
        mUserAgent = null,
        mMobileOperator = null;

    /**
     * A Boolean rather than a boolean so that "never set" can be told apart from false internally.
     */
    private Boolean
        mEnableOutboundSMS = null;

    public DeviceInformation()
    {

    }

    public void setModel(String aModel)
    {
        mModel = aModel;
    }

    public String getModel()
    {
        return mModel;
    }

    public void setIMEI(String aIMEI)
    {
        mIMEI = aIMEI;
    }

    public String getIMEI()
    {
        return mIMEI;
    }

    public void setFriendlyName(String aFriendlyName)
    {
        mFriendlyName = aFriendlyName;
    }

    public String getFriendlyName()
    {
        return mFriendlyName;
    }

    public void setOS(String aOS)
    {
        mOS = aOS;
    }

    public String getOS()
    {
        return mOS;
    }

    public void setPhoneNumber(String aPhoneNumber)
    {
        mPhoneNumber = aPhoneNumber;
    }

    public String getPhoneNumber()
    {
        return mPhoneNumber;
    }

    public void setOSLanguage(String aOSLanguage)
    {
        mOSLanguage = aOSLanguage;
    }

    public String getOSLanguage()
    {
        return mOSLanguage;
    }

    public void setUserAgent(String aUserAgent)
    {
        mUserAgent = aUserAgent;
    }

    public String getUserAgent()
    {
        return mUserAgent;
    }

    public void setMobileOperator(String aMobileOperator)
    {
        mMobileOperator = aMobileOperator;
    }

    public String getMobileOperator()
    {
        return mMobileOperator;
    }

    /**
     * Only 1 turns the flag on; 0, 2 or any other value stores false.
     */
    public void setEnableOutboundSMS(int aEnableOutboundSMS)
    {
        mEnableOutboundSMS = (aEnableOutboundSMS == 1);
    }

    /**
     * Returns false both when the flag was never set and when it was set from a value other than
     * 1.
     */
    public boolean getEnableOutboundSMS()
    {
        return mEnableOutboundSMS != null && mEnableOutboundSMS;
    }
}
