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
        os = os.startsWith("Windows") ? "Windows" : os;

        switch (os + " " + System.getProperty("os.arch", "")) {
        case "Linux amd64":
        case "Linux x86_64":
            return Platform.PLATFORM_LINUX64;
        case "Linux aarch64":
            return Platform.PLATFORM_AARCH64;
        case "Linux s390x":
            return Platform.PLATFORM_ZLINUX64;
        case "Windows amd64":
            return Platform.PLATFORM_WINDOWS64;
        case "SunOS sparcv9":
            return Platform.PLATFORM_SOLARIS_SPARC64;
        case "SunOS amd64":
            return Platform.PLATFORM_SOLARIS_X64;
        case "HP-UX ia64":
            return Platform.PLATFORM_HPUXIA64;
        case "AIX ppc64":
            return Platform.PLATFORM_AIXPPC64;
        default:
            return null;
        }
    }
}
