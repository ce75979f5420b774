// Stand-in for the host mail server's API (org.openzal.zal): a list inside a Metadata map.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetadataList
{
  @NotNull private final List<Object> mList;

  public MetadataList()
  {
    mList = new ArrayList<Object>();
  }

  MetadataList(@NotNull List<Object> list)
  {
    mList = list;
  }

  public void add(@NotNull Metadata metadata)
  {
    mList.add(metadata.asMap());
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public Metadata getMap(int index)
  {
    Object value = mList.get(index);
    if (value instanceof Map)
    {
      return new Metadata((Map<String, Object>) value);
    }
    return new Metadata(String.valueOf(value));
  }

  public int size()
  {
    return mList.size();
  }

  @NotNull
  List<Object> asList()
  {
    return mList;
  }
}
