// Stand-in for the host mail server's API (org.openzal.zal): a list of tag names to put on a new item.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Tags
{
  @NotNull private final List<String> mTags;

  public Tags(@NotNull List<String> tags)
  {
    mTags = new ArrayList<String>(tags);
  }

  @NotNull
  public static Tags extractFromItem(@NotNull Item item)
  {
    return new Tags(Arrays.asList(item.getTags()));
  }

  @NotNull
  public List<String> getTags()
  {
    return Collections.unmodifiableList(mTags);
  }

  @Override
  public String toString()
  {
    return mTags.toString();
  }
}
