package com.jalretia.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Splits the class path between two loaders: this one holds every entry not picked by
 * createJalretiaUrls, and a ReverseClassLoader built with this loader as its parent holds the rest.
 */
public class TestClassLoader extends URLClassLoader
{
    private static boolean DEBUG = false;
    private final ReverseClassLoader        mJalretiaClassLoader;
    private final List<String>              mRootClassList     = new LinkedList<String>();
    private final List<String>              mZimbraClassList;
    private final List<String>              mJalretiaClassList;
    private final List<String>              mRecursiveList;
    private final Lock                      mLock;

    public TestClassLoader(ClassLoader parent) throws java.net.MalformedURLException
    {
        // The URL list is built statically because the super constructor must run before any field
        // of this instance is set.
        super(createZimbraUrls(), parent);

        // classes to be loaded using the root classLoader
        mRootClassList.add("java.");
        mRootClassList.add("sun.");
        mRootClassList.add("com.sun.");
        mRootClassList.add("javax.");
        mRootClassList.add("org.codehaus.");
        mRootClassList.add("org.xml.");
        mRootClassList.add("org.mockito.");
        mRootClassList.add("org.objenesis.");
        mRootClassList.add("org.w3c.");
        mRootClassList.add("org.apache.xerces.");

        // shared classes: list of classes to be loaded from the ZIMBRA classloader
        mZimbraClassList = new LinkedList<String>();
        mZimbraClassList.add("org.openzal.");
        mZimbraClassList.add("com.zimbra.");
        mZimbraClassList.add("org.apache.log4j.");
        // The list given to the JALRETIA loader holds the root prefixes as well as the Zimbra ones.
        mZimbraClassList.addAll(mRootClassList); //copy the root class list into here

        // list of classes that should not be loaded from the ZIMBRA classLoader;
        // they are defined by the JALRETIA classloader instead, so these classes
        // can also be present in the out directory and will be used instead of zimbra classes
        mJalretiaClassList = new LinkedList<String>();
        mJalretiaClassList.add("com.jalretia.");
        mJalretiaClassList.add("org.openzal.");
        // No trailing dot, so this matches every name that starts with "junit", not only a
        // package.
        mJalretiaClassList.add("junit");
        mJalretiaClassList.add("org.junit");
        mJalretiaClassList.add("com.intellij.");
        mJalretiaClassList.add("org.hsqldb.");
        mJalretiaClassList.add("com.ctc.");  //wstx tool
        mJalretiaClassList.add("com.fasterxml.");
        mJalretiaClassList.add("com.google.inject."); //google modules
        mJalretiaClassList.add("org.apache.commons.");


        mRecursiveList = new LinkedList<String>();
        mLock = new ReentrantLock();
        mJalretiaClassLoader = new ReverseClassLoader("[JALRETIA]", mZimbraClassList, createJalretiaUrls(), this, DEBUG);
    }

    /**
     * Case-insensitive match: "jalretia" must appear in the path and "zimbra-jars" must not.
     */
    private static boolean isJalretiaClassPath(String jar)
    {
        return jar.toLowerCase().contains("jalretia") && !jar.toLowerCase().contains("zimbra-jars");
    }

    private static URL[] createJalretiaUrls() throws MalformedURLException
    {
        String classpath = System.getProperty("java.class.path");
        String[] classpathEntries = classpath.split(File.pathSeparator);
        ArrayList<URL> list = new ArrayList<URL>();

        for (String jar : classpathEntries) {
            // This test is the exact negation of the one in createZimbraUrls, so each class path
            // entry lands in exactly one of the two loaders. Entries under out/ or build/ go to
            // this loader even when their path contains "jalretia".
            if(isNotZalOrJalretia(jar) && isJalretiaClassPath(jar)) {
                if(DEBUG) System.out.println("JalreTia: "+ jar);
                File file = new File(jar);
                list.add(file.toURI().toURL());
            }
        }

        return list.toArray(new URL[list.size()]);
    }

    private static boolean isNotZalOrJalretia(String jar)
    {
        // Plain substring tests on the path with forward slashes.
        return !jar.contains("out/") && !jar.contains("build/") && !jar.endsWith("zal.jar") && !jar.endsWith("zal-itbase.jar");
    }

    private static URL[] createZimbraUrls() throws MalformedURLException
    {
        String classpath = System.getProperty("java.class.path");
        String[] classpathEntries = classpath.split(File.pathSeparator);
        ArrayList<URL> list = new ArrayList<URL>();

        for (String jar : classpathEntries) {
            if(!isNotZalOrJalretia(jar) || !isJalretiaClassPath(jar)) {
                if(DEBUG) System.out.println("Zimbra: "+ jar);
                File file = new File(jar);
                list.add(file.toURI().toURL());
            }
        }

        return list.toArray(new URL[list.size()]);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        // Always resolves, whereas the inherited single-argument form passes false.
        return loadClass(name, true);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        try {
            Class<?> customClass;
            // Root prefixes go straight to the parent, before the already-loaded check, so this
            // loader never defines them.
            if (isRootClass(name)) {
                if(DEBUG) System.out.println("[ROOT_1]: "+ name);
                return this.getParent().loadClass(name);
            }
            // check if the class has already been loaded
            customClass = findLoadedClass(name);
            if(customClass != null) {
                if(resolve) {
                    resolveClass(customClass);
                }
                return customClass;
            }

            mLock.lock();
            try {
                // A listed name was already passed to the JALRETIA loader. If that loader asks this
                // one for it again, the class is defined here with findClass instead of being
                // passed back, which would loop.
                if(mRecursiveList.contains(name)) {
                    if(isRootClass(name)) {
                        if (DEBUG) System.out.println("[ROOT_2]: " + name);
                        // The lock is released while the parent loads, so other threads are not
                        // held up, and taken again before the outer finally unlocks it.
                        mLock.unlock();
                        try {
                            return this.getParent().loadClass(name);
                        } finally {
                            mLock.lock();
                        }
                    } else {

                        customClass = this.findClass(name);
                        if(customClass == null) throw new ClassNotFoundException(name);
                        if (DEBUG) System.out.println("[ZIMBRA_1]: " + name);
                        if (resolve) {
                            resolveClass(customClass);
                        }
                        return customClass;
                    }

                }
            } finally {
                mLock.unlock();
            }



            // classes to be defined by the JALRETIA classloader
            if(isJalretiaClass(name)) {
                // push class name to recursive list
                mLock.lock();
                try {
                    // Entries are never removed, so the list only grows and contains() scans all
                    // of it.
                    mRecursiveList.add(name);
                } finally {
                    mLock.unlock();
                }

                return mJalretiaClassLoader.loadClass(name);
            }

            if (DEBUG) System.out.println("[ZIMBRA_2]: " + name);

            try {
                // A ClassNotFoundException here is swallowed so the parent gets a chance below.
                customClass = findClass(name);
                if (customClass != null ) {
                    if (resolve) {
                        resolveClass(customClass);
                    }
                    return customClass;
                }
            } catch (ClassNotFoundException ignore) {
            }

            try {
                // search the root
                Class<?> klass = this.getParent().loadClass(name);
                if(DEBUG) System.out.println("[ZIMBRA-WARN]: class " + name + " not found locally, but was found using [ROOT] (shouldn't be used for our own or zimbra classes)");
                return klass;
            } catch (ClassNotFoundException ex4) {
                throw ex4;
            }

        } catch (ClassNotFoundException exp) {
            if(DEBUG) System.out.println("[ROOT-WARN]: class " + name + " not found, even in root");
            throw exp;
        } catch(Exception exp2) {
            if(DEBUG) exp2.printStackTrace();
            // Any other failure reaches callers only as ClassNotFoundException, with no cause
            // attached.
            throw new ClassNotFoundException(name);
        }
    }

    /**
     * Prefix match in list order. The first hit decides.
     */
    private boolean isJalretiaClass(String name)
    {
        for(String cls: mJalretiaClassList) {
            if(name.startsWith(cls)) return true;
        }
        return false;
    }

    private boolean isRootClass(String name) throws ClassNotFoundException
    {
        for(String cls : mRootClassList) {
            if(name.startsWith(cls)) return true;
        }
        return false;
    }
}
