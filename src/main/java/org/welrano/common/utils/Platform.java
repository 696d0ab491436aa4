package org.welrano.common.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.Icon;

import org.welrano.common.gui.IconLoader;

public class Platform {
    
    /** - static fields - */
    
    private static int javaMajorVersion;
    
    private static int javaMinorVersion;
    
    private static String javaRevision;
    
    private static boolean interpreted;
    
    static {
        // Expects at least three dot-separated parts. For example, "1.6.0_45" gives major 1, minor
        // 6 and revision "0_45". With fewer parts, the error is printed and later fields keep 0
        // or null.
        String javaVersion = System.getProperty("java.version");
        try {
            // check for -Xint
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            List<String> arguments = runtimeMxBean.getInputArguments();
            // Only the exact argument "-Xint" counts.
            interpreted = arguments.contains("-Xint");
            String [] tokens = javaVersion.split("\\.");
            javaMajorVersion = Integer.parseInt(tokens[0]);
            javaMinorVersion = Integer.parseInt(tokens[1]);
            javaRevision = tokens[2];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /** - static methods - */

    public static PlatformType getPlatform() {
        // Checks run in this order and the first substring match wins. For example, "Mac OS X"
        // lowercased matches "mac".
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("windows")) {
            return PlatformType.WINDOWS;
        }
        if (osName.contains("mac")) {
            return PlatformType.MACOSX;
        }
        if (osName.contains("linux")) {
            return PlatformType.LINUX;
        }
        if (osName.contains("solaris") || osName.contains("sunos")) {
            return PlatformType.SOLARIS;
        }
        if (osName.contains("freebsd")) {
            return PlatformType.FREEBSD;
        }
        if (osName.contains("os/2")) {
            return PlatformType.OS2;
        }        
        return PlatformType.UNKNOWN;
    }

    /**
     * Returns the current platform is a UNIX like platform.
     * @return true if the current platform is a UNIX like platform.
     */
    public static boolean isUnixLikePlatform() {
        // MACOSX is not in this set, so Mac OS X is not counted as UNIX-like here.
        PlatformType[] unixPlatforms = new PlatformType[] {
                PlatformType.SOLARIS,
                PlatformType.FREEBSD,
                PlatformType.LINUX
        };
        PlatformType platformType = Platform.getPlatform();
        return new HashSet<PlatformType>(Arrays.asList(unixPlatforms)).contains(platformType);
    }

    /**
     * Determines whether Mac OS X is the current platform.
     * @return true for Mac OS X.
     */
    public static boolean isMacOsX() {
        return getPlatform().equals(PlatformType.MACOSX);
    }

    /**
     * Determines whether the running VM is GNU libgcj.
     */
    public static boolean isGcj() {
        String javaVmName = System.getProperty("java.vm.name");
        if (javaVmName != null && javaVmName.toLowerCase().contains("gnu libgcj")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the current platform is supported by the application.
     *
     * <p><b>Important:</b></br>
     * Not supported is Java 1.5.x and JavaSE 5.x!
     * </p>
     * @return true if supported otherwise false.
     */
    public static boolean isSupportedPlatform() {
        PlatformType pt = Platform.getPlatform();
        // Solaris, FreeBSD, OS/2 and unknown systems all count as unsupported.
        if (pt != PlatformType.WINDOWS &&
                pt != PlatformType.LINUX &&
                pt != PlatformType.MACOSX) return false;
        String javaVersion = System.getProperty("java.version");
        // Rejects only "1.5" and "1.5.x"; every other version string passes.
        if (javaVersion.startsWith("1.5.") || javaVersion.equals("1.5")) {
            return false;
        }
        return true;
    }

    /**
     * Returns the 16 pixel icon of the given platform type.
     * @return
     */
    public static Icon getPlatformIcon(PlatformType platformType) {
        // The file name comes from the enum constant. For example, MACOSX gives icons/macosx.png.
        return IconLoader.getIcon(Platform.class, "icons/" +
                platformType.name().toLowerCase() +".png",16);
    }

    public static int getJavaMajorVersion() {
        return javaMajorVersion;
    }

    public static int getJavaMinorVersion() {
        return javaMinorVersion;
    }

    public static String getJavaRevision() {
        return javaRevision;
    }

    public static boolean isBelowJava16() {
        // True for 1.0 to 1.5. Major versions above 1, such as 11, give false. After a failed
        // parse, both values are 0 and this returns false.
        if (javaMajorVersion == 1 && javaMinorVersion < 6) {
            return true;
        }
        return false;
    }

    public static boolean isInterpreted() {
        return interpreted;
    }
    
}
