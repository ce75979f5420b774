/*
 * Holds named attributes of any type in one map guarded by a ReentrantLock. Plain getters and
 * setters lock around each access. add, addToSet, delFromSet and initAttr hold the lock across
 * both the read and the write, so another thread cannot split the combined update. Reentrancy lets
 * them call getAttr and setAttr while already holding the lock. Counters and sets are created on
 * first use and stored back under their key.
 */
package com.jalretia.lib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ZELegacyOperationContext {
    private HashMap<String, Object> mContextMap;
    private final ReentrantLock mLock = new ReentrantLock();

    public ZELegacyOperationContext() {
        mContextMap = new HashMap<String, Object>();
    }

    private final void lock() {
        mLock.lock();
    }

    private final void unlock() {
        mLock.unlock();
    }

    /**
     * Returns the live backing map, not a copy; the lock covers only fetching the reference, not
     * any later use of it.
     */
    public HashMap<String, Object> getMap() {
        lock();
        try {
            return mContextMap;
        } finally {
            unlock();
        }
    }

    public boolean hasAttr(String name) {
        lock();
        try {
            return mContextMap.containsKey(name);
        } finally {
            unlock();
        }
    }

    public void setAttr(String name, Object val) {
        lock();
        try {
            mContextMap.put(name, val);
        } finally {
            unlock();
        }
    }

    /**
     * An absent key and a key mapped to null both yield fallback.
     */
    public Object getAttr(String name, Object fallback) {
        lock();
        try {
            if(!mContextMap.containsKey(name)) {
                return fallback;
            }
            return (mContextMap.get(name) != null) ? mContextMap.get(name) : fallback;
        } finally {
            unlock();
        }
    }

    public Object getAttr(String name) {
        return getAttr(name, null);
    }

    public String getString(String name, String def) {
        Object object = getAttr(name, def);
        // Non-String values are converted with String.valueOf, so Integer 7 becomes "7"; the
        // result is null only when both the stored value and def are null.
        return (object!=null) ? String.valueOf(object) : null;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public int inc(String attrKey) { return add(attrKey, 1); }

    /**
     * A missing or null counter starts at 0. With a stored "41", add("k", 1) parses it, then
     * stores and returns Integer 42.
     */
    public int add(String attrKey, Integer value) {
        lock();
        try {
            int number;
            Object obj = getAttr(attrKey, 0);
            if(obj instanceof Integer) {
                number = (Integer)obj;
            }
            else {
                // Any value that is not an Integer is parsed from its string form.
                number = new Integer(obj.toString());
            }
            (number) += value;
            setAttr(attrKey, number);
            return number;
        } finally {
            unlock();
        }
    }

    /**
     * A stored Integer is widened to long, and the sum is stored back as a Long, so later reads
     * see the Long type.
     */
    public long add(String attrKey, Long value) {
        lock();
        try {
            long number;
            Object obj = getAttr(attrKey, 0L);
            if(obj instanceof Long) {
                number = (Long)obj;
            }
            else if(obj instanceof Integer) {
                number = (Integer)obj;
            }
            else {
                number = new Long((String)obj);
            }
            (number) += value;
            setAttr(attrKey, number);
            return number;
        } finally {
            unlock();
        }
    }

    public void delFromSet(String attrKey, Object value) {
        lock();
        try {
            // A missing key leaves nothing to remove, and delFromSet does not create the set.
            Set<Object> set = getSet(attrKey);
            if(set != null) {
                set.remove(value);
            }
        } finally {
            unlock();
        }

    }

    public void addToSet(String attrKey, Object value) {
        lock();
        try {
            Set<Object> set = getSet(attrKey);
            // The set is created on first use and stored before the add, so the same instance
            // collects later values.
            if(set == null) {
                set = new HashSet<Object>();
                setAttr(attrKey, set);
            }
            set.add(value);
        } finally {
            unlock();
        }
    }

    public Set getSet(String attrKey) {
        return (Set)getAttr(attrKey, null);
    }

    public List<String> getStringLinkedList(String attrKey) {
        return getLinkedList(attrKey);
    }

    public List<Integer> getIntegerLinkedList(String attrKey) {
        return getLinkedList(attrKey);
    }

    public List<Long> getLongLinkedList(String attrKey) {
        return getLinkedList(attrKey);
    }

    protected List getLinkedList(String attrKey) {
        return (List)getAttr(attrKey, null);
    }

    /**
     * Returns the stored value if it is non-null; otherwise stores and returns def, so a key
     * holding null is overwritten.
     */
    public <T> T initAttr(String attrKey, T def) {
        lock();
        try {
            // The cast is unchecked, so a stored value of another type surfaces only where the
            // caller uses it as T.
            T value = (T) getAttr(attrKey);
            if(value != null) {
                return value;
            }
            else {
                setAttr(attrKey, def);
                return def;
            }
        } finally {
            unlock();
        }
    }
}
