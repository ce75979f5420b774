// Stand-in for the host mail server's API (org.openzal.zal): a wiki page's text whose {{tag}} placeholders are filled from the page item.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiTemplate
{
  private static final Pattern sTag = Pattern.compile("\\{\\{\\s*([A-Za-z]+)[^}]*\\}\\}");

  @NotNull private final String mText;
  @Nullable private final String mAccountId;
  @Nullable private final String mFolderId;
  @Nullable private final String mName;

  public WikiTemplate(@NotNull String text, @Nullable String accountId, @Nullable String folderId, @Nullable String name)
  {
    mText = text;
    mAccountId = accountId;
    mFolderId = folderId;
    mName = name;
  }

  /**
   * The text with {{name}}, {{id}}, {{folder}}, {{account}}, {{creator}}, {{date}}, {{modified}} replaced by the
   * values of the context's item; any other tag stays as written.
   */
  @NotNull
  public String toString(@NotNull Context context)
  {
    Matcher matcher = sTag.matcher(mText);
    StringBuffer sb = new StringBuffer();
    while (matcher.find())
    {
      String value = valueOf(matcher.group(1).toLowerCase(Locale.ROOT), context.getItem());
      matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

  @Nullable
  private String valueOf(@NotNull String tag, @Nullable Item item)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    if (tag.equals("name"))
    {
      return item == null ? mName : item.getName();
    }
    if (tag.equals("folder"))
    {
      return item == null ? mFolderId : String.valueOf(item.getFolderId());
    }
    if (tag.equals("account"))
    {
      return mAccountId;
    }
    if (item == null)
    {
      return null;
    }
    if (tag.equals("id"))
    {
      return String.valueOf(item.getId());
    }
    if (tag.equals("creator"))
    {
      return item instanceof Document ? ((Document) item).getCreator() : null;
    }
    if (tag.equals("date"))
    {
      return format.format(new Date(item.getDate()));
    }
    if (tag.equals("modified"))
    {
      return format.format(new Date(item.getChangeDate()));
    }
    return null;
  }

  @Override
  public String toString()
  {
    return mText;
  }

  public static class Context
  {
    @NotNull private final WikiPage.WikiContext mWikiContext;
    @Nullable private final Item mItem;
    @NotNull private final WikiTemplate mTemplate;

    public Context(@NotNull WikiPage.WikiContext wikiContext, @Nullable Item item, @NotNull WikiTemplate template)
    {
      mWikiContext = wikiContext;
      mItem = item;
      mTemplate = template;
    }

    @NotNull
    public WikiPage.WikiContext getWikiContext()
    {
      return mWikiContext;
    }

    @Nullable
    public Item getItem()
    {
      return mItem;
    }

    @NotNull
    public WikiTemplate getTemplate()
    {
      return mTemplate;
    }
  }
}
