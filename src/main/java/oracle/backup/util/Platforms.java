package oracle.backup.util;

/**
 * The platforms the backup library is built for, and the one this JVM runs on.
 */
public class Platforms {

    public enum Platform {
        PLATFORM_LINUX64, PLATFORM_WINDOWS64, PLATFORM_SOLARIS_SPARC64, PLATFORM_SOLARIS_X64,
        PLATFORM_ZLINUX64, PLATFORM_HPUXIA64, PLATFORM_AIXPPC64, PLATFORM_AARCH64
    }


    /**
     * The platform named by os.name and os.arch, or null when it is none of the known ones.
     */
    public static Platform getPlatform() {
        String os = System.getProperty("os.name", "");
        String arch = System.getProperty("os.arch", "");

        if (os.equals("Linux")) {
            if (arch.equals("amd64") || arch.equals("x86_64")) {
                return Platform.PLATFORM_LINUX64;
            }
            if (arch.equals("aarch64")) {
                return Platform.PLATFORM_AARCH64;
            }
            if (arch.equals("s390x")) {
                return Platform.PLATFORM_ZLINUX64;
            }
        }
        else if (os.startsWith("Windows") && arch.equals("amd64")) {
            return Platform.PLATFORM_WINDOWS64;
        }
        else if (os.equals("SunOS")) {
            if (arch.equals("sparcv9")) {
                return Platform.PLATFORM_SOLARIS_SPARC64;
            }
            if (arch.equals("amd64")) {
                return Platform.PLATFORM_SOLARIS_X64;
            }
        }
        else if (os.equals("HP-UX") && arch.equals("ia64")) {
            return Platform.PLATFORM_HPUXIA64;
        }
        else if (os.equals("AIX") && arch.equals("ppc64")) {
            return Platform.PLATFORM_AIXPPC64;
        }
        return null;
    }
}
