/*
 * Both public methods first apply the same test to the weakly held loader. Only when it passes
 * does getInitializedClasses list every class file under com/jalretia in this class's own code
 * source. It then asks the old loader which of those names it already defined, without causing any
 * new load. Each call rescans, and nothing is cached between calls.
 */
package com.jalretia.base;

import com.jalretia.utils.ReverseClassLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * What is left of the class loader the host handed over at startup: it is "used" while it is still
 * alive and is not the loader of this extension (an extension started again by a reload while the
 * previous one still holds its loader). The classes it has loaded are looked up among the classes
 * of this extension.
 */
public class ClassLoaderStatus
{
  /**
   * A weak reference, so once nothing else holds the old loader it can be collected and get()
   * returns null.
   */
  private final WeakReference<ClassLoader> mPreviousClassLoader;

  public ClassLoaderStatus(@NotNull WeakReference<ClassLoader> previousClassLoader)
  {
    mPreviousClassLoader = previousClassLoader;
  }

  public boolean isPreviousClassLoaderUsed()
  {
    ClassLoader previous = mPreviousClassLoader.get();
    // The loader counts only if it is still alive and is not the one that loaded this class; if it
    // is this class's own loader, there is no separate earlier loader.
    return previous != null && previous != ClassLoaderStatus.class.getClassLoader();
  }

  public Iterator<Class<?>> getInitializedClasses()
  {
    List<Class<?>> classes = new ArrayList<Class<?>>();
    ClassLoader previous = mPreviousClassLoader.get();
    // Same test as isPreviousClassLoaderUsed: an empty iterator comes back when the loader is gone
    // or is this class's own.
    if (previous == null || previous == ClassLoaderStatus.class.getClassLoader())
    {
      return classes.iterator();
    }
    for (String className : listExtensionClassNames())
    {
      // Names the loader never loaded give null and are skipped, so the result holds only classes
      // that the old loader already defined.
      Class<?> loaded = findLoadedClass(previous, className);
      if (loaded != null)
      {
        classes.add(loaded);
      }
    }
    return classes.iterator();
  }

  @Nullable
  private static Class<?> findLoadedClass(@NotNull ClassLoader loader, @NotNull String className)
  {
    // A ReverseClassLoader answers through its own lookup, so no reflection is needed for it.
    if (loader instanceof ReverseClassLoader)
    {
      return ((ReverseClassLoader) loader).getAlreadyLoadedClass(className);
    }
    try
    {
      // ClassLoader.findLoadedClass is protected, so it is reached by reflection; it returns a
      // class only if the loader already has it and never triggers a load.
      Method method = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      method.setAccessible(true);
      return (Class<?>) method.invoke(loader, className);
    }
    catch (Exception | LinkageError e)
    {
      // Any failure, including refused reflective access, counts as not loaded, so that class is
      // left out instead of ending the scan.
      return null;
    }
  }

  /**
   * Names of the classes under com.jalretia in the jar or directory this class comes from.
   */
  @NotNull
  private static List<String> listExtensionClassNames()
  {
    List<String> names = new ArrayList<String>();
    // A class with no code source lists nothing, so getInitializedClasses then returns an empty
    // iterator.
    CodeSource codeSource = ClassLoaderStatus.class.getProtectionDomain().getCodeSource();
    if (codeSource == null)
    {
      return names;
    }
    try
    {
      URL location = codeSource.getLocation();
      // A location that is not a file URI makes File throw IllegalArgumentException, which the
      // catch below turns into an empty list.
      File file = new File(location.toURI());
      if (file.isDirectory())
      {
        // The classes directory itself is the root, so paths relative to it begin with com/ and
        // map directly onto class names.
        collect(file, new File(file, "com/jalretia"), names);
      }
      else
      {
        try (ZipFile jar = new ZipFile(file))
        {
          Enumeration<? extends ZipEntry> entries = jar.entries();
          while (entries.hasMoreElements())
          {
            String name = entries.nextElement().getName();
            // Only .class entries under com/jalretia are kept:
            // com/jalretia/base/ClassLoaderStatus.class becomes
            // com.jalretia.base.ClassLoaderStatus, and nested classes keep their $ form, as
            // findLoadedClass expects.
            if (name.startsWith("com/jalretia/") && name.endsWith(".class"))
            {
              names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
            }
          }
        }
      }
    }
    catch (IOException | URISyntaxException | IllegalArgumentException e)
    {
      // an unreadable location lists no class
    }
    return names;
  }

  private static void collect(@NotNull File root, @NotNull File directory, @NotNull List<String> names)
  {
    // listFiles returns null for an unreadable directory, which is then skipped and contributes no
    // names.
    File[] files = directory.listFiles();
    if (files == null)
    {
      return;
    }
    for (File file : files)
    {
      if (file.isDirectory())
      {
        collect(root, file, names);
      }
      else if (file.getName().endsWith(".class"))
      {
        // Relativizing file URIs always yields '/' separators, so root/com/jalretia/a/B.class
        // gives com/jalretia/a/B.class and then com.jalretia.a.B on every platform.
        String relative = root.toURI().relativize(file.toURI()).getPath();
        names.add(relative.substring(0, relative.length() - ".class".length()).replace('/', '.'));
      }
    }
  }
}
