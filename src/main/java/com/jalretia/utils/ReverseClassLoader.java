/*
 * Class loader that looks in its own URLs before asking the parent, the reverse of the usual
 * parent-first order. Names under java. or sun., and names starting with any prefix in the ban
 * list, always go straight to the parent. Everything else is searched locally first and only then
 * delegated. The title and the debug flag only affect console messages. Loading is synchronized on
 * the loader, so concurrent class requests are handled one at a time.
 */
package com.jalretia.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class ReverseClassLoader extends URLClassLoader
{

  private final String mTitle;
  private final List<String> mBanList;
  private final boolean DEBUG;

  public ReverseClassLoader(final String title, final List<String> banList, final URL[] urls, final ClassLoader parent, boolean DEBUG)
      throws MalformedURLException
  {
    super(urls, parent);
    mTitle = title;
    mBanList = banList;
    this.DEBUG = DEBUG;
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException
  {
    // Routes the public entry point through the overridden two-argument version, so the
    // child-first order applies to every lookup.
    return loadClass(name, true);
  }

  public Class<?> getAlreadyLoadedClass(String name)
  {
    return findLoadedClass(name);
  }

  /**
   * Returns null instead of throwing when the class is not in this loader's URLs, so loadClass can
   * fall back to the parent; a class this loader defined earlier is returned from its cache.
   */
  public Class<?> tryToLoadClass(String name) throws IOException, URISyntaxException
  {
    Class<?> cls = findLoadedClass(name);
    if (cls != null)
    {
      return cls;
    }

    try
    {
      // findClass searches only this loader's URLs and defines the class here, without consulting
      // the parent.
      cls = findClass(name);
      if (cls == null)
      {
        return null;
      }
      if (DEBUG)
        System.out.println(mTitle + ": " + name);
      resolveClass(cls);

      return cls;
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
  }

  @Override
  protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    try
    {
      if (name.startsWith("java.") || name.startsWith("sun."))
      {
        return getParent().loadClass(name);
      }

      // Each ban entry is a plain prefix, so "com.foo" also matches "com.foobar.X".
      for (String ban : mBanList)
      {
        if (name.startsWith(ban))
        {
          if (DEBUG)
            System.out.println(mTitle + " NOT LOADING: " + name);
          return getParent().loadClass(name);
        }
      }

      Class<?> cls = tryToLoadClass(name);
      if (cls != null)
        return cls;

      return getParent().loadClass(name);
    }
    catch (ClassNotFoundException ex)
    {
      throw ex;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new ClassNotFoundException(name);
    }
  }
}
