/*
 * Signals a missing item during a coherency check, built from a typed item id or from user and
 * item-id strings. getStrippedMessage builds the message with the account masked, then puts the
 * real account back.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraItemId;

public class ZimbraItemNotFoundException extends CoherencyCheckException
{
    /**
     * Keeps only the item id and sets no error code or details here; _account stays null.
     */
    public ZimbraItemNotFoundException( ZimbraItemId itemId )
    {
      _itemId = itemId;
    }

    private String _account;
    private ZimbraItemId _itemId;

    /**
     * Returns null when the instance was built from strings.
     */
    public ZimbraItemId getItemId() {
      return _itemId;
    }

    /**
     * Keeps the account in a field so getStrippedMessage can restore it after masking.
     */
    public ZimbraItemNotFoundException( String user, String itemId )
    {
      super(ErrorCode.ZIMBRA_ITEM_NOT_FOUND);
      _account = user;
      setDetail("account", user);
      setDetail("itemIds", itemId);
    }

    /**
     * Swaps the account detail for a placeholder, builds the message, then restores _account. With
     * the item-id constructor, _account is null, so this leaves the detail set to null.
     */
    @Override
    public String getStrippedMessage()
    {
      setDetail("account", "'Information not available'");
      String mess = getMessage();
      setDetail("account", _account);
      return mess;
    }
}
