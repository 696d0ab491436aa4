/*
 * Lets callers extend the thread context class path for a while and later restore it, adds jars to
 * this class's own URLClassLoader, and builds a merged class path list. pushClassPathFiles saves
 * the caller's key, the current context loader and a copy of addedClassPaths on three parallel
 * stacks, then installs a child URLClassLoader over the saved loader. popClassPathFiles restores
 * all three, but only when the given key is on top. ensureClassPath puts the current loader back
 * onto whichever thread calls it. getClassPath joins java.class.path, manifest Class-Path entries
 * and the paths recorded in addedClassPaths. All state is static and shared by every thread.
 */
package org.welrano.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.welrano.common.log.Debug;

/**
 * Utilities for working with {@link ClassLoader} instances.
 */
public class ClassLoaderUtils {
    
    /** - static fields - */

    private static final Stack<Object> keyStack = new Stack<Object>();

    /**
     * Kept in step with keyStack and classPathStack: each push adds one entry to all three, and
     * each successful pop removes one from all three.
     */
    private static final Stack<ClassLoader> classLoaderStack = new Stack<ClassLoader>();

    /**
     * Holds copies of addedClassPaths taken at each push, so a pop can restore the set exactly as
     * it was before that push.
     */
    private static final Stack<LinkedHashSet<String>> classPathStack = new Stack<LinkedHashSet<String>>();
    
    /**
     * Null until the first push; after that it is the loader that the latest push installed or the
     * latest pop restored.
     */
    private static ClassLoader curClassLoader = null;

    /**
     * Absolute paths added by pushes and by addAllJarsToClassPath. On a pop the whole set is
     * replaced by its snapshot, so paths added after the matching push are dropped too.
     */
    private static Set<String> addedClassPaths = new LinkedHashSet<String>();

    private static URL file2Url(File file) {
        try {
            return file.toURI().toURL();
        }
        catch (MalformedURLException ex) {
            // Turns the checked exception into an unchecked one, so a bad file aborts the whole
            // push before any stack has changed.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Push the given class path elements onto the stack. The direct parent class
     * loader is the URLClassLoader which has as parent the class loader which
     * was set for the current thread.
     * @param files an array of class path elements.
     */
    public synchronized static void pushClassPathFiles(Object key, File... files) {
        URL[] urls = new URL[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = file2Url(files[i]);
        }
        // The parent is read from the calling thread, so nested pushes chain: each new
        // URLClassLoader delegates to the loader that the previous push installed.
        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();
        keyStack.push(key);
        classLoaderStack.push(currentThreadClassLoader);
        // The snapshot is pushed before any new paths are added, so it holds the set as it was
        // before this push.
        classPathStack.push(new LinkedHashSet<String>(addedClassPaths));
        if (files.length > 0) {
            URLClassLoader urlClassLoader = new URLClassLoader(urls, currentThreadClassLoader);
            curClassLoader = urlClassLoader;
            Thread.currentThread().setContextClassLoader(urlClassLoader);
            for (File file : files) {
                addedClassPaths.add(file.getAbsolutePath());
            }
        }
        else {
            // With no files, no loader is created, but the stacks still grow, so every push needs
            // a matching pop with the same key.
            curClassLoader = currentThreadClassLoader;
        }
    }
    
    /**
     * Only the top level of the directory is scanned, and names are matched without regard to
     * case, so "A.JAR" counts. If the path is not a directory, an empty push still happens and 0
     * is returned.
     */
    public static int pushAllJarFiles(Object key, File directory) {
        List<File> jarFiles = new ArrayList<File>();
        if (directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    jarFiles.add(file);
                }
            }
        }
        pushClassPathFiles(key, jarFiles.toArray(new File[jarFiles.size()]));
        return jarFiles.size();
    }
    
    public static void ensureClassPath() {
        // Does nothing before the first push, so the thread's own loader is left alone.
        if (curClassLoader == null) return;
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        if (!curClassLoader.equals(threadClassLoader)) {
            Thread.currentThread().setContextClassLoader(curClassLoader);
        }
    }
    
    /**
     * Must follow a push: on empty stacks peek throws EmptyStackException. A key that is not on
     * top returns false and changes nothing. For example, after push(k1, a.jar) and push(k2),
     * pop(k1) returns false, pop(k2) returns true and brings back a.jar's loader, and pop(k1) then
     * restores the original loader.
     */
    public static synchronized boolean popClassPathFiles(Object key) {
        Object headKey = keyStack.peek();
        if (!headKey.equals(key)) return false;
        keyStack.pop();
        curClassLoader = classLoaderStack.pop();
        addedClassPaths = classPathStack.pop();
        // Sets the loader on the thread that calls pop, which need not be the thread that pushed.
        Thread.currentThread().setContextClassLoader(curClassLoader);
        return true;
    }
    
    private static boolean containsURL(URL[] urls, URL url) {
        for (int i = 0; i < urls.length; i++) {
            URL element = urls[i];
            // Compares URLs by their string form, so equal text matches without URL.equals.
            String elementStr = element.toExternalForm();
            String urlStr = url.toExternalForm();
            if (elementStr.equals(urlStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method adds all .jar files from the given directory
     * to the classpath of the class loader of this class, provided
     * that it is an {@link URLClassLoader}. Otherwise only a warning
     * is logged.
     *
     * @param directory the directory containing jar files.
     */
    public synchronized static void addAllJarsToClassPath(File directory) {
        List<File> jarFiles = new ArrayList<File>();
        if (directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    jarFiles.add(file);
                }
            }
        }
        ClassLoader classLoader = ClassLoaderUtils.class.getClassLoader();
        // For any other loader type nothing is added and the jar list is only used for the
        // warning.
        if (!(classLoader instanceof URLClassLoader)) {
            Debug.warn("Root ClassLoader is not an URLClassLoader." +
                    "Please add .jar files from \"{0}\" to the classpath manually " +
                    "using the -cp option in case classes cannot be found.",
                    directory);
            return;
        }
        URLClassLoader urlClassLoader = (URLClassLoader)classLoader;
        for (File file : jarFiles) {
            URL url = file2Url(file);
            try {
                if (!ClassLoaderUtils.containsURL(urlClassLoader.getURLs(),url)) {
                    // addURL is protected in URLClassLoader, so reflection is used to call it, and
                    // access is turned off again afterwards.
                    Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    addURL.setAccessible(true);
                    addURL.invoke(urlClassLoader, url);
                    addURL.setAccessible(false);
                    // Only newly added jars are recorded, so a jar already on the loader's URLs is
                    // not duplicated here.
                    addedClassPaths.add(file.getAbsolutePath());
                }                    
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * The Java classpath includes the Class-Path entries of the main jar manifest.
     * In addition the class paths of parent classes may be included too so this
     * method search for all MANIFEST.MF entries and merges the Class-Path attribute.
     * @param mainClass used to determine the application folder (where clicking
     *      on the jar leads to execution)
     * @return the complete class path.
     */
    public synchronized static Collection<String> getClassPath(Class<?> mainClass) {
        Set<String> result = new LinkedHashSet<String>();
        String rootClassPath = System.getProperty("java.class.path");
        // The separator is escaped for the regex. On Unix "a.jar:lib/b.jar" gives ["a.jar",
        // "lib/b.jar"]. These entries are kept as given and not made absolute.
        String[] classPaths = rootClassPath.split("\\" + File.pathSeparator);
        result.addAll(Arrays.asList(classPaths));
        File appDir = AppUtils.getApplicationDirectory(mainClass);
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // Reads every manifest the context loader can see, not just the main jar's manifest.
            Enumeration<URL> iter = cl.getResources("META-INF/MANIFEST.MF");
            while (iter.hasMoreElements()) {
                URL url = iter.nextElement();
                InputStream input = url.openStream();
                Manifest manifest;
                try {
                    manifest = new Manifest(input);
                }
                finally {
                    input.close();
                }
                Attributes attrs = manifest.getMainAttributes();
                String items = attrs.getValue("Class-Path");
                if (items != null) {
                    // Splits on single whitespace characters, so double spaces give empty tokens,
                    // which the blank check skips.
                    String[] cps = items.split("[\\s]");
                    for (String cp : cps) {
                        if (StringUtils.isNotBlank(cp)) {
                            // Relative entries are resolved against the application directory. For
                            // example, "lib/x.jar" with directory /opt/app gives
                            // /opt/app/lib/x.jar.
                            File file = new File(appDir,cp);
                            result.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            // An I/O error stops the manifest scan, but the entries already collected are still
            // returned.
            Debug.warn(ex);
        }
        // The LinkedHashSet keeps first-seen order and drops exact duplicates only; the same file
        // written as a relative and as an absolute path appears twice.
        result.addAll(addedClassPaths);
        return result;
    }

}
