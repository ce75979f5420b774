/*
 * Enumerates configuration attributes, each carrying a default value, the class of its value, the
 * config types it may be set on, whether it holds a Set of elements, and a validator applied on
 * write. Values are stored in an AttributeReader or AttributeWriter under the constant's name;
 * read falls back to the default when nothing is stored, while readNotInherited returns null.
 * valueFromString turns text or JSON into typed values. addElement, removeElement and editElement
 * change collection attributes by reading the Config's own Set, modifying it and writing it back
 * through setAttribute.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Error.AttributeIsNotACollection;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.s3.S3StoreDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum Attribute {
    debranded(
        false,
        Boolean.class,
        Arrays.asList(ConfigType.account, ConfigType.cos, ConfigType.global),
        false
    ),
    historyEnabled(
        true,
        Boolean.class,
        Arrays.asList( ConfigType.account, ConfigType.cos, ConfigType.global),
        false
    ),
    videoChatEnabled(
        true,
        Boolean.class,
        Arrays.asList( ConfigType.account, ConfigType.cos, ConfigType.global),
        false
    ),
    canStartIndexingService(
        true,
        Boolean.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    pdfParsingEnabled(
        true,
        Boolean.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    odfParsingEnabled(
        true,
        Boolean.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    archivesParsingEnabled(
        true,
        Boolean.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    microsoftParsingEnabled(
        true,
        Boolean.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    rtfParsingEnabled(
        true,
        Boolean.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    indexerCachingThreshold(
        10240L,
        Long.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    indexerCacheMaxSize(
        10485760L,
        Long.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    backupLatencyHighThreshold(
        5L * 60L * 1000L, //5 minutes
        Long.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    backupLatencyLowThreshold(
        1L * 60L * 1000L, //1 minutes
        Long.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    downloadUpdates(
        false,
        Boolean.class,
        Arrays.asList( ConfigType.server, ConfigType.global),
        false
    ),
    canViewMail(
        false,
        Boolean.class,
        Arrays.asList(ConfigType.delegated),
        false
    ),
    canEditFeatures(
        false,
        Boolean.class,
        Arrays.asList(ConfigType.delegated),
        false
    ),
    domainAdminMaxMailQuota(
        -1L,
        Long.class,
        Arrays.asList(ConfigType.account),
        false
    ),
    domainMaxAccounts(
        -1L,
        Long.class,
        Arrays.asList(ConfigType.domain),
        false
    ),
    mailDomainQuota(
        0L,
        Long.class,
        Arrays.asList(ConfigType.domain),
        false
    ),
    /**
     * The default is one DomainCOSMaxAccounts instance created with the enum constant, so every
     * read that finds nothing stored returns that same object.
     */
    domainCOSMaxAccounts(
        new DomainCOSMaxAccounts(new ContainerImpl()),
        DomainCOSMaxAccounts.class,
        Arrays.asList(ConfigType.domain),
        false
    ),
    adminVersion(
        0L,
        Long.class,
        Arrays.asList(ConfigType.global),
        false
    ),
    localStoreCachePath(
        "/opt/zimbra/cache",
        String.class,
        Arrays.asList(ConfigType.server, ConfigType.global),
        false
    ),
    localStoreCacheSize(
        1073741824L,
        Long.class,
        Arrays.asList(ConfigType.server, ConfigType.global),
        false
    ),
    /**
     * Collection attribute: it is stored and read as a Set, with S3StoreDescriptor as the element
     * class used by valueFromString, and its default is an immutable empty set.
     */
    s3Stores(
        Collections.emptySet(),
        S3StoreDescriptor.class,
        Arrays.asList(ConfigType.server),
        true
    ),
    s3BucketConfigurations(
        Collections.emptySet(),
        S3BucketConfiguration.class,
        Arrays.asList(ConfigType.global),
        true
    ),

    ;

    private final Object mDefault;
    private final Class<?> mClass;
    /**
     * The config types on which this attribute can be defined, as passed to the constructor;
     * AttributeInstanceId exposes it through getHierarchy.
     */
    private Collection<ConfigType> mHierarchy;
    private final boolean mIsCollection;
    private final Validator mValidator;


    /**
     * Every constant above uses this constructor, so every attribute gets the pass-through
     * validator.
     */
    Attribute(
        Object def,
        Class<?> cls,
        Collection<ConfigType> hierarchy,
        boolean isCollection
    ) {
        this(
            def,
            cls,
            hierarchy,
            isCollection,
            new Validator() {
                @Override
                public Object validate(Object value)
                {
                    return value;
                }
            }

        );
    }

    Attribute(
        Object def,
        Class<?> cls,
        Collection<ConfigType> hierarchy,
        boolean isCollection,
        Validator validator
    ) {
        mDefault = def;
        mClass = cls;
        mHierarchy = hierarchy;
        mIsCollection = isCollection;
        mValidator = validator;
    }

    public Class<?> getType() {
        return mClass;
    }

    /**
     * Casts the stored entry to the value class, or to Set for collections, throwing
     * ClassCastException on a mismatch. A null entry yields the default, which is non-null for
     * every constant here.
     */
    public
    @NotNull <T> T read(AttributeReader attributeReader) {
        T value;
        if(!isCollection())
        {
            value =  (T) mClass.cast(attributeReader.getEntry(this.name()));

        } else {
            value =  (T) Set.class.cast(attributeReader.getEntry(this.name()));
        }
        if (value == null)
        {
            return (T) mDefault;
        }
        return value;

    }

    /**
     * Applies the same casts as read to the default; for collections the result is the empty set
     * given in the constant.
     */
    public <T> T getDefault() {
        if(!isCollection())
        {
            return (T) mClass.cast(mDefault);

        } else {
            return (T) Set.class.cast(mDefault);
        }
    }

    public Collection<ConfigType> getHierarchy() {
        return mHierarchy;
    }

    /**
     * mClass.cast rejects a value of the wrong class with ClassCastException before the validator
     * runs; for collections only the Set type is checked, not the class of its elements. The entry
     * is stored under name(), e.g. "debranded".
     */
    public void write(AttributeWriter attributeWriter, @NotNull Object obj)
        throws InvalidValueForAttributeError
    {
        if(!isCollection())
        {
            attributeWriter.setEntry(
                this.name(),
                mValidator.validate(mClass.cast(obj))
            );

        } else {
            attributeWriter.setEntry(
                this.name(),
                mValidator.validate(Set.class.cast(obj))
            );
        }
    }

    public void delete(AttributeWriter attributeWriter)
    {
        attributeWriter.delete(this.name());
    }

    public Object valueFromString(String str) {
        return valueFromString(str, false);
    }

    public Object valueFromStringForSingleElement(String str) {
        return valueFromString(str, true);
    }

    /**
     * With ignoreCollection true, a collection attribute parses str as one element of its class,
     * which is how the collection branch parses each array item. Examples: for a Boolean attribute
     * "ON" gives true and "off" gives false, while "yes" throws; for a Long attribute "10240"
     * gives 10240L. For s3Stores "[]" gives the empty set, and an array of two objects gives a
     * HashSet of two parsed descriptors, or one if they are equal.
     */
    public Object valueFromString(String str,boolean ignoreCollection) {
        try {
            if((!isCollection())||(ignoreCollection)){
                if(mClass == Boolean.class) {
                    if(true ==("true".equalsIgnoreCase(str)||"on".equalsIgnoreCase(str))){
                        return true;
                    }
                    if(true ==("false".equalsIgnoreCase(str)||"off".equalsIgnoreCase(str))){
                        return false;
                    }
                    throw new RuntimeException("Invalid value "+str);
                } else if (mClass == Long.class) {
                    return Long.parseLong(str);
                } else if (mClass == String.class) {
                    return str;
                }else if (mClass == S3BucketConfiguration.class) {
                    return S3BucketConfiguration.fromContainer(ZEUtils.buildContainer(JSONObject.fromString(str)));
                }else if (mClass == S3StoreDescriptor.class) {
                    return S3StoreDescriptor.fromContainer(ZEUtils.buildContainer(JSONObject.fromString(str)));
                }else if (mClass == DomainCOSMaxAccounts.class) {
                    Container container = ZEUtils.buildContainer(JSONObject.fromString(str));
                    return new DomainCOSMaxAccounts(container);
                }
            } else {
                // Each array item is turned back into a JSON string and parsed through the
                // single-element path, so element parsing shares the non-collection branch.
                ContainerList containers = ZEUtils.buildContainerList(JSONArray.fromString(str));
                if (mClass == S3BucketConfiguration.class) {
                    Set<S3BucketConfiguration> collection = new HashSet<S3BucketConfiguration>( containers.size() );
                    if (containers.isEmpty()) {
                        return Collections.emptySet();
                    }
                    for( Container container : (ContainerListContainer)containers )
                    {
                        collection.add((S3BucketConfiguration) this.valueFromStringForSingleElement(container.toJsonString()));
                    }
                    return collection;
                }else if (mClass == S3StoreDescriptor.class) {
                    Set<S3StoreDescriptor> collection = new HashSet<S3StoreDescriptor>( containers.size() );
                    if (containers.isEmpty()) {
                        return Collections.emptySet();
                    }
                    for( Container container : (ContainerListContainer)containers )
                    {
                        collection.add((S3StoreDescriptor) this.valueFromStringForSingleElement(container.toJsonString()));
                    }
                    return collection;
                }
            }
        }catch (RuntimeException re){
            // Unchecked exceptions propagate unchanged and checked ones are wrapped below, so
            // callers only ever see RuntimeException.
            throw re;
        }
        catch (Exception ex){
            throw new RuntimeException(ex);
        }
        // Reached only when the value class matches no branch above; a String class returns str,
        // and anything else throws.
        if (mClass == String.class) {
            return str;
        }
        throw new RuntimeException();

    }

    /**
     * Reads only the entry stored at the reader's own level, with no default, so null means
     * nothing is stored there. The casting rules are the same as in read.
     */
    @Nullable
    public <T> T readNotInherited(AttributeReader reader) {
        Object obj;
        if(isCollection())
            obj = Set.class.cast(reader.getEntryNotInherited(this.name()));
        else
            obj = mClass.cast(reader.getEntryNotInherited(this.name()));
        if(obj == null)
            return null;
        return (T) obj;
    }

    /**
     * Use this method to remove single element from a collection-attribute.
     *
     * @param cProvider Configuration
     * @param element removed element
     * @throws ZxError
     */
    public <T> void removeElement(Config cProvider,T element) throws ZxError
    {
        // Reads the Config's own Set, removes the element and writes the whole Set back. When
        // nothing is stored at this level, nothing is written and no error is raised; removing an
        // absent element still rewrites the unchanged Set.
        if(this.isCollection())
        {
            Set<T> list = cProvider.getValueNotInherited(this);
            if(list!=null){
              list.remove(element);
              cProvider.setAttribute(this,list);
            }
        }
        else
        {
            throw new AttributeIsNotACollection(this);
        }
    }

     /**
     * Use this method to add single element to a collection-attribute.
     *
     * @param element added element
     * @throws ZxError
     */
    public <T> boolean addElement(Config cProvider,T element) throws ZxError {
        if(!isCollection())
        {
            throw new AttributeIsNotACollection(this);
        }

        Set<T> list = cProvider.getValueNotInherited(this);
        // An absent or empty stored Set is replaced by a new HashSet before adding, so the element
        // is never added to Collections.emptySet().
        if(list==null||list.equals(Collections.emptySet())){
            list = new HashSet<T>();
        }

        //add and return result
        boolean result=list.add(element);
        cProvider.setAttribute(this,list);
        return result;
    }

    /**
     * replaces elementOld with elementNew inside a collection attribute
     *
     * @throws ZxError   if attribute is not a collection
     *                   or if elementOld was not contained in the collection
     */
    public <T> void editElement(Config cProvider,T elementOld, T elementNew) throws ZxError{
        if(!isCollection())
        {
            throw new AttributeIsNotACollection(this);
        }

        Set<T> list=cProvider.getValueNotInherited(this);

        // With nothing stored, remove on the empty set returns false, so editing an attribute with
        // no own value always throws NO_SUCH_ELEMNT_IN_ATTRIBUTE.
        if(list==null) {
            list=Collections.emptySet();
        }

        boolean success=list.remove(elementOld);

        if(!success) {
             throw new ZxError(ErrorCode.NO_SUCH_ELEMNT_IN_ATTRIBUTE);
        }
        else {
           // elementNew is added after elementOld is removed, so if elementNew equals another
           // element already in the Set, the Set ends up one element smaller.
           list.add(elementNew);
        }

        cProvider.setAttribute(this,list);
    }

    public boolean isCollection()
    {
        return mIsCollection;
    }


    //validator used when an attribute is being set

    interface Validator{
        /**
         * Called by write on the cast value. The returned object, not the argument, is what gets
         * stored, and the method may throw InvalidValueForAttributeError to reject the value.
         */
        Object validate(Object newValue) throws InvalidValueForAttributeError;
    }

}
