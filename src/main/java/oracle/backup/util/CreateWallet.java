package oracle.backup.util;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Writes the auto-login wallet with the trusted certificates and the credentials.
 */
public class CreateWallet {

    private static final Logger lg
            = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());


    /**
     * A new wallet in -walletdir holding the certificates of -trustedcerts and, with
     * -import-all-trustcerts, every certificate of the Java trust store or, with
     * -import-current-trustcert-only, the one that anchors the chain of the server at -host.
     */
    public OracleWallet createWallet(Properties p, X509TrustManager tm)
    throws IOException, GeneralSecurityException {
        File dir = new File(p.getProperty("-walletdir"));
        dir.mkdirs();
        OracleWallet w = new OracleWallet(dir.getPath());

        for (Certificate cert : ConfigSetup.readCertificates(p.getProperty("-trustedcerts"))) {
            w.addTrustedCert(cert);
        }

        if (p.getProperty("-import-all-trustcerts") != null) {
            for (X509Certificate cert : tm.getAcceptedIssuers()) {
                w.addTrustedCert(cert);
            }
        }
        else if (p.getProperty("-import-current-trustcert-only") != null) {
            Certificate[] chain = new FileDownload(p.getProperty("-host"), FileDownload.ReqMethod.GET, tm)
                    .getServerCertificates();

            // The anchor is the trusted certificate that issued the last certificate of the chain
            // that it can verify; a self-signed server certificate is its own anchor.
            X509Certificate last = (X509Certificate)chain[chain.length - 1];
            for (X509Certificate anchor : tm.getAcceptedIssuers()) {
                if (anchor.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                    try {
                        last.verify(anchor.getPublicKey());
                        lg.fine("createWallet, current trusted certificate: "
                                + anchor.getSubjectX500Principal());
                        w.addTrustedCert(anchor);
                        break;
                    } catch (GeneralSecurityException ex) {
                        // signed by another key of the same name
                    }
                }
            }
        }

        w.saveSSO();
        return w;
    }


    /**
     * Stores the credential under alias and saves the wallet.
     */
    public void createCert(OracleWallet w, String alias, String user, String secret)
    throws OracleSecretStoreException, IOException, GeneralSecurityException {
        w.createCredential(alias, user, secret);
        w.saveSSO();
    }
}
