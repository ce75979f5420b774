// Stand-in for the host mail server's API (org.openzal.zal): the text extractors the host's indexing asks first.
package org.openzal.zal.index;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.activation.DataSource;
import java.util.ArrayList;
import java.util.List;

/**
 * All instances share the registered indexers. While attached, the host's indexing asks them in
 * registration order (extractPlainText); detached, none is asked.
 */
public class IndexerManager
{
  private static final List<Indexer> sIndexers = new ArrayList<Indexer>();
  private static boolean sAttached = false;

  public IndexerManager()
  {
  }

  public void attachToZimbra()
  {
    synchronized (sIndexers)
    {
      sAttached = true;
    }
  }

  public void detach()
  {
    synchronized (sIndexers)
    {
      sAttached = false;
    }
  }

  public void register(@NotNull Indexer indexer)
  {
    synchronized (sIndexers)
    {
      if (!sIndexers.contains(indexer))
      {
        sIndexers.add(indexer);
      }
    }
  }

  public void unregister(@NotNull Indexer indexer)
  {
    synchronized (sIndexers)
    {
      sIndexers.remove(indexer);
    }
  }

  /**
   * Text of the content from the first registered indexer that handles it; null when attached
   * to nothing or no indexer handles it.
   */
  @Nullable
  public static String extractPlainText(@NotNull DataSource data, String contentType, String extension, String fileName)
  {
    List<Indexer> indexers;
    synchronized (sIndexers)
    {
      if (!sAttached)
      {
        return null;
      }
      indexers = new ArrayList<Indexer>(sIndexers);
    }
    for (Indexer indexer : indexers)
    {
      if (indexer.canHandle(contentType, extension))
      {
        return indexer.extractPlainText(data, contentType, extension, fileName);
      }
    }
    return null;
  }
}
