// Stand-in for the host mail server's API (org.openzal.zal): a zimlet package (zip) and the name, version and
// description its descriptor (<name>.xml, root element "zimlet") gives.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZimletFile
{
  private final File   mFile;
  private final String mName;
  private final String mVersion;
  private final String mDescription;

  public ZimletFile(@NotNull String path)
  {
    mFile = new File(path);
    Element descriptor = readDescriptor(mFile);
    mName = descriptor.getAttribute("name");
    mVersion = descriptor.getAttribute("version");
    mDescription = descriptor.getAttribute("description");
  }

  /**
   * A zimlet the host holds as installed without its package (the launcher's admin zimlet).
   */
  ZimletFile(@NotNull String name, @NotNull String version, @NotNull String description)
  {
    mFile = null;
    mName = name;
    mVersion = version;
    mDescription = description;
  }

  @NotNull
  private static Element readDescriptor(@NotNull File file)
  {
    String baseName = file.getName().replaceAll("\\.zip$", "");
    try
    {
      ZipFile zip = new ZipFile(file);
      try
      {
        Element found = null;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements())
        {
          ZipEntry entry = entries.nextElement();
          if (entry.isDirectory() || entry.getName().contains("/") || !entry.getName().endsWith(".xml"))
          {
            continue;
          }
          InputStream in = zip.getInputStream(entry);
          try
          {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(in);
            Element root = document.getDocumentElement();
            if ("zimlet".equals(root.getTagName()) && !root.getAttribute("name").isEmpty())
            {
              if (entry.getName().equals(root.getAttribute("name") + ".xml") || entry.getName().equals(baseName + ".xml"))
              {
                return root;
              }
              found = root;
            }
          }
          finally
          {
            in.close();
          }
        }
        if (found != null)
        {
          return found;
        }
      }
      finally
      {
        zip.close();
      }
    }
    catch (ZimbraException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ZimbraException("unable to read zimlet " + file + ": " + e.getMessage(), e);
    }
    throw new ZimbraException("no zimlet descriptor in " + file);
  }

  public File getFile()
  {
    return mFile;
  }

  public String getZimletName()
  {
    return mName;
  }

  public String getZimletVersion()
  {
    return mVersion;
  }

  public String getZimletDescription()
  {
    return mDescription;
  }
}
