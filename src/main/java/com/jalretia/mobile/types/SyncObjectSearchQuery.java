/*
 * Turns a search-query XML element into a parenthesised text query string. populate hands the
 * element to parse, which picks a matching mode from its first child and passes that child to
 * parseBody. parseBody maps each child element to a term, recursing into Value elements and
 * delegating GreaterThan or LessThan to parseThan for a date filter. A ParseException from date
 * parsing surfaces from populate as UnableToParseSyncSearchRequestError, with the original as its
 * cause.
 */
package com.jalretia.mobile.types;

import com.jalretia.lib.Error.InvalidSyncObjectError;
import com.jalretia.lib.Error.UnableToParseSyncSearchRequestError;
import com.jalretia.mobile.v2.as.types.MobileDateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncObjectSearchQuery implements SyncObject
{
    private static final long serialVersionUID = 6995123542883788942L;
    /**
     * Null until populate succeeds; empty when the query element had no children.
     */
    private String mQueryString;

    @Override
    public QName xPathSearchType()
    {
        return XPathConstants.NODE;
    }

    public String getQuery()
    {
        return mQueryString;
    }

    @Override
    public Object getValue()
    {
        return this;
    }

    @Override
    public SyncObject populate(Node nodeValue, String stringValue) throws InvalidSyncObjectError
    {

        try
        {
            mQueryString = parse(nodeValue);
            return this;
        }
        catch (ParseException e)
        {
            InvalidSyncObjectError newEx = new UnableToParseSyncSearchRequestError();
            newEx.initCause(e);
            throw newEx;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncObjectSearchQuery that = (SyncObjectSearchQuery) o;

        if (mQueryString != null ? !mQueryString.equals(that.mQueryString) : that.mQueryString != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mQueryString != null ? mQueryString.hashCode() : 0;
    }

    /**
     * And makes FreeText terms substring matches by wrapping them in asterisks; EqualTo keeps them
     * exact.
     */
    enum Type
    {
        And,
        EqualTo
    }

    public String parse(Node nodeValue)
            throws ParseException
    {
        if (!nodeValue.hasChildNodes())
            return "";

        // Only the first child node decides the mode and is parsed; any following siblings are
        // ignored.
        Node firstNode = nodeValue.getChildNodes().item(0);
        Type type;
        if (firstNode.getNodeName().equals("And"))
        {
            type = Type.And;
        }
        else
        {
            type = Type.EqualTo;
        }

        return parseBody(firstNode, type);
    }

    public String parseBody(Node nodeValue, Type type)
            throws ParseException
    {
        // Every call wraps its terms in their own parentheses, so a nested Value yields a nested
        // group.
        String query = " (";

        NodeList nodeList = nodeValue.getChildNodes();
        // Iterating in reverse puts the terms in reverse document order: an And element holding
        // CollectionId 5 then FreeText foo yields ( content:"*foo*" inid:"5").
        for (int n = nodeList.getLength() - 1; n >= 0; --n)
        {
            Node node = nodeList.item(n);
            String nodeName = node.getNodeName();
            String nodeText = null;
            if (node.getChildNodes().getLength() > 0)
            {
                nodeText = node.getChildNodes().item(0).getNodeValue();
            }

            if (nodeName.equals("CollectionId"))
            {
                query += " inid:\"" + escapeQuoted(nodeText) + "\"";
            }
            else if (nodeName.equals("GreaterThan") || nodeName.equals("LessThan"))
            {
                query += this.parseThan(node);
            }
            else if (nodeName.equals("ConversationId"))
            {
                query += " conv:\"" + escapeQuoted(nodeText) + "\"";
            }
            if (nodeName.equals("FreeText"))
            {
                if (type == Type.EqualTo)
                {
                    query += " content:\"" + escapeQuoted(nodeText) + "\"";
                }
                else
                {
                    query += " content:\"*" + escapeQuoted(nodeText) + "*\"";
                }
            }
            if (nodeName.equals("Value"))
            {
                // Nested values are always parsed in EqualTo mode, so FreeText inside them is
                // matched exactly.
                query += this.parseBody(node, Type.EqualTo);
            }
        }
        query += ")";
        return query;
    }

    private static String escapeQuoted(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; the input a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public String parseThan(Node mainNode)
            throws ParseException
    {
        String filter = "before";
        if (mainNode.getNodeName().equals("GreaterThan"))
        {
            filter = "after";
        }

        NodeList nodeList = mainNode.getChildNodes();
        // Only the last Value child in document order is used, because the reverse scan returns on
        // the first one it meets; with no Value child the filter is empty.
        for (int n = nodeList.getLength() - 1; n >= 0; --n)
        {
            Node node = nodeList.item(n);
            String nodeName = node.getNodeName();
            String nodeText = null;
            if (node.getChildNodes().getLength() > 0)
            {
                nodeText = node.getChildNodes().item(0).getNodeValue();
            }
            if (nodeName.equals("Value"))
            {
                long date = MobileDateUtils.parseUTCDate(nodeText);
                // Non-positive parse results are clamped to the epoch, and the date is formatted
                // in the JVM's default time zone, which can shift the day relative to UTC.
                Date ddate = new Date(date > 0 ? date : 0);
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                String str_date = format.format(ddate);
                return " " + filter + ":\"" + str_date + "\"";
            }
        }
        return "";
    }
}
