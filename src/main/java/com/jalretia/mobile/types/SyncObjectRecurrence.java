/*
 * Parses the child elements of a recurrence XML element into a map keyed by element name, and
 * exposes the values through typed getters. Each recognised value is converted through an integer,
 * boolean or calendar date-time sync object. populate must run before any getter returns data: it
 * fills the map and rejects the element if no Recurrence_Type child was found. Equality and
 * hashing use the map contents, so two recurrences parsed from equivalent elements compare equal.
 */
package com.jalretia.mobile.types;

import com.jalretia.lib.Error.InvalidSyncObjectError;
import com.jalretia.lib.Error.InvalidSyncRecurrenceTypeError;
import com.jalretia.lib.log.ZELog;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Complex type, used in the wbxml object.
 *
 * It is just an hash map with all the possible recurrence parameters
 *
 * Foreach object who should handle a
 * recurrence parameters, this is the structure OBJECT->Recurrence-><parameter definitions>
 *
 */
public class SyncObjectRecurrence implements SyncObject
{
    private static final long serialVersionUID = -4077419805293072432L;
    private static final Integer LAST_WEEK_OF_MONTH = 5;

    /**
     * Always the node result type, so XPath lookups for this object yield the recurrence element
     * itself rather than its text.
     */
    protected final QName mType = XPathConstants.NODE;
    /**
     * Holds only the parameters present in the parsed element; an absent key makes the matching
     * getter return null.
     */
    private HashMap<String, Object> mMap = new HashMap<>();

    private void set(String key, Object val)
    {
        mMap.put(key, val);
    }

    private Object get(String key)
    {
        return mMap.get(key);
    }

    @Override
    public SyncObject populate(Node nodeValue, String stringValue)
            throws InvalidSyncObjectError
    {
        // Children are visited last to first, so when an element name repeats, the first one in
        // document order is written last and wins; for two Recurrence_Interval children holding 2
        // and 3, the map keeps 2.
        NodeList nodeList = nodeValue.getChildNodes();
        for (int n = nodeList.getLength() - 1; n >= 0; --n) {
            Node node = nodeList.item(n);
            String nodeName = node.getNodeName();
            // Stays null for an element with no children; otherwise only the value of its first
            // child node, normally its text, is converted.
            String nodeText = null;
            if (node.getChildNodes().getLength() > 0)
                nodeText = node.getChildNodes().item(0).getNodeValue();

            ZELog.mobile.debug("SyncObjectRecurrence: "+nodeName+" => "+nodeText);

            // Names not listed here, including text and whitespace nodes, are skipped without
            // error.
            if (nodeName.equals("Recurrence_Type")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("Recurrence_Interval")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("Recurrence_Occurrences")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("Recurrence_WeekOfMonth")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("Recurrence_DayOfWeek")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("Recurrence_DayOfMonth")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("Recurrence_MonthOfYear")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("CalendarType")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("FirstDayOfWeek")) {
                set(nodeName, new SyncObjectInteger().populate(null, nodeText).getValue());
            } else if (nodeName.equals("IsLeapMonth")) {
                set(nodeName, new SyncObjectBoolean().populate(null, nodeText).getValue());
            } else if (nodeName.equals("Recurrence_Until")) {
                set(nodeName, new SyncObjectCalendarDateTime().populate(null, nodeText).getValue());
            }
        }

        // A recurrence without a type is rejected, even if other parameters were read.
        if (this.getFrequency()==null)
            throw new InvalidSyncRecurrenceTypeError();

        return this;
    }

    @Override
    public QName xPathSearchType()
    {
        return this.mType;
    }

    @Override
    public Object getValue()
    {
        return this;
    }

    /**
     * Holds whatever the calendar date-time conversion returned for Recurrence_Until, read back as
     * a Long.
     */
    public Long getUntil()
    {
        return (Long)get("Recurrence_Until");
    }

    public Integer getOccurrences()
    {
        return (Integer)get("Recurrence_Occurrences");
    }

    public Integer getInterval()
    {
        return (Integer)get("Recurrence_Interval");
    }

    public Integer getDayOfWeek()
    {
        return (Integer)get("Recurrence_DayOfWeek");
    }

    public Integer getWeekOfMonth()
    {
        return (Integer)get("Recurrence_WeekOfMonth");
    }

    public Integer getDayOfMonth()
    {
        return (Integer)get("Recurrence_DayOfMonth");
    }

    public Integer getMonthOfYear()
    {
        return (Integer)get("Recurrence_MonthOfYear");
    }

    /**
     * Never null after a successful populate, since populate throws when this key is missing.
     */
    public Integer getFrequency()
    {
        return (Integer)get("Recurrence_Type");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncObjectRecurrence that = (SyncObjectRecurrence) o;

        if (!mMap.equals(that.mMap)) return false;
        if (!mType.equals(that.mType)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mType.hashCode();
        result = 31 * result + mMap.hashCode();
        return result;
    }
}
