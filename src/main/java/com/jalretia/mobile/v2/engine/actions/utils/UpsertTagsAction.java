package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Tag;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class UpsertTagsAction
{
  /**
   * <p>
   * Resets the tags associated to the item (creating any needed tag that's not already present), and then assigning
   * them to {@param item}.
   * </p>
   * <p>
   * If setting the tags on the item fails, the error will be caught and an info will be logged;
   * this way the action will continue with the execution of the other steps.
   * </p>
   * <p>
   * If {@param categories} is empty, then the tags will just be removed.<br>
   * If {@param categories} is not present, the tags will be left untouched.
   * </p>
   *
   *
   * @param category tags to add
   * @param item item to which the tags will be added
   */
  public void upsertTags( Optional<List<String>> category, Item item, Mailbox account, OperationContext operationContext )
  {
    // An absent value leaves the item's tags untouched. A present but empty list still reaches
    // setTags with no names or a zero mask, which clears the tags.
    if( ! category.hasValue() )
    {
      return;
    }

    List<String> categories = category.getValue();
    long tagBitmask = 0L;
    List<String> stringArrayTags = new ArrayList<>();
    for( String categoryName : categories )
    {
      Tag tag;
      try
      {
        tag = account.getTagByName( operationContext, categoryName );
      }
      catch( NoSuchItemException e )
      {
        // A missing tag is created on the fly. It stays created even if setTags below fails.
        tag = account.createTag( operationContext, categoryName, getRandomOrAppropriateColor(categoryName) );
      }

      // Version 8 and later sets tags by name. Older versions OR the tag bitmasks together, so
      // masks 1 and 4 give 5.
      if( ZimbraVersion.current.isAtLeast(8) )
      {
        stringArrayTags.add( tag.getName() );
      }
      else
      {
        tagBitmask |= tag.getBitmask();
      }
    }

    // Only a failure to assign tags is logged and swallowed. Errors from looking up or creating
    // tags propagate to the caller.
    try
    {
      if( ZimbraVersion.current.isAtLeast(8) )
      {
        account.setTags( operationContext, item.getId(), item.getType(), stringArrayTags );
      }
      else
      {
        account.setTags( operationContext, item.getId(), item.getType(), tagBitmask );
      }
    }
    catch( ZimbraException e )
    {
      ZELog.mobile.info("Unable to set tags to item " + item.getId() + ": " + Utils.exceptionToString(e));
    }
  }


  /**
   * Returns an Item.Color based on the recognized color name contained in the parameter string,
   * else it will return a random one.
   *
   * @return a color
   */
  private static Item.Color getRandomOrAppropriateColor( String color )
  {
    // The match is a case-insensitive substring test where the first hit wins. "Blue-Red" gives
    // BLUE, and "Credit" gives RED because it contains "red".
    if( color.toLowerCase().contains("blue") )
    {
      return Item.Color.BLUE;
    }
    else if( color.toLowerCase().contains("green") )
    {
      return Item.Color.GREEN;
    }
    else if( color.toLowerCase().contains("orange") )
    {
      return Item.Color.ORANGE;
    }
    else if( color.toLowerCase().contains("purple") )
    {
      return Item.Color.PURPLE;
    }
    else if( color.toLowerCase().contains("red") )
    {
      return Item.Color.RED;
    }
    else if( color.toLowerCase().contains("yellow") )
    {
      return Item.Color.YELLOW;
    }
    // When no name matches, the color is built from an arbitrary random long.
    return new Item.Color( new Random().nextLong() );
  }

  /**
   * <p>
   * Method for Zimbra versions before 8
   * </p>
   *
   * @return bitmask containing the tags
   */
  public long getBitmaskTags( Mailbox account, OperationContext context, List<String> categories )
  {
    return this.getBitmaskTags( account, context, 0L, categories, true );
  }

  /**
   * <p>
   * Method for Zimbra versions before 8
   * </p>
   *
   * @return bitmask containing the tags
   */
  public long getBitmaskTags( Mailbox account, OperationContext context, long bitmaskTags, List<String> category )
  {
    return this.getBitmaskTags( account, context, bitmaskTags, category, true );
  }

  /**
   * <p>
   * Method for Zimbra versions before 8<br>
   * Returns {@param bitmaskTags} if {@param category} is empty and {@param onlyGhost} is set.<br>
   * Returns the bitmask of the tags provided if category is provided.
   * </p>
   */
  public long getBitmaskTags( Mailbox account, OperationContext context, long bitmaskTags, List<String> category, boolean onlyGhost )
  {
    // There are three outcomes. An empty list with onlyGhost returns the given mask as is. A
    // non-empty list returns a fresh mask that ignores bitmaskTags. An empty list without
    // onlyGhost returns 0.
    if( category.isEmpty() && onlyGhost )
    {
      return bitmaskTags;
    }

    if( ! category.isEmpty() )
    {
      long newTags = 0L;
      for( String catName : category )
      {
        Tag eventTag;

        try
        {
          eventTag = account.getTagByName( context, catName );
        }
        catch( NoSuchItemException e )
        {
          // Missing tags are created with a color derived from the name, just as in upsertTags.
          eventTag = account.createTag( context, catName, getRandomOrAppropriateColor(catName) );
        }

        newTags |= eventTag.getBitmask();
      }
      return newTags;
    }
    return 0L;
  }

  /**
   * <p>
   * Method for Zimbra 8 and later
   * </p>
   *
   * @return array of strings containing the tag names
   */
  public String[] getArrayTags( Mailbox account, OperationContext context, List<String> categories )
  {
    return this.getArrayTags( account, context, new String[]{ }, categories, true );
  }

  /**
   * <p>
   * Method for Zimbra 8 and later
   * </p>
   *
   * @return array of strings containing the tag names
   */
  public String[] getArrayTags( Mailbox account, OperationContext context, String[] tagsToRemove, List<String> category )
  {
    return this.getArrayTags( account, context, tagsToRemove, category, true );
  }

  /**
   * <p>
   * Method for Zimbra 8 and later<br>
   * Returns {@param tagsToRemove} if category is empty and {@param onlyGhost} is set.<br>
   * Returns the names of the tags provided if category is provided.
   * </p>
   *
   * @return array of strings containing the tag names
   */
  public String[] getArrayTags( Mailbox account, OperationContext context, String[] tagsToRemove, List<String> category, boolean onlyGhost )
  {
    // This mirrors getBitmaskTags. An empty list with onlyGhost returns tagsToRemove as is, and a
    // non-empty list returns only the category tag names.
    if( category.isEmpty() && onlyGhost )
    {
      return tagsToRemove;
    }
    if( ! category.isEmpty() )
    {
      List<String> newTags = new ArrayList<>();

      for( String catName : category )
      {
        Tag eventTag;

        try
        {
          eventTag = account.getTagByName( context, catName );
        }
        catch( NoSuchItemException e )
        {
          eventTag = account.createTag( context, catName, getRandomOrAppropriateColor(catName) );
        }

        newTags.add( eventTag.getName() );
      }

      return newTags.toArray( new String[newTags.size()] );
    }
    // This is reached only when the list is empty and onlyGhost is false.
    return new String[0];
  }
}
