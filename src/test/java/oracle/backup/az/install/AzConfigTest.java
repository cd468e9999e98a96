/*
 * Tests the AzConfig setup tool end to end by launching it in a child JVM that resolves host names
 * from stubs/hosts. It then checks the exit status, the console output, the initialization file
 * and the cwallet.sso wallet. The helpers share per-test state: run records the child's status in
 * exit, and setup fixes the wallet and ora paths that readWallet and the file checks use.
 * createContainers instead calls AzConfig and FileDownload in this JVM to prepare containers
 * before a run. The working directory must hold target/classes and stubs.
 */
package oracle.backup.az.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.X509TrustManager;

import oracle.backup.util.FileDownload;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as its users do, in a child JVM, against the Azurite stand-in that
 * stubs/azure-blob starts.
 */
public class AzConfigTest {

    /**
     * The account key passed as -sharedkey. The tests expect to find it again in the wallet, and
     * createContainers signs its own requests with it.
     */
    private static final String KEY
            = "DDvm1BkvJz9dLACCwoAw9x2d4/9L73pB8wupxAdfOysQKYwt9niSd8NUaXt2lOZfu+qvX1Rai7N0qXmHs/69qA==";
    /**
     * The certificate the service presents. Passing it as -trustedCerts lets the TLS handshake
     * succeed without touching the Java trust store.
     */
    private static final String PEM = "stubs/tls/azurite.pem";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overwritten by every run, so each assertion on it refers to the latest child.
     */
    private int exit;
    private File wallet;
    private File ora;


    /**
     * The command is the running JVM's own java binary, the hosts file, any extra JVM options, the
     * main class and its arguments. Merging stderr into stdout lets one string capture every
     * message.
     */
    private ProcessBuilder tool(List<String> jvm, String... args) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=stubs/hosts"));
        cmd.addAll(jvm);
        cmd.addAll(Arrays.asList("-cp", "target/classes", "oracle.backup.az.install.AzConfig"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }


    /**
     * Stdin is closed after the input is written, so a child reading System.in reaches its end.
     * All output is read before waitFor, so the child never blocks on a full pipe.
     */
    private String run(ProcessBuilder pb, String input) throws Exception {
        Process proc = pb.start();
        try (OutputStream in = proc.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exit = proc.waitFor();
        return out;
    }


    private String run(String... args) throws Exception {
        return run(tool(List.of(), args), "");
    }


    /**
     * The account, its key, the wallet and the initialization file in tmp, then args.
     */
    private String[] setup(String... args) {
        // Each test's temporary folder holds its own wallet and az.ora. The mixed-case -walletDir
        // and -configFile also exercise case-insensitive option matching.
        wallet = new File(tmp.getRoot(), "wallet");
        ora = new File(tmp.getRoot(), "az.ora");
        List<String> all = new ArrayList<String>(Arrays.asList("-storageaccount", "azsetup",
                "-sharedkey", KEY, "-walletDir", wallet.getPath(), "-configFile", ora.getPath()));
        all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }


    private KeyStore readWallet() throws Exception {
        // KeyStore.getInstance(File, char[]) probes the registered types, so this needs a provider
        // that can read cwallet.sso with this password.
        return KeyStore.getInstance(new File(wallet, "cwallet.sso"), "cwallet-sso".toCharArray());
    }


    private String secret(KeyStore ks, String alias) throws Exception {
        // The tool stores a credential as a key entry whose encoded bytes are the UTF-8 text, as
        // the user and secret checks expect.
        return new String(ks.getKey(alias, "cwallet-sso".toCharArray()).getEncoded(),
                          StandardCharsets.UTF_8);
    }


    /**
     * Counts only trusted-certificate entries, so credential entries do not change the total.
     */
    private int certificates(KeyStore ks) throws Exception {
        int n = 0;
        for (String alias : Collections.list(ks.aliases())) {
            n += ks.isCertificateEntry(alias) ? 1 : 0;
        }
        return n;
    }


    private Certificate pem() throws Exception {
        try (InputStream in = new FileInputStream(PEM)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }


    /**
     * AzConfig is used only for its trust manager; its initConfig runs in this JVM and would end
     * it on a bad argument. Each PUT with restype=container creates one container and must return
     * 201, so the callers choose unique names.
     */
    private void createContainers(List<String> names) throws Exception {
        AzConfig az = new AzConfig();
        az.initConfig(setup("-trustedCerts", PEM));
        X509TrustManager tm = az.getTrustManager();
        for (String name : names) {
            FileDownload fd = new FileDownload("https://azsetup.blob.core.windows.net/" + name
                                               + "?restype=container", FileDownload.ReqMethod.PUT, tm);
            fd.addHttpAuthHeader("azsetup", KEY, null, FileDownload.AuthMethod.AZSHAREDKEY, "2024-11-04");
            fd.getHttpResponse();
            assertEquals(201, fd.getHttpResponseCode());
        }
    }


    @Test
    public void helpPrintsUsage() throws Exception {
        // Help exits with 0, unlike every error path.
        assertTrue(run("-help").contains("Usage: java -jar az_setup.jar"));
        assertEquals(0, exit);
    }


    @Test
    public void argumentsAreChecked() throws Exception {
        // Everything except -sharedkey is given, so the missing-parameter check is the one that
        // fails.
        String out = run("-storageaccount", "azsetup", "-container", "c", "-walletDir", "w",
                         "-configFile", "f");
        assertTrue(out, out.contains("Error: Missing parameter -sharedkey"));
        assertEquals(1, exit);

        out = run(setup("-container", "c", "-immutable-container", "i", "-temp-metadata-container", "t"));
        assertTrue(out, out.contains("Both -container and -immutable-container"));
        assertEquals(1, exit);

        out = run(setup("-container", "c", "-bogus", "x"));
        assertTrue(out, out.contains("Error: Unknown option -bogus"));
        assertEquals(1, exit);
    }


    @Test
    public void unsupportedPlatformIsRefused() throws Exception {
        // Overriding os.name in the child makes getPlatform return null, so the tool stops before
        // it reads any argument.
        String out = run(tool(List.of("-Dos.name=Plan9"), setup("-container", "c")), "");
        assertTrue(out, out.contains("is not supported"));
        assertEquals(1, exit);
    }


    @Test
    public void regularSetupCreatesContainerWalletAndFile() throws Exception {
        // The nanoTime suffix keeps container names unique across runs against the same service.
        String name = "regular" + System.nanoTime();
        File log = tmp.newFile("logging.properties");
        // FINE logging for oracle.backup lets the "testConnection, host" debug line appear in the
        // captured output.
        Files.writeString(log.toPath(), "handlers=java.util.logging.ConsoleHandler\n"
                + "java.util.logging.ConsoleHandler.level=FINE\noracle.backup.level=FINE\n");
        // The test expects -owner8 "My Host_1" to become the alias my-host-1_az, and NAME=VALUE to
        // be written as the last line of the file.
        String out = run(tool(List.of("-Djava.util.logging.config.file=" + log),
                              setup("-container", name, "-owner8", "My Host_1", "NAME=VALUE",
                                    "-trustedCerts", PEM)), "");
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("testConnection, host: https://azsetup"));
        assertTrue(out, out.contains("credentials are valid."));
        assertTrue(out, out.contains("Backups would be sent to container " + name + "."));
        assertEquals(Arrays.asList("AZ_HOST=https://azsetup.blob.core.windows.net",
                                   "AZ_WALLET='LOCATION=file:" + wallet.getCanonicalPath()
                                   + " CREDENTIAL_ALIAS=my-host-1_az'",
                                   "AZ_CONTAINER=" + name, "AZ_AUTH_SCHEME=AZURE", "NAME=VALUE"),
                     Files.readAllLines(ora.toPath()));

        KeyStore ks = readWallet();
        assertEquals("azsetup", secret(ks, "my-host-1_az.user"));
        assertEquals(KEY, secret(ks, "my-host-1_az.secret"));
        // Without an import flag, the wallet holds exactly the one -trustedCerts certificate.
        assertEquals(1, certificates(ks));
        assertNotNull(ks.getCertificateAlias(pem()));
    }


    @Test
    public void containerOnALaterPageIsListedNotCreated() throws Exception {
        // Azurite lists 5000 containers a page: the last one stands on the second page.
        List<String> names = new ArrayList<String>();
        String prefix = "page" + System.nanoTime();
        // The loop runs from 0 to 5000 and makes 5001 names. The %04d numbering sorts index 5000
        // after the other 5000 names with this prefix.
        for (int i = 0; i <= 5000; i++) {
            names.add(String.format("%s-%04d", prefix, i));
        }
        createContainers(names);

        String out = run(setup("-container", names.get(5000), "-trustedCerts", PEM));
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("Backups would be sent to container " + names.get(5000) + "."));
    }


    @Test
    public void wrongSharedKeyIsRefused() throws Exception {
        String[] args = setup("-container", "c", "-trustedCerts", PEM);
        // Index 3 is the value after -sharedkey in setup's list. It is replaced by a different,
        // well-formed Base64 string, so the failure comes from authentication rather than parsing.
        args[3] = Base64.getEncoder().encodeToString(new byte[64]);
        assertTrue(run(args).contains("Error: Could not authenticate to"));
        assertNotEquals(0, exit);
    }


    @Test
    public void immutableContainersMustExist() throws Exception {
        String immutable = "immutable" + System.nanoTime();
        String temp = "temp" + System.nanoTime();
        String[] args = setup("-immutable-container", immutable, "-temp-metadata-container", temp,
                              "-trustedCerts", PEM);
        String out = run(args);
        assertTrue(out, out.contains("Error: Immutable container " + immutable + " does not exist."));
        assertEquals(1, exit);

        // The immutable container is created first, so the second run gets past that check and
        // stops at the temp metadata container instead.
        createContainers(List.of(immutable));
        out = run(args);
        assertTrue(out, out.contains("Error: Temp metadata container " + temp + " does not exist."));
        assertEquals(1, exit);

        createContainers(List.of(temp));
        out = run(args);
        assertEquals(out, 0, exit);
        List<String> lines = Files.readAllLines(ora.toPath());
        assertTrue(lines.contains("AZ_CONTAINER=" + immutable));
        assertTrue(lines.contains("AZ_TEMP_CONTAINER=" + temp));
    }


    @Test
    public void argumentsFromStandardInput() throws Exception {
        // setup's arguments are joined with newlines and piped in; parseArgs splits on any
        // whitespace, so they arrive as separate arguments.
        String out = run(tool(List.of(), "-argFile", "-"),
                         String.join("\n", setup("-container", "backups", "-trustedCerts", PEM)));
        assertEquals(out, 0, exit);
        assertTrue(Files.readAllLines(ora.toPath()).contains("AZ_CONTAINER=backups"));
    }


    @Test
    public void defaultInitializationFile() throws Exception {
        ProcessBuilder pb = tool(List.of(), "-storageaccount", "azsetup",
                "-sharedkey", KEY, "-walletDir", tmp.getRoot().getPath(), "-container", "backups",
                "-trustedCerts", PEM);
        // Without both variables and without -configFile, the tool cannot build a default file and
        // must exit with 1.
        pb.environment().remove("ORACLE_HOME");
        pb.environment().remove("ORACLE_SID");
        assertTrue(run(pb, "").contains("Error: -configFile is not specified"));
        assertEquals(1, exit);

        File home = tmp.newFolder("home");
        // Only dbs is created, the directory the non-Windows branch uses, so the tool has to write
        // azORCL.ora into an existing directory.
        new File(home, "dbs").mkdir();
        pb.environment().put("ORACLE_HOME", home.getPath());
        pb.environment().put("ORACLE_SID", "ORCL");
        String out = run(pb, "");
        assertEquals(out, 0, exit);
        assertTrue(new File(home, "dbs/azORCL.ora").isFile());
    }


    @Test
    public void requestsGoThroughTheProxy() throws Exception {
        // The proxy tunnels only a CONNECT to the account's host with the right credentials.
        final String connect = "CONNECT azsetup.blob.core.windows.net:443 ";
        // The Proxy-Authorization value the tool should send for -proxyID pid and -proxyPass
        // ppass.
        final String auth = "Basic "
                + Base64.getEncoder().encodeToString("pid:ppass".getBytes(StandardCharsets.UTF_8));
        final AtomicInteger tunnels = new AtomicInteger();
        // Port 0 picks a free port, which is passed to the tool as -proxyPort.
        final ServerSocket proxy = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    String head = "";
                    // The head is read one byte at a time up to the blank line, so no tunnelled
                    // bytes are consumed.
                    while (!head.endsWith("\r\n\r\n")) {
                        head += (char)client.getInputStream().read();
                    }
                    // The first CONNECT carries no credentials. The 407 with a Basic challenge
                    // makes the tool's authenticator answer, and Connection: close makes the
                    // client retry on a new socket.
                    if (!head.startsWith(connect) || !head.contains(auth)) {
                        client.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                                + "Proxy-Authenticate: Basic realm=\"test\"\r\n"
                                + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                        client.close();
                        continue;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    tunnels.incrementAndGet();
                    // Tunnels to the local service on port 443, as the hosts file is expected to
                    // resolve the account host there.
                    Socket server = new Socket("127.0.0.1", 443);
                    pipe(client, server);
                    pipe(server, client);
                }
            } catch (Exception ex) {
                // the proxy is closed
            }
        }).start();

        String out = run(setup("-container", "backups", "-trustedCerts", PEM, "-proxyHost",
                               "127.0.0.1", "-proxyPort", String.valueOf(proxy.getLocalPort()),
                               "-proxyID", "pid", "-proxyPass", "ppass"));
        // Closing the server socket makes accept throw, which ends the proxy thread.
        proxy.close();
        assertEquals(out, 0, exit);
        assertTrue(tunnels.get() > 0);

        List<String> lines = Files.readAllLines(ora.toPath());
        assertTrue(lines.contains("AZ_PROXY=127.0.0.1:" + proxy.getLocalPort()));
        // The third line of the file is expected to end with the proxy credential alias, whose
        // user and secret are read from the wallet below.
        assertTrue(lines.toString(), lines.get(2).endsWith(" PROXY_AUTH_ALIAS=alias_http_proxy'"));
        KeyStore ks = readWallet();
        assertEquals("pid", secret(ks, "alias_http_proxy.user"));
        assertEquals("ppass", secret(ks, "alias_http_proxy.secret"));
    }


    /**
     * Copies until end of stream and then closes both sockets, which also ends the copy running
     * the other way.
     */
    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                from.close();
                to.close();
            } catch (Exception ex) {
                // the other side closed
            }
        }).start();
    }


    @Test
    public void trustStoreCertificatesGoIntoTheWallet() throws Exception {
        // A copy of the JDK's cacerts with the service certificate added, saved as the child's
        // trust store; "changeit" is the usual cacerts password.
        KeyStore trust = KeyStore.getInstance(new File(System.getProperty("java.home"),
                "lib/security/cacerts"), "changeit".toCharArray());
        trust.setCertificateEntry("azurite", pem());
        File store = tmp.newFile("trust.p12");
        try (OutputStream out = new FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        List<String> jvm = Arrays.asList("-Djavax.net.ssl.trustStore=" + store,
                                         "-Djavax.net.ssl.trustStorePassword=changeit");

        // No -trustedCerts is passed, so TLS succeeds only through the custom store, and the flag
        // copies each of its issuers into the wallet.
        String out = run(tool(jvm, setup("-container", "backups", "-import-all-trustcerts")), "");
        assertEquals(out, 0, exit);
        assertEquals(trust.size(), certificates(readWallet()));

        // Only the anchor of the server's chain, here the added certificate, should end up in the
        // wallet.
        out = run(tool(jvm, setup("-container", "backups", "-import-current-trustcert-only")), "");
        assertEquals(out, 0, exit);
        KeyStore ks = readWallet();
        assertEquals(1, certificates(ks));
        assertNotNull(ks.getCertificateAlias(pem()));
    }
}
