package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;

import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.lib.Filter;

/**
 * Decides which folders may be synchronized. Anything that is not a Folder is always filtered out.
 */
public class FilterSynchronizableFolder implements Filter<Item>
{

  // system folders (id <= 32) that may be synchronized
  private final Set<Integer> VALID_FOLDER_IDS = new HashSet<Integer>()
  {
    {
      add(2);
      add(3);
      add(4);
      add(14);
      add(5);
      add(6);
      add(7);
      add(10);
      add(15);
    }
  };
  // default views accepted for user folders
  private final Set<Byte> VALID_FOLDER_TYPES = new HashSet<Byte>()
  {
    {
      add((byte) 5);
      add((byte) 6);
      add((byte) 11);
      add((byte) 15);
      add((byte) -1);
    }
  };
  Filter<Item> mFilter;

  public FilterSynchronizableFolder()
  {
    mFilter = new FilterPassAll<Item>();
  }

  /**
   *
   * @param item Folder to be checked for inclusion
   * @return true if the folder has to be filtered out
   */
  @Override
  public boolean filterOut(Item item)
  {
    if( !(item instanceof Folder) )
    {
      return true;
    }

    Folder folder = (Folder) item;

    // Ids up to 32 are checked against the fixed id list. Higher ids are judged by their default
    // view instead.
    if(folder.getId() <= 32)
    {
      if( !VALID_FOLDER_IDS.contains(folder.getId()) )
      {
        return true;
      }
    }
    else
    {
      if( !VALID_FOLDER_TYPES.contains(folder.getDefaultView()) )
      {
        return true;
      }
    }

    // Folders of type 2 are rejected even if their id or view passed.
    switch(folder.getType())
    {
    case 2:
      return true;
    }

    Folder parent = folder.getParent();

    //Filtering out hierarchically
    if( !folder.isRoot() && !parent.isRoot() && filterOut(parent) )
    {
      return true;
    }

    return mFilter.filterOut(item);
  }

  @Override
  public void setChildFilter(Filter<Item> filter)
  {
    mFilter = filter;
  }
}
