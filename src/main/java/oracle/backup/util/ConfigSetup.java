/*
 * Runs the service-independent start of a setup tool: initConfig checks the platform, parses the
 * arguments into prop and map_param, fills in a default initialization file, sets up the proxy and
 * builds the trust manager, in that order. Subclasses supply usage() and may add options through
 * setArgPart2, which has to be called before initConfig because parseArgs reads argPart2 when it
 * runs. Every input error prints a message and ends the JVM with System.exit rather than throwing.
 * getProperties, getTrustManager and getWalletPath return useful values only after initConfig has
 * run.
 */
package oracle.backup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The part of a backup library setup tool that does not depend on the cloud service: the platform
 * check, the arguments, the proxy and the trusted certificates.
 */
public abstract class ConfigSetup {

    /**
     * Options every setup tool takes, with a value or, in flagArgs, without. Option names are
     * stored lower-cased.
     */
    private static final List<String> commonArgs = Arrays.asList("-walletdir", "-trustedcerts",
            "-configfile", "-proxyhost", "-proxyport", "-proxyid", "-proxypass", "-argfile",
            "-owner8");
    /**
     * A flag takes no value; parseArgs stores "true" for it, so callers test for it with
     * getProperty(...) != null.
     */
    private static final List<String> flagArgs = Arrays.asList("-help", "-import-all-trustcerts",
                                                               "-import-current-trustcert-only");

    private String description;
    private String shortName;
    private Platforms.Platform[] supportedPlatforms;
    /**
     * Extra option names a subclass accepts. They have to be lower-case, because parseArgs matches
     * them against the lower-cased argument.
     */
    private List<String> argPart2 = new ArrayList<String>();
    private String libType = null;
    /**
     * Option values keyed by the lower-cased option name, so "-walletDir w" is stored under
     * "-walletdir". An option given twice keeps its last value.
     */
    private Properties prop = new Properties();
    /**
     * Null until initTrustManager runs as the last step of initConfig.
     */
    private X509TrustManager trustManager = null;

    /**
     * The extra NAME=VALUE arguments, in the order given.
     */
    protected Map<String, String> map_param = new LinkedHashMap<String, String>();


    /**
     * initConfig compares the detected platform against supported, and shortName starts the
     * default .ora file name.
     */
    public ConfigSetup(String description, String shortName, Platforms.Platform[] supported) {
        this.description = description;
        this.shortName = shortName;
        this.supportedPlatforms = supported;
    }


    public abstract void usage();


    public void usage(String[] messages) {
        for (String m : messages) {
            System.out.println(m);
        }
    }


    public String getDescription() {
        return description;
    }


    /**
     * Replaces the list instead of adding to it, and takes effect only if called before
     * initConfig.
     */
    public void setArgPart2(List<String> args) {
        argPart2 = args;
    }


    public void setLibType(String type) {
        libType = type;
    }


    public Properties getProperties() {
        return prop;
    }


    public X509TrustManager getTrustManager() {
        return trustManager;
    }


    /**
     * Resolves -walletdir against the working directory. initConfig has already required
     * -walletdir, so the File constructor never sees null after it.
     */
    public String getWalletPath() throws IOException {
        return new File(prop.getProperty("-walletdir")).getCanonicalPath();
    }


    public void initConfig(String[] args) {
        // getPlatform gives null for an os.name/os.arch pair it does not know, which matches no
        // listed platform; the test that sets os.name=Plan9 expects this refusal.
        Platforms.Platform platform = Platforms.getPlatform();
        if (!Arrays.asList(supportedPlatforms).contains(platform)) {
            System.out.println("Error: This platform (" + System.getProperty("os.name") + " "
                               + System.getProperty("os.arch") + ") is not supported.");
            System.exit(1);
        }

        parseArgs(Arrays.asList(args));
        // -help is checked only after the whole list is parsed, so an unknown option anywhere
        // still ends the run with exit 1 before the help is printed.
        if (prop.getProperty("-help") != null) {
            usage();
            System.exit(0);
        }
        // -walletdir is the only option this class requires; the -configfile default below and the
        // trust manager do not depend on it.
        checkParameters(prop, new ArrayList<String>(Arrays.asList("-walletdir")));

        // The default initialization file is <ORACLE_HOME>/dbs/<short name><ORACLE_SID>.ora, or
        // <ORACLE_HOME>\database\... on Windows.
        if (prop.getProperty("-configfile") == null) {
            // For example, ORACLE_HOME=/u01/db, ORACLE_SID=ORCL and short name az give
            // /u01/db/dbs/azORCL.ora, the file the default-file test checks for.
            String home = System.getenv("ORACLE_HOME");
            String sid = System.getenv("ORACLE_SID");
            if (home == null || sid == null) {
                System.out.println("Error: -configFile is not specified, and ORACLE_HOME or "
                                   + "ORACLE_SID is not set.");
                System.exit(1);
            }
            String dir = platform == Platforms.Platform.PLATFORM_WINDOWS64 ? "database" : "dbs";
            prop.setProperty("-configfile",
                             new File(new File(home, dir), shortName + sid + ".ora").getPath());
        }

        // Every HTTPS connection goes through the proxy. The JDK answers a proxy's Basic challenge
        // on a tunnel only when Basic is not among the disabled tunneling schemes.
        if (prop.getProperty("-proxyhost") != null) {
            System.setProperty("https.proxyHost", prop.getProperty("-proxyhost"));
            // Port 80 is used when only -proxyhost is given.
            System.setProperty("https.proxyPort", prop.getProperty("-proxyport", "80"));
            final String id = prop.getProperty("-proxyid");
            final String pass = prop.getProperty("-proxypass");
            if (id != null && pass != null) {
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                // The authenticator is JVM-wide. It gives credentials only for proxy challenges
                // and returns null for a server challenge, which the JDK treats as unanswered. It
                // is installed only when both -proxyid and -proxypass are set.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != RequestorType.PROXY) {
                            return null;
                        }
                        return new PasswordAuthentication(id, pass.toCharArray());
                    }
                });
            }
        }

        // Runs last because it reads -trustedcerts from prop.
        initTrustManager();
    }


    /**
     * Reads options, their values and NAME=VALUE arguments into prop and map_param. -argFile
     * arguments count as if they were given in its place.
     */
    private void parseArgs(List<String> args) {
        // Built again on each call, so a nested -argfile call accepts the same options.
        List<String> known = new ArrayList<String>(commonArgs);
        known.addAll(flagArgs);
        known.addAll(argPart2);

        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            // Matching ignores case, so -walletDir, -WALLETDIR and -walletdir are one option; only
            // the name is lower-cased, and the value keeps its case.
            String name = arg.toLowerCase();

            // A parameter is split at its first '=', so A=b=c stores A -> b=c. A leading '=' or
            // '-' rules the argument out, so "=x" and "-x=y" are treated as options and then
            // rejected as unknown.
            if (!arg.startsWith("-") && arg.indexOf('=') > 0) {
                map_param.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                continue;
            }
            if (!known.contains(name)) {
                System.out.println("Error: Unknown option " + arg);
                usage();
                System.exit(1);
            }
            if (flagArgs.contains(name)) {
                prop.setProperty(name, "true");
                continue;
            }
            // The ++i takes the next argument as the value even if it starts with '-'; an option
            // that ends the list has no value.
            if (++i >= args.size()) {
                System.out.println("Error: Missing value for option " + arg);
                usage();
                System.exit(1);
            }
            if (!name.equals("-argfile")) {
                prop.setProperty(name, args.get(i));
                continue;
            }
            try {
                String file = args.get(i);
                // "-" reads standard input to its end, which lets a caller pipe the arguments in.
                byte[] data = file.equals("-") ? System.in.readAllBytes()
                              : Files.readAllBytes(Paths.get(file));
                // The arguments are split on any run of whitespace, so a value inside the file
                // cannot contain a space. The empty check stops a blank file from producing one
                // empty argument, because "".split gives [""]. Arguments from the file go into the
                // same prop and map_param and can override earlier ones.
                String text = new String(data, StandardCharsets.UTF_8).trim();
                parseArgs(text.isEmpty() ? new ArrayList<String>()
                          : Arrays.asList(text.split("\\s+")));
            } catch (IOException ex) {
                System.out.println("Error: Could not read argument file " + args.get(i) + ": "
                                   + ex.getMessage());
                System.exit(1);
            }
        }
    }


    /**
     * Names each parameter absent from p; if any was absent, prints the usage and exits.
     */
    public void checkParameters(Properties p, List<String> names) {
        // Every missing name is reported before the exit, rather than only the first.
        boolean missing = false;
        for (String name : names) {
            if (p.getProperty(name) == null) {
                System.out.println("Error: Missing parameter " + name);
                missing = true;
            }
        }
        if (missing) {
            usage();
            System.exit(1);
        }
    }


    /**
     * The trust manager trusts the Java trust store (javax.net.ssl.trustStore, or the JDK's) and
     * each certificate file of -trustedCerts.
     */
    private void initTrustManager() {
        try {
            TrustManagerFactory tmf
                    = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore loads the default trust store:
            // javax.net.ssl.trustStore if set, otherwise the JDK's cacerts.
            tmf.init((KeyStore)null);
            X509TrustManager javaTm = (X509TrustManager)tmf.getTrustManagers()[0];

            // A TrustManagerFactory takes one KeyStore, so the default issuers and the extra
            // certificates are merged into an empty in-memory store.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            for (X509Certificate cert : javaTm.getAcceptedIssuers()) {
                // The aliases cert0, cert1, ... follow the growing size, so they never collide.
                ks.setCertificateEntry("cert" + ks.size(), cert);
            }
            // With no -trustedcerts, readCertificates returns an empty list and only the default
            // store's issuers are trusted.
            for (Certificate cert : readCertificates(prop.getProperty("-trustedcerts"))) {
                ks.setCertificateEntry("cert" + ks.size(), cert);
            }

            // Re-initialising the same factory replaces its trust managers with ones backed by the
            // merged store.
            tmf.init(ks);
            trustManager = (X509TrustManager)tmf.getTrustManagers()[0];
        } catch (IOException | GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Reads the PEM or DER certificates of each file of a comma-separated list, which may be null.
     */
    static List<Certificate> readCertificates(String files) {
        List<Certificate> certs = new ArrayList<Certificate>();
        // Names are trimmed, so "a.pem, b.pem" works. generateCertificates reads one DER
        // certificate or several PEM blocks from each file.
        for (String file : files == null ? new String[0] : files.split(",")) {
            try (InputStream in = new FileInputStream(file.trim())) {
                certs.addAll(CertificateFactory.getInstance("X.509").generateCertificates(in));
            } catch (IOException | GeneralSecurityException ex) {
                // An unreadable or unparsable file ends the JVM, so callers always receive a
                // complete list.
                System.out.println("Error: Could not read certificate file " + file + ": "
                                   + ex.getMessage());
                System.exit(1);
            }
        }
        return certs;
    }
}
