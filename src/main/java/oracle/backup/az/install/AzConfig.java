/*
 * Sets up credentials and a parameter file for backing up to Azure Blob storage, run as a
 * command-line tool through main. Once the inherited argument handling has filled a Properties
 * object, doAzConfig runs a fixed chain: check the storage options, list the account's containers
 * with signed requests, pick or create the target container, derive a credential alias prefix,
 * store the shared key (and any proxy login) in a wallet, then write the parameter file. The steps
 * share instance fields: the account and key set first sign every request, while the endpoint and
 * container list found by the listing step drive the container check and the file contents. Option
 * errors call System.exit(1), while HTTP and XML failures surface as RuntimeException.
 */
package oracle.backup.az.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.backup.util.ConfigSetup;
import oracle.backup.util.CreateWallet;
import oracle.backup.util.FileDownload;
import oracle.backup.util.Platforms;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AzConfig extends ConfigSetup {

    /**
     * In a static initializer, stack frame 0 is getStackTrace itself and frame 1 is this class's
     * initializer, so the logger is named after AzConfig.
     */
    private static final Logger lg
            = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());

    /**
     * Handed to the base constructor together with the description and the "az" tag; these are the
     * platforms the setup declares support for.
     */
    private static final Platforms.Platform[] supportedPlatforms = {
        Platforms.Platform.PLATFORM_LINUX64, Platforms.Platform.PLATFORM_WINDOWS64,
        Platforms.Platform.PLATFORM_SOLARIS_SPARC64, Platforms.Platform.PLATFORM_SOLARIS_X64,
        Platforms.Platform.PLATFORM_ZLINUX64, Platforms.Platform.PLATFORM_HPUXIA64,
        Platforms.Platform.PLATFORM_AIXPPC64, Platforms.Platform.PLATFORM_AARCH64
    };

    /**
     * Appended to owner8 to form the wallet alias of the storage credential, e.g. "alias_az"; the
     * same alias is written into AZ_WALLET so the two must stay in step.
     */
    private static final String azCredSuffix = "_az";
    /**
     * Appended to owner8 for the proxy credential alias; it is used only when -proxyid is given,
     * in both the wallet and the AZ_WALLET line.
     */
    private static final String httpCredSuffix = "_http_proxy";
    private String azEndpoint = null;
    private String azStorageAccount = null;
    private String azSharedKey = null;
    /**
     * Storage API version sent with every signed request through initAzConnection.
     */
    private String azStorageVersion = "2024-11-04";
    private String owner8 = null;
    /**
     * Filled by testConnection with every container name from all listing pages; setcontainer
     * reads it, so it is null until the listing has run.
     */
    private List<String> containerList = null;


    public AzConfig() {
        super("Oracle Database Cloud Backup Module", "az", supportedPlatforms);
        // The storage-specific options are passed to the base class through setArgPart2, in
        // addition to the shared wallet, proxy and file options.
        setArgPart2(new ArrayList<String>(Arrays.asList("-storageaccount", "-container", "-sharedkey",
                                                        "-immutable-container", "-temp-metadata-container")));
        setLibType("az");
    }


    @Override
    public void usage() {
        String[] usage_messages = {
            "Usage: java -jar az_setup.jar",
            "\t-storageaccount: Azure storageaccount name",
            "\t-sharedkey:      Azure shared key",
            "\t-container:      Azure container to store backups",
            "\t-immutable-container:",
            "\t                 Azure Immutable container to store immutable backups",
            "\t-temp-metadata-container:",
            "\t                 Azure non immutable container to store temporary",
            "\t                 files for immutable backups",
            "\t-walletDir:      Directory to store wallet",
            "\t-trustedCerts:   SSL certificates to be imported",
            "\t-import-all-trustcerts:",
            "\t                 Import all certificates from Java truststore",
            "\t-import-current-trustcert-only:",
            "\t                 Import current certificate from Java truststore",
            "\t-configFile:     File name of config file",
            "\t-proxyHost:      HTTP proxy host",
            "\t-proxyPort:      HTTP proxy port",
            "\t-proxyID:        HTTP proxy userid, if needed",
            "\t-proxyPass:      HTTP proxy password, if needed",
            "\t-argFile:        File name of arguments file",
            "\t-help:           Print this usage information and exit",
            "",
            getDescription() + " Setup Tool.",
            "",
            "This utility does a setup of the credentials and parameter file that",
            "are required to use the Oracle Database Azure Backup Service library.",
            "",
            "The following parameters can be specified:",
            "",
            "-storageaccount: Azure storage account name.",
            "",
            "-sharedkey:      Azure shared key",
            "",
            "Note that your shared key used for Azure API request authentication",
            "is never transmitted outside of the computer where the setup",
            "utility is running.",
            "",
            "-container:         The name of the container where the backup will go.",
            "",
            "Note that the setup tool will create the specified container if it",
            "does not exist. If the parameter is not specified, RMAN interface",
            "library will automatically create a container to store backups.",
            "",
            "-immutable-container",
            "                 The name of the container with retention rules set.",
            "                 Used to store immutable backups.",
            "",
            "-temp-metadata-container",
            "                 The name of the container where temporary metadata",
            "                 files are stored for immutable backups. This should",
            "                 be a non immutable container.",
            "",
            "Note that for immutable backups, both -immutable-container and",
            "-temp-metadata-container should be specified and should exist.",
            "-container should not be specified.",
            "",
            "-walletDir:      The directory where the setup tool",
            "                 will create an Oracle Wallet containing",
            "                 your service authorization credentials.",
            "                 This parameter is required.",
            "",
            "-trustedCerts:   List of SSL certificate to be imported into",
            "                 the Oracle Wallet",
            "",
            "-configFile:     The name of the initialization parameter file",
            "                 that will be created by the setup tool.",
            "                 This parameter file will be referenced during your",
            "                 RMAN jobs. If this parameter is not specified,",
            "                 then the initialization parameter file will",
            "                 be created in a system-dependent default location.",
            "                 If using Read Only Oracle Home on windows, specify",
            "                 this parameter explicitly.",
            "",
            "-proxyHost:      HTTP proxy server, if needed.",
            "",
            "-proxyPort:      HTTP proxy server connection port, if needed.",
            "",
            "-proxyId:        Username for HTTP proxy server, if needed.",
            "",
            "-proxyPass:      Password for HTTP proxy server, if needed.",
            "",
            "-argFile:        Read arguments from specified file. Specify filename",
            "                 as \"-\" to read arguments from standard input.",
            "",
            "-import-all-trustcerts:",
            "                 Import all X509 certificates from Java truststore.",
            "",
            "-import-current-trustcert-only:",
            "                 Import current X509 certificate from Java",
            "                 truststore",
            "",
            "-help:           Print this usage information and exit."
        };

        // The inherited usage(String[]) receives the whole help text; getDescription() is spliced
        // in so the title follows the constructor's description.
        usage(usage_messages);
    }


    public static void main(String[] args)
    throws Exception {
        // initConfig receives the raw arguments before getProperties supplies the Properties that
        // every later step reads.
        AzConfig az = new AzConfig();
        az.initConfig(args);
        az.doAzConfig(az.getProperties());
    }


    /**
     * Order matters: signing needs the account and key from setAzParams, setcontainer needs the
     * list and endpoint from testConnection, and both createWallet and createConfigFile need the
     * aliases built by setOwner8.
     */
    private void doAzConfig(Properties p)
    throws IOException, OracleSecretStoreException, Exception  {
        setAzParams(p);
        testConnection(p);
        setcontainer(p);
        setOwner8(p);
        createWallet(p);
        createConfigFile(p);
    }


    private void setAzParams(Properties p) throws IOException {

        // Account name and shared key are needed in every mode, because each request is signed
        // with them.
        checkParameters(p, new ArrayList<String>(Arrays.asList("-storageaccount",
                                                               "-sharedkey")));

        // An immutable setup must not also name -container and needs a separate mutable container
        // for temporary metadata; without -immutable-container, -container is the one required.
        if (p.getProperty("-immutable-container") != null) {
            if (p.getProperty("-container") != null) {
                System.out.println("Both -container and -immutable-container should not be specified");
                System.exit(1);
            }
            checkParameters(p, new ArrayList<String>(Arrays.asList("-temp-metadata-container")));
        }
        else {
            checkParameters(p, new ArrayList<String>(Arrays.asList("-container")));
        }

        azSharedKey = p.getProperty("-sharedkey");
        azStorageAccount = p.getProperty("-storageaccount");
    }


    private void testConnection(Properties p) {

        String marker = null;
        containerList = new ArrayList<String>();
        azEndpoint = "https://" + azStorageAccount + ".blob.core.windows.net";
        String listUrl = azEndpoint + "/?comp=list";
        // host is rebuilt from listUrl on each page, so only the latest marker is ever in the
        // query string.
        String host = listUrl;
        StringBuilder buf = new StringBuilder("Container list:");

        // The endpoint is also stored back in the properties under -host for code that reads them
        // later.
        p.setProperty("-host", azEndpoint);

        // Pages through the container listing: each response may carry a NextMarker, and the loop
        // repeats until a page has no marker or an empty one.
        do {
        try {
            if (marker != null) {
                // URL-encode the continuation marker for the query string.
                host = listUrl + "&marker=" + URLEncoder.encode(marker, "UTF-8");
            }

            lg.fine(String.format("testConnection, host: %s", host));
            // Each page is a fresh signed GET, since the shared-key signature covers that exact
            // URL.
            FileDownload fd = initAzConnection(host, FileDownload.ReqMethod.GET);
            InputStream responseStream = fd.getHttpResponseInputStream();
            // Any 4xx or 5xx status becomes an IOException, which the catch below turns into the
            // "Could not authenticate" message and a RuntimeException.
            if (fd.getHttpResponseCode() >= 400) {
                lg.fine(String.format("testConnection: %s",
                        fd.getHttpResponseErrorBody()));
                throw new IOException(String.format("testConnection: %d %s.",
                        fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Rejecting DOCTYPE declarations and not expanding entities keeps the parser to plain
            // XML from the listing response.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(responseStream);
            doc.getDocumentElement().normalize();

            NodeList containers = doc.getElementsByTagName("Container");
            for (int i = 0; i < containers.getLength(); i++) {
                Element container = (Element)containers.item(i);
                // Takes the first Name child of each Container element; these names are what
                // setcontainer checks against.
                String name = container.getElementsByTagName("Name").item(0).getTextContent();
                buf.append(" " + name);
                containerList.add(name);
            }

            // Get the new marker from the response
            NodeList nextMarkerNode = doc.getElementsByTagName("NextMarker");
            // A missing NextMarker element and an empty one both end paging, e.g. a page with
            // <NextMarker/> gives null and the loop stops.
            marker = (nextMarkerNode.getLength() > 0 && nextMarkerNode.item(0).getTextContent().length() > 0)?
                     nextMarkerNode.item(0).getTextContent() : null;

        } catch (UnsupportedEncodingException ex) {
            System.out.println("  Error: Could not authenticate to "
                               + getDescription());
            throw new RuntimeException(ex);
        } catch (ParserConfigurationException ex) {
            System.out.println("  Error: Could not authenticate to "
                               + getDescription());
            throw new RuntimeException(ex);
        } catch (SAXException ex) {
            System.out.println("  Error: Could not authenticate to "
                               + getDescription());
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            System.out.println("  Error: Could not authenticate to "
                               + getDescription());
            throw new RuntimeException(ex);
        }} while (marker != null);
        lg.fine(buf.toString());
        // Only reached after every page parsed without error, so success here means the account
        // and key were accepted.
        System.out.println(getDescription() + " credentials are valid.");
    }


    private FileDownload initAzConnection(String host, FileDownload.ReqMethod method) {
        return initAzConnection(host, method, null);
    }


    /**
     * payload is null for both callers here, since the GET and the container-creating PUT send no
     * body; the header is built from the account, shared key and API version.
     */
    private FileDownload initAzConnection(String host, FileDownload.ReqMethod method, byte[] payload) {
        FileDownload fd = new FileDownload(host, method, getTrustManager());
        fd.addHttpAuthHeader(azStorageAccount, azSharedKey, payload, FileDownload.AuthMethod.AZSHAREDKEY,
                             azStorageVersion);
        return fd;
    }


    private void setcontainer(Properties p) {

        // -container takes precedence; only when it is absent is -immutable-container used, and
        // that choice marks the run as immutable.
        String container = p.getProperty("-container");
        boolean isImmutable = false;
        if (container == null) {
            container = p.getProperty("-immutable-container");
            if (container != null) {
                isImmutable = true;
            }
        }

        if (container == null) {
            System.err.println("Error: Either -container or -immutable-container must be specified.");
            System.exit(1);
        }

        // A missing regular container is created, but a missing immutable container is fatal
        // because its retention rules cannot be set up here.
        if (!containerList.contains(container)) {
            if (isImmutable) {
                System.out.println("Error: Immutable container " + container + " does not exist.");
                System.exit(1);
            }
            createcontainer(container);
        }
        else if (isImmutable) {
            // When the immutable container exists, the temp metadata container must also appear in
            // the listing, otherwise the run exits.
            String tmpcontainer = p.getProperty("-temp-metadata-container");
            if (!containerList.contains(tmpcontainer)) {
                System.out.println("Error: Temp metadata container " + tmpcontainer + " does not exist.");
                System.exit(1);
            }
        }

        System.out.println(String.format("Backups would be sent to container %s.", container));
    }


    private void createcontainer(String container) {
        String host = azEndpoint + "/" + container + "?restype=container";

        FileDownload fd = initAzConnection(host, FileDownload.ReqMethod.PUT);

        try {
            fd.getHttpResponse();

            // Only 201 Created counts as success; every other status, including one for a
            // container that already exists, raises a RuntimeException.
            if (fd.getHttpResponseCode() != 201) {
                lg.fine(String.format("createcontainer: %s",
                        fd.getHttpResponseErrorBody()));
                throw new RuntimeException(String.format(
                        "createcontainer: %d %s.",
                        fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            }

            lg.fine(String.format("Created container %s.", container));

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * owner8 is the prefix of both wallet aliases and defaults to "alias" when -owner8 is not
     * given.
     */
    private void setOwner8(Properties p) {
        owner8 = p.getProperty("-owner8");

        if (owner8 == null) {
            owner8 = "alias";
        }

        // Lower-cases the prefix and replaces every character other than a-z, 0-9 and hyphen with
        // a hyphen, e.g. "My.Host_1" becomes "my-host-1", giving alias "my-host-1_az".
        owner8 = owner8.toLowerCase().replaceAll("[^a-z0-9\\-]", "-");
    }


    private void createWallet(Properties p)
    throws IOException, OracleSecretStoreException, KeyStoreException,
           NoSuchAlgorithmException, CertificateException, Exception  {

        CreateWallet cw = new CreateWallet();
        // CreateWallet builds the wallet from the parsed options, using the same trust manager as
        // the HTTP calls.
        OracleWallet w = cw.createWallet(p, getTrustManager());

        // Stores the storage account as user and the shared key as secret under the owner8-based
        // alias that AZ_WALLET names.
        cw.createCert(w, owner8 + azCredSuffix, azStorageAccount, azSharedKey);
        // The proxy credential is stored only when -proxyid is given; the config file adds
        // PROXY_AUTH_ALIAS under the same condition.
        if (p.getProperty("-proxyid") != null) {
            cw.createCert(w, owner8 + httpCredSuffix, p.getProperty("-proxyid"),
                          p.getProperty("-proxypass"));
        }

        System.out.println(String.format(getDescription()
                                         + " wallet created in directory %s.",
                                         getWalletPath()));
    }


    private void createConfigFile(Properties p) throws IOException {
        File cf = new File(p.getProperty("-configfile"));
        // FileWriter without an append flag replaces any existing file with the newly built text.
        FileWriter fw = new FileWriter(cf);

        String tmp = String.format("AZ_HOST=%s",
                                   azEndpoint);
        tmp += System.getProperty("line.separator");

        if (p.getProperty("-proxyhost") != null) {
            // Port 80 is used when -proxyhost is given without -proxyport, e.g. host "px" gives
            // AZ_PROXY=px:80.
            tmp += String.format("AZ_PROXY=%s:%s",
                                 p.getProperty("-proxyhost"),
                                 p.getProperty("-proxyport", "80"));
            tmp += System.getProperty("line.separator");
        }

        // Produces one quoted value, e.g. AZ_WALLET='LOCATION=file:/w CREDENTIAL_ALIAS=alias_az',
        // with " PROXY_AUTH_ALIAS=alias_http_proxy" added inside the quotes only when a proxy user
        // was given.
        tmp += String.format("AZ_WALLET='LOCATION=file:%s CREDENTIAL_ALIAS=%s%s'",
                             getWalletPath(), owner8 + azCredSuffix,
                             p.getProperty("-proxyid") == null ? ""
                             : " PROXY_AUTH_ALIAS=" + owner8 + httpCredSuffix);
        tmp += System.getProperty("line.separator");

        // setAzParams allows only one of the two container options, so a single AZ_CONTAINER line
        // is written: the regular container here or the immutable one below.
        if (p.getProperty("-container") != null) {
            tmp += String.format("AZ_CONTAINER=%s",
                                 p.getProperty("-container"));
            tmp += System.getProperty("line.separator");
        }

        if (p.getProperty("-immutable-container") != null) {
            tmp += String.format("AZ_CONTAINER=%s",
                                 p.getProperty("-immutable-container"));
            tmp += System.getProperty("line.separator");
            // The temporary metadata container is written only in immutable mode, alongside the
            // immutable AZ_CONTAINER.
            tmp += String.format("AZ_TEMP_CONTAINER=%s",
                                 p.getProperty("-temp-metadata-container"));
            tmp += System.getProperty("line.separator");
        }

        tmp += "AZ_AUTH_SCHEME=AZURE";
        tmp += System.getProperty("line.separator");

        // Extra name=value pairs held by the inherited map_param are appended after the fixed
        // settings, in the map's iteration order.
        if (map_param != null) {
            for (Map.Entry<String, String> set
                 : map_param.entrySet()) {
                tmp += String.format("%s=%s",
                                     set.getKey(), set.getValue());
                tmp += System.getProperty("line.separator");
            }
        }

        // The whole file is built in memory first and written in a single call.
        fw.write(tmp);
        fw.close();

        System.out.println(String.format(getDescription()
                                         + " initialization file %s created.",
                                         cf.getCanonicalPath()));
    }
}
