package org.welrano.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;

/**
 * Static utilities class for system applications.
 */
public class AppUtils {

    private static String appName;

    /**
     * Sets the application's name.
     * @param appName
     */
    public static void setAppName(String appName) {
        AppUtils.appName = appName;
    }

    /**
     * Returns the application's name or the empty string
     * if no application name was set.
     * @return
     */
    public static String getAppName() {
        // A null name reads as "", so callers can concatenate the result without a null check.
        return appName == null ? "" : appName;
    }

    /**
     * This searches the application directory by the classpath and the the given
     * main class. The classpath elements are determined by the
     * <code>java.class.path</code> system property. The property value
     * is tokenized by {@link File#pathSeparator} to get access to the
     * elements of the classpath.<br/>
     * <br/>
     * If the given class was loaded from a jar file, this method returns
     * always the root directory which is the parent of the jar file.
     * If nothing is found, the user directory is returned.
     * @param mainClass the application's main class.
     * @return the application's directory.
     */
    public static File getApplicationDirectory(Class<?> mainClass) {
        String classPaths = System.getProperty("java.class.path");
        // split takes a regular expression, so the separator is escaped. For example, "a.jar:lib"
        // splits into "a.jar" and "lib". An empty property gives one empty entry, and the search
        // then falls through to the user directory.
        String[] cpArr = classPaths.split("\\" + File.pathSeparator);

        // single jar file as dependency
        if (cpArr != null && cpArr.length == 1) {
            String ourJar = cpArr[0];
            File file = new File(ourJar);
            if (file.exists() && file.isFile()) return file.getAbsoluteFile().getParentFile();
        }

        // do deep search
        if (cpArr != null && cpArr.length >= 1) {
            String className = mainClass.getName();
            // For example, org.x.Main becomes org/x/Main.class. The same name is looked up below
            // directories and inside jars.
            String fileName = className.replace('.', '/') + ".class";
            for (String classPath : cpArr) {
                File path = new File(classPath);
                if (path.isDirectory()) {
                    File classFile = new File(path, fileName);
                    // For a directory entry, the directory itself is returned, unlike jars, where
                    // the parent is returned.
                    if (classFile.exists() && classFile.isFile()) return path.getAbsoluteFile();
                } else if (path.isFile() && path.getName().endsWith(".jar")) {
                    JarFile jarFile;
                    try {
                        jarFile = new JarFile(path);
                        ZipEntry entry = jarFile.getEntry(fileName);
                        jarFile.close();
                        if (entry != null) return path.getAbsoluteFile().getParentFile();
                    } catch (IOException ex) {
                        // A jar that cannot be opened is reported and skipped, and the search goes
                        // on with the next entry.
                        ex.printStackTrace();
                    }
                }
            }
        }

        // use fail safe fallback
        return new File(System.getProperty("user.dir"));

    }



    /**
     * Cleans up after JSmooth. The location of the JSmooth jar file found in a
     * previous run is stored in the {@link Preferences} at key "jsmooth.file".
     * If there is such an entry, the associated file is deleted. Afterwards the
     * class path is searched for the current JSmooth jar file and, if found,
     * its location is stored under the same key for the next run.
     */
    public static void searchAndCleanTheCrapOfJSmooth() {
        final String PREFS_KEY = "jsmooth.file";
        Preferences prefs = Preferences.userNodeForPackage(AppUtils.class);
        // The stored path is deleted before the current jar is looked up. The boolean result of
        // delete is discarded.
        String previousFile = prefs.get(PREFS_KEY, null);
        if (previousFile != null) {
            File file = new File(previousFile);
            file.delete();
        }
        File jsmoothJar  = findJSmoothJarFile();
        if (jsmoothJar != null) {
            // When no jar is found, the old key stays, so deleting that path is tried again on the
            // next run.
            prefs.put(PREFS_KEY,jsmoothJar.getAbsolutePath());
        }
    }


    /**
     * Returns the jar file on the class path that contains the
     * JSmooth class <code>jsmooth.Native</code>.
     * @return the JSmooth jar file or null if it could not be found.
     */
    private static File findJSmoothJarFile() {
        String jsmoothTestClass = "jsmooth.Native";
        // Gives jsmooth/Native.class. Only .jar entries are searched; class directories are
        // ignored.
        String fileName = jsmoothTestClass.replace('.', '/') + ".class";
        String classPaths = System.getProperty("java.class.path");
        String[] cpArr = classPaths.split("\\" + File.pathSeparator);
        if (cpArr != null && cpArr.length > 0) {
            for (String classPath : cpArr) {
                File path = new File(classPath);
                if (path.isFile() && path.getName().endsWith(".jar")) {
                    JarFile jarFile;
                    try {
                        jarFile = new JarFile(path);
                        ZipEntry entry = jarFile.getEntry(fileName);
                        jarFile.close();
                        if (entry != null) return path.getAbsoluteFile();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }
        return null;
    }

}
