/*
 * Describes one request parameter: its name, a compiled XPath expression that locates it, the
 * SyncObject class that holds its value, whether it must be present and whether it may be cached.
 * The expression is compiled once in the constructor, and createSyncObject makes a fresh holder of
 * the configured class for each use. Equality and hashing cover all six fields.
 */
package com.jalretia.mobile.types;

import com.jalretia.lib.log.ZELog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.openzal.zal.Utils;

public class SyncParameter
{
    private final String        mName;
    private final ParameterType mType;
    private final Class         mSyncObjectType;
    private final XPathExpression mXPathExpression;
    private final boolean       mMustExists;
    private final boolean       mCachable;

    public SyncParameter(XPath    factory,
                         String   name,
                         String   xpath,
                         Class    type,
                         boolean  mustExists,
                         boolean  cachable
                         )
            throws XPathExpressionException
    {
        // Parameters built without an explicit kind default to ParameterType.Simple.
        this(factory, name, xpath, type, ParameterType.Simple, mustExists, cachable);
    }

    public SyncParameter(XPath    factory,
                         String   name,
                         String   xpath,
                         Class    type,
                         ParameterType parameterType,
                         boolean  mustExists,
                         boolean  cachable
    )
            throws XPathExpressionException
    {
        mName = name;
        mType = parameterType;
        // An invalid XPath string fails here with XPathExpressionException, so a bad definition is
        // caught when the parameter is built rather than when it is evaluated.
        mXPathExpression = factory.compile(xpath);
        // Not checked to be a SyncObject here; a class that is not one fails only in
        // createSyncObject, which then returns null.
        mSyncObjectType  = type;
        mMustExists = mustExists;
        mCachable = cachable;
    }

    public String getName()
    {
        return mName;
    }

    public XPathExpression getXPathExpression()
    {
        return mXPathExpression;
    }

    public Class getSyncObjectClass()
    {
        return mSyncObjectType;
    }

    public boolean getMustExists()
    {
        return mMustExists;
    }

    public boolean isCachable()
    {
        return mCachable;
    }

    public SyncObject createSyncObject()
    {
        try
        {
            // Needs an accessible no-argument constructor; each call returns a new instance.
            return (SyncObject)mSyncObjectType.newInstance();
        }
        catch (Exception ex)
        {
            // Any failure, including a failed cast, is logged at debug level and turned into a
            // null result, so callers must check for null.
            ZELog.mobile.debug("Exception: "+ Utils.exceptionToString(ex));
        }
        return null;
    }

    public ParameterType getType()
    {
        return mType;
    }

    @Override
    public String toString()
    {
        return "SyncParameter{" +
                "mName='" + mName + '\'' +
                ", mType=" + mType +
                ", mSyncObjectType=" + mSyncObjectType +
                ", mXPathExpression=" + mXPathExpression +
                ", mMustExists=" + mMustExists +
                ", mCachable=" + mCachable +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncParameter that = (SyncParameter) o;

        if (mCachable != that.mCachable) return false;
        if (mMustExists != that.mMustExists) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mSyncObjectType != null ? !mSyncObjectType.equals(that.mSyncObjectType) : that.mSyncObjectType != null)
            return false;
        if (mType != that.mType) return false;
        if (mXPathExpression != null ? !mXPathExpression.equals(that.mXPathExpression) : that.mXPathExpression != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using 31 as the multiplier, so equal
        // parameters hash alike.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mSyncObjectType != null ? mSyncObjectType.hashCode() : 0);
        result = 31 * result + (mXPathExpression != null ? mXPathExpression.hashCode() : 0);
        result = 31 * result + (mMustExists ? 1 : 0);
        result = 31 * result + (mCachable ? 1 : 0);
        return result;
    }
}
